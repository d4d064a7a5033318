/*
 * Drives the app's two screens under Robolectric and checks each behaviour through the WebView
 * shadow. The tests take the WebViewClient and WebChromeClient installed by the activity from that
 * shadow and call their callbacks directly, as the page engine would. The agreement screen is
 * reached through StartApp.launch, which follows the launcher intent, while MainActivity is built
 * directly by openMain. The agree flag is kept in the preferences of the shared application
 * context, so what one step writes decides what a later launch in the same test shows. Started
 * activities are read off the shadow's queue, so each read uses up one entry.
 */
package com.calverio.centralplainscities

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.ProgressBar
import com.calverio.centralplainscities.activity.MainActivity
import com.calverio.centralplainscities.activity.MainActivity.Companion.HOME_URL
import com.calverio.centralplainscities.activity.MainActivity.Companion.LOGIN_URL
import com.calverio.centralplainscities.activity.MainActivity.Companion.SELECT_FILE_REQ_CODE
import com.calverio.centralplainscities.activity.MainActivity.Companion.SELECT_IMAGE_REQ_CODE
import com.calverio.centralplainscities.activity.PrivacyAgreementActivity
import com.calverio.centralplainscities.activity.PrivacyAgreementActivity.Companion.AGREEMENT_URL
import com.calverio.centralplainscities.util.getSpBoolean
import com.calverio.centralplainscities.util.setSpBoolean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** One test for each job of the app, from the launcher's intent or MainActivity as the manifest has it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * The preferences the activities write are read back through this same context.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An address that is none of the app's fixed pages, used wherever any ordinary page will do.
     */
    private val other = "https://www.portal.example:9000/page/zhongyuanpage/news/list.html"

    private val Activity.webView: WebView get() = findViewById(R.id.webView)
    /**
     * The shadow exposes the installed clients, the last loaded URL and the count of goBack calls.
     */
    private val Activity.web get() = shadowOf(webView)
    private fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled
    /**
     * Gives null when nothing was started, and uses up the entry it reads.
     */
    private fun Activity.opened() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * setup runs the whole start sequence through resume, so the WebView is configured and the
     * home page is already requested.
     */
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A page start shows the bar at 0, the bar follows the page, a finish hides it. */
    private fun assertBarFollowsPage(activity: Activity) {
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // Setting the bar to 100 first proves that onPageStarted resets it to 0, rather than the
        // bar just starting there.
        bar.progress = 100
        activity.web.webViewClient.onPageStarted(activity.webView, other, null)
        assertEquals(listOf(View.VISIBLE, 0), listOf(bar.visibility, bar.progress))
        activity.web.webChromeClient.onProgressChanged(activity.webView, 60)
        assertEquals(60, bar.progress)
        activity.web.webViewClient.onPageFinished(activity.webView, other)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun firstLaunchShowsTheAgreement() {
        val activity = StartApp.launch()
        assertTrue(activity is PrivacyAgreementActivity)
        assertEquals(AGREEMENT_URL, activity.web.lastLoadedUrl)
        val settings = activity.webView.settings
        // The agreement page runs scripts and DOM storage but gets no file access; the main page
        // in mainLoadsTheHomePage gets all three.
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && !settings.allowFileAccess)
        // Agree stays off until the agreement page has finished loading, while Refuse works at
        // once.
        assertFalse(activity.enabled(R.id.btnAgree))
        assertTrue(activity.enabled(R.id.btnRefuse))
    }

    @Test
    fun agreementPageLoadEnablesAgreeAndKeepsLinksInside() {
        val activity = StartApp.launch()
        assertBarFollowsPage(activity)
        assertTrue(activity.enabled(R.id.btnAgree))
        // Returning true while loading the link into the same WebView keeps navigation inside the
        // app.
        assertTrue(activity.web.webViewClient.shouldOverrideUrlLoading(activity.webView, other))
        assertEquals(other, activity.web.lastLoadedUrl)
    }

    @Test
    fun agreeStoresTheFlagAndOpensMain() {
        val activity = StartApp.launch()
        // A finished load is what enables Agree, so it is simulated before the click.
        activity.web.webViewClient.onPageFinished(activity.webView, AGREEMENT_URL)
        activity.findViewById<View>(R.id.btnAgree).performClick()
        assertTrue(getSpBoolean(app, "agree"))
        assertEquals(MainActivity::class.java.name, activity.opened())
        // The agreement screen finishes so that going back from the main screen does not return to
        // it.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refuseFinishesAndTheNextLaunchAsksAgain() {
        val activity = StartApp.launch()
        activity.findViewById<View>(R.id.btnRefuse).performClick()
        assertTrue(activity.isFinishing)
        assertNull(activity.opened())
        // Refusing stores nothing, so a fresh launch shows the agreement again and stays open.
        val again = StartApp.launch()
        assertFalse(again.isFinishing)
        assertEquals(AGREEMENT_URL, again.web.lastLoadedUrl)
    }

    @Test
    fun returningUserGoesStraightToMain() {
        // Writing the flag before launch stands in for an earlier agreement.
        setSpBoolean(app, "agree", true)
        val activity = StartApp.launch()
        assertEquals(MainActivity::class.java.name, activity.opened())
        assertTrue(activity.isFinishing)
        // The redirecting screen never loads the agreement page.
        assertNull(activity.web.lastLoadedUrl)
    }

    @Test
    fun mainLoadsTheHomePage() {
        val main = openMain()
        assertEquals(HOME_URL, main.web.lastLoadedUrl)
        val settings = main.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccess)
        assertBarFollowsPage(main)
    }

    @Test
    fun telLinksOpenTheDialerAndOtherLinksStayInside() {
        val main = openMain()
        // A tel: link is handled by starting ACTION_DIAL with the same URI instead of loading it.
        assertTrue(main.web.webViewClient.shouldOverrideUrlLoading(main.webView, "tel:037112345"))
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:037112345"), listOf(dial.action, dial.dataString))
        assertTrue(main.web.webViewClient.shouldOverrideUrlLoading(main.webView, other))
        assertEquals(other, main.web.lastLoadedUrl)
        // The dial intent was already used up by the read above, so null here means the in-app
        // link started nothing.
        assertNull(main.opened())
    }

    /**
     * Only the accept types vary; the other members are fixed at neutral values.
     */
    private fun params(vararg types: String) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent? = null
    }

    /** Asks for a file as a page does, checks the picker that opens and answers it twice; gives what the page got. */
    private fun upload(params: FileChooserParams?, code: Int, type: String, result: Int, data: Intent?): List<Array<Uri>?> {
        val main = openMain()
        val answers = mutableListOf<Array<Uri>?>()
        // The callback records every answer the page would receive, so the caller can count them.
        main.web.webChromeClient.onShowFileChooser(main.webView, { answers += it }, params)
        val picker = shadowOf(main).nextStartedActivityForResult
        // The expected picker is checked by its action, MIME type and request code together.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, type, code),
            listOf(picker.intent.action, picker.intent.type, picker.requestCode))
        // The same result is delivered twice, so the page must get exactly one answer and the
        // second delivery must be ignored.
        repeat(2) { shadowOf(main).receiveResult(picker.intent, result, data) }
        return answers
    }

    /** An upload opens the picker for its type; the page gets the picked uri, or null, once. */
    @Test
    fun uploadOpensThePickerForTheTypeAndAnswersThePageOnce() {
        val uri = Uri.parse("content://media/external/images/1")
        // An image accept type opens the image picker, and the picked URI comes back as a
        // one-element array.
        val picture = upload(params("image/*"), SELECT_IMAGE_REQ_CODE, "image/*", RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picture.single())
        // Any other type gets the generic picker for all types, and a cancelled pick answers null.
        assertNull(upload(params("application/pdf"), SELECT_FILE_REQ_CODE, "*/*", RESULT_CANCELED, null).single())
        // With no accept types the generic picker opens, and an OK result with no data still
        // answers null.
        assertNull(upload(params(), SELECT_FILE_REQ_CODE, "*/*", RESULT_OK, Intent()).single())
        // Missing chooser params fall back to the generic picker as well.
        assertNull(upload(null, SELECT_FILE_REQ_CODE, "*/*", RESULT_OK, null).single())
    }

    /** Login goes home, home leaves, another page with history goes back, no history leaves. */
    @Test
    fun backFollowsThePageRules() {
        // Each press builds a fresh activity so history never carries over, and setCanGoBack fakes
        // whether there is history.
        fun pressBack(url: String, history: Boolean) = openMain().apply {
            webView.loadUrl(url)
            web.setCanGoBack(history)
            onBackPressed()
        }
        // A login URL with a query still counts as login: back loads home and the screen stays
        // open.
        val login = pressBack("$LOGIN_URL?from=home", true)
        assertEquals(HOME_URL, login.web.lastLoadedUrl)
        assertFalse(login.isFinishing)
        // On the home page back leaves the app even when there is history.
        assertTrue(pressBack(HOME_URL, true).isFinishing)
        val page = pressBack(other, true)
        assertEquals(1, page.web.goBackInvocations)
        assertFalse(page.isFinishing)
        assertTrue(pressBack(other, false).isFinishing)
    }

    @Test
    fun consoleMessagesAreLoggedAsErrorsUnderTheScreensTag() {
        val screens = listOf(StartApp.launch() to PrivacyAgreementActivity.TAG, openMain() to MainActivity.TAG)
        for ((activity, tag) in screens) {
            // The message arrives at LOG level, yet it must appear in the log at ERROR level.
            val message = ConsoleMessage("from the page", other, 1, ConsoleMessage.MessageLevel.LOG)
            activity.web.webChromeClient.onConsoleMessage(message)
            assertTrue(ShadowLog.getLogsForTag(tag).any { it.type == Log.ERROR && it.msg == "from the page" })
        }
    }
}
