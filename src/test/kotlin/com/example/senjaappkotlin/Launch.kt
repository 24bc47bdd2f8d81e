package com.example.senjaappkotlin

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric as a phone's launcher does, through the manifest's launcher intent,
 *  and prints what came up. It asserts nothing: only the README's start command runs it. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launched = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launched, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Started ${intent.component!!.className}: title \"${activity.title}\", WebView opened ${shadowOf(webView).lastLoadedUrl}")
    }
}
