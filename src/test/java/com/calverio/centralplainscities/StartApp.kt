/*
 * Resolves the launcher entry through the package manager and builds that activity with the launch
 * intent, so every run begins where a device launch would. AppTest reuses launch for every case on
 * the agreement screen.
 */
package com.calverio.centralplainscities

import android.app.Activity
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine, where Robolectric is the Android host: it does the launcher's part, starting
 * the activity that the manifest marks MAIN / LAUNCHER, and prints what shows. The README's start command runs it;
 * the plain test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    companion object {
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            // The !! fails at once if the package declares no launcher activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(screen, intent).setup().get()
        }
    }

    @Test
    fun start() {
        val activity = launch()
        println("screen: ${activity.javaClass.simpleName}")
        // The URL prints as null when the start screen passes straight on without loading a page.
        println("url: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        println("agree enabled: ${activity.findViewById<View>(R.id.btnAgree).isEnabled}")
        println("refuse enabled: ${activity.findViewById<View>(R.id.btnRefuse).isEnabled}")
    }
}
