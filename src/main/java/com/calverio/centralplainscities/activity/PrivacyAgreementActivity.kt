/*
 * Shows a policy page before MainActivity and remembers the user's consent as the "agree" boolean
 * preference. On creation, a stored true forwards straight to MainActivity without setting up the
 * WebView or buttons. Otherwise it loads the policy page and wires two buttons. The agree button
 * stays disabled until a page load finishes, then saves the flag and forwards, while refuse just
 * closes the activity.
 */
package com.calverio.centralplainscities.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.calverio.centralplainscities.R
import com.calverio.centralplainscities.util.getSpBoolean
import com.calverio.centralplainscities.util.logE
import com.calverio.centralplainscities.util.setSpBoolean

class PrivacyAgreementActivity : AppCompatActivity() {

    companion object {
        const val AGREEMENT_URL = "https://www.portal.example:9000/page/zhongyuanpage/mine/policy.html"
        const val TAG = "PRIVACY_AGREEMENT"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_agreement)
        // Within this class the flag is written only by the agree button's click handler.
        val isAgree = getSpBoolean(this, "agree")
        if (isAgree) {
            toMainActivity()
        } else {
            initView()
            setEvent()
        }

    }


    /**
     * Unlike MainActivity, file access is off here and the page is loaded in this method.
     */
    fun initView() {
        val wv = findViewById<WebView>(R.id.webView)
        val ws = wv.settings
        ws.javaScriptEnabled = true
        ws.setSupportZoom(false)
        ws.domStorageEnabled = true
        ws.setAppCacheEnabled(false)
        ws.allowFileAccess = false
        wv.webViewClient = webViewClient
        wv.webChromeClient = chromeClient

        //开启Debug 远程可控制本地调试
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        wv.loadUrl(AGREEMENT_URL)

        // Disabled until onPageFinished, so consent can only be given after a page has fully
        // loaded.
        findViewById<AppCompatButton>(R.id.btnAgree).isEnabled = false
    }


    /**
     * Only called when consent has not been stored yet.
     */
    private fun setEvent() {
        findViewById<AppCompatButton>(R.id.btnAgree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setSpBoolean(this@PrivacyAgreementActivity, "agree", true)
                toMainActivity()
            }
        })
        findViewById<AppCompatButton>(R.id.btnRefuse).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The flag is not written here, so the agreement page shows again on the next
                // start.
                this@PrivacyAgreementActivity.finish()
            }
        })
    }


    //-------  web控制部分 start  -------//

    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.e(TAG, "web load start!")
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar).progress = 0
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Log.e(TAG, "web load finish!")

            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // Runs after any page finishes, including pages reached through links in the policy.
            findViewById<AppCompatButton>(R.id.btnAgree).isEnabled = true
        }

        // Keeps every link inside this WebView. There is no tel: handling here, unlike in
        // MainActivity.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.e(TAG, url!!)

            findViewById<WebView>(R.id.webView).loadUrl(url)

            return true
        }

    }

    private val chromeClient = object : WebChromeClient() {
        // Moves the bar that onPageStarted reset to 0.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            Log.e(TAG, "web load progress:$newProgress")
            findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            logE(TAG, consoleMessage!!.message())
            return super.onConsoleMessage(consoleMessage)
        }

    }

    /**
     * Calling finish removes this activity, so pressing back in MainActivity does not return to
     * the agreement.
     */
    private fun toMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
