/*
 * Hosts one WebView that opens the home page on creation and sends its navigation, progress and
 * file-picker events through two callback objects. The WebViewClient keeps every non-tel URL
 * inside the same WebView and hands tel: links to the dialer. The WebChromeClient drives the
 * progress bar and, when a page asks for a file, stores the page's callback in mFilePathCallback
 * before it starts a picker. onActivityResult later answers that stored callback and clears it.
 * Back presses walk the WebView history, with the login and home pages handled separately.
 */
package com.calverio.centralplainscities.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.calverio.centralplainscities.R
import com.calverio.centralplainscities.util.logE

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Also used as a URL prefix in onBackPressed to spot the home page.
         */
        const val HOME_URL = "https://www.portal.example:9000/page/zhongyuanpage/home/index.html"
        const val LOGIN_URL = "https://www.portal.example:9000/page/zhongyuanpage/login.html"
        /**
         * Both request codes are handled the same way in onActivityResult.
         */
        const val SELECT_IMAGE_REQ_CODE = 1001
        const val SELECT_FILE_REQ_CODE = 1002
        const val TAG = "WEB_ACTIVITY"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        loadUrl()
    }


    /**
     * The client objects assigned here are property initializers, which run during construction,
     * so they are already non-null when onCreate calls this before loadUrl.
     */
    fun initView() {
        val wv = findViewById<WebView>(R.id.webView)
        val ws = wv.settings
        ws.javaScriptEnabled = true
        ws.setSupportZoom(false)
        ws.domStorageEnabled = true
        ws.setAppCacheEnabled(false)
        ws.allowFileAccess = true
        wv.webViewClient = webViewClient
        wv.webChromeClient = chromeClient

        //开启Debug 远程可控制本地调试
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    fun loadUrl() {
        findViewById<WebView>(R.id.webView).loadUrl(HOME_URL)
    }

    //-------  web控制部分 start  -------//

    private val webViewClient = object : WebViewClient() {
        // Each navigation resets the bar to 0 and shows it; onProgressChanged then advances it,
        // and onPageFinished hides it.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.e(TAG, "web load start!")
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar).progress = 0
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Log.e(TAG, "web load finish!")

            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        // Returning true stops the WebView from handling the URL itself, so every non-tel URL is
        // loaded explicitly into this same WebView and never handed to another app. For example,
        // "tel:123" goes to the dialer, while any https link stays in the page.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.e(TAG, url!!)
            if (url.startsWith("tel:")) {
                openPhoneCaller(url)
                return true
            }
            findViewById<WebView>(R.id.webView).loadUrl(url)

            return true
        }

    }

    private val chromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            Log.e(TAG, "web load progress:$newProgress")
            findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
        }

        // Copies page console text into the app log and keeps the default return value.
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            logE(TAG, consoleMessage!!.message())
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            mFilePathCallback = filePathCallback
            if (fileChooserParams == null || fileChooserParams.acceptTypes.isEmpty()) {
                showFilePick()
            } else {
                logE(TAG, fileChooserParams.acceptTypes.getOrNull(0) ?: "--------------")
                if ("image/*" == fileChooserParams.acceptTypes.getOrNull(0)) {
                    showPicturePick()
                } else {
                    showFilePick()
                }
            }
            return true
        }
    }

    /**
     * ACTION_DIAL only fills the number into the dialer, and the user still has to start the call.
     */
    private fun openPhoneCaller(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_DIAL, uri)
        startActivity(intent)
    }

    /**
     * Set in onShowFileChooser, and answered then cleared in onActivityResult. A second chooser
     * request made before a result arrives replaces the earlier callback.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, and the type
     * filter limits it to images.
     */
    private fun showPicturePick() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(i, SELECT_IMAGE_REQ_CODE)
    }

    private fun showFilePick() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        startActivityForResult(i, SELECT_FILE_REQ_CODE)
    }

    /**
     * With history, a login page jumps to the home page instead of going back, the home page
     * leaves the activity, and any other page steps back one entry. With no history, the default
     * back handling runs. Relies on url being non-null whenever canGoBack is true.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            if (findViewById<WebView>(R.id.webView).url!!.startsWith(LOGIN_URL)) {
                findViewById<WebView>(R.id.webView).loadUrl(HOME_URL)
            } else if (findViewById<WebView>(R.id.webView).url!!.startsWith(HOME_URL)) {
                super.onBackPressed()
            } else {
                findViewById<WebView>(R.id.webView).goBack()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A cancelled pick, or one with no data URI, answers null so the page sees that no file was
     * chosen. A success passes exactly one URI. The callback is cleared afterwards so it is
     * answered only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_IMAGE_REQ_CODE || requestCode == SELECT_FILE_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                if (data == null || data.data == null) {
                    this.mFilePathCallback?.onReceiveValue(null)
                } else {
                    this.mFilePathCallback?.onReceiveValue(arrayOf(data.data as Uri))
                }
            } else {
                this.mFilePathCallback?.onReceiveValue(null)
            }
            this.mFilePathCallback = null

        }
    }

}
