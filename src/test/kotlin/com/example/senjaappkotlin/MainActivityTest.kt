/*
 * Drives MainActivity under Robolectric and checks how it wires up its WebView: permission
 * requests at start-up and from the page, the loading overlay, error and SSL handling, link
 * schemes, file chooser, JavaScript dialogs, downloads, back navigation and console logging. Each
 * test first calls start, which grants the chosen permissions and builds the activity. The test
 * then reaches the WebViewClient and WebChromeClient through the WebView's shadow and calls their
 * callbacks directly, as the WebView would. System permission prompts are answered with
 * answerPermissions, which completes the pending request, so it only works after code that asked
 * for permissions. RecordingWebView keeps its records in companion lists that
 * printLinksLoadTheirHtmlForPrinting reads.
 */
package com.example.senjaappkotlin

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The address MainActivity is expected to load at start. The print and geolocation tests reuse
     * it as the expected base URL and origin.
     */
    private val url = "https://webapp.example/app"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both views are set only by start, so any test that touches them before calling start fails
     * with UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * These are getters, so each use reads whichever client MainActivity has set on the WebView at
     * that moment.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    /**
     * Permissions are granted before the activity is built, so MainActivity already sees them as
     * held in onCreate and leaves them out of its start-up request. For example, start(CAMERA)
     * leads to a request for the other four permissions.
     */
    private fun start(vararg held: String) {
        shadowOf(app).grantPermissions(*held)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    /** Answers the pending permission request as the system does: as the result of its permission dialog. */
    private fun answerPermissions(granted: (String) -> Boolean) {
        // This takes the permission dialog intent that Robolectric recorded as started for a
        // result, and removes it from the queue. If nothing has asked for permissions since the
        // last one was taken, the call fails with a null pointer.
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        // The result echoes the request's own names in the same order, so the results array lines
        // up index by index.
        val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Given { it == CAMERA } over five requested names, this yields one PERMISSION_GRANTED and
        // four PERMISSION_DENIED, delivered as the activity result.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                IntArray(names.size) { if (granted(names[it])) PERMISSION_GRANTED else PERMISSION_DENIED }))
    }

    /**
     * Checking the request code ties the list to one flow: the tests expect 2 for start-up, 3 for
     * location and 5 for the camera.
     */
    private fun lastRequest(requestCode: Int): List<String> =
        shadowOf(activity).lastRequestedPermission.also { assertEquals(requestCode, it.requestCode) }.requestedPermissions.toList()

    /**
     * This registers a resolvable handler for exactly this intent. Without one, the package
     * manager finds no app, as the mailto case shows.
     */
    private fun appFor(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.other"; name = "Handler" } })

    /**
     * A minimal request. mainFrame = false stands for a subresource such as an image.
     */
    private fun request(link: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The main looper is idled so that the click's posted work, and the callbacks it triggers, run
     * before the test's next assertion.
     */
    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * In answer, null means the request is still unanswered, an empty list means it was denied,
     * and otherwise it holds the granted resources.
     */
    private class PageRequest(private vararg val asked: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://webapp.example")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<out String>?) { answer = resources!!.toList() }
        override fun deny() { answer = emptyList() }
    }

    /** Keeps each WebView that HTML is loaded into, so that a test reaches the one that MainActivity prints from, and each remote debugging switch. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            // The view is recorded after super runs, so the shadow still keeps
            // lastLoadDataWithBaseURL. realView is the WebView this shadow belongs to.
            loaded += realView as WebView
        }

        companion object {
            val loaded = mutableListOf<WebView>()
            val debugging = mutableListOf<Boolean>()

            @JvmStatic
            @Implementation(methodName = "setWebContentsDebuggingEnabled")
            fun recordDebugging(enabled: Boolean) { debugging += enabled }
        }
    }

    @Test
    fun startOpensTheWebAppAndAsksForTheMissingPermissions() {
        start(CAMERA)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), lastRequest(2))
    }

    @Test
    fun loadingOverlayShowsWhileAPageLoads() {
        start()
        val overlay = activity.findViewById<View>(R.id.loading_indicator_container)
        val logo = activity.findViewById<View>(R.id.loading_logo)
        // Finishing first and then starting checks both directions of the overlay, whatever state
        // it was in after setup.
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, overlay.visibility)
        assertNull(logo.animation)
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNotNull(logo.animation)
    }

    @Test
    fun startUpPermissionAnswersAreToasted() {
        start()
        // Nothing was held at start, so all five permissions were requested, and each answer gets
        // its own toast: one granted and four denied.
        answerPermissions { it == CAMERA }
        assertTrue(ShadowToast.showedToast("$CAMERA diberikan"))
        assertTrue(ShadowToast.showedToast("$ACCESS_FINE_LOCATION ditolak"))
        assertEquals(5, ShadowToast.shownToastCount())
    }

    @Test
    fun aMainFrameErrorShowsTheErrorPageOnce() {
        start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource is ignored and gives no toast. Only the main-frame error shows
        // a toast and replaces the page with an error page loaded from HTML.
        client.onReceivedError(webView, request("$url/logo.png", mainFrame = false), error)
        assertEquals(0, ShadowToast.shownToastCount())
        client.onReceivedError(webView, request(url), error)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED (Kode: -2)", ShadowToast.getTextOfLatestToast())
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(page, "<h1>Halaman web tidak tersedia</h1>" in page && "URL: $url" in page)
    }

    @Test
    fun sslErrorsCancelTheLoad() {
        start()
        val answers = mutableListOf<String>()
        // The SslError is passed as null. The hidden positive button leaves cancelling as the only
        // choice, and clicking it must call cancel exactly once.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }, null)
        assertEquals("Kesalahan Sertifikat SSL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("cancel"), answers)
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun printLinksLoadTheirHtmlForPrinting() {
        start()
        val html = "<h1>Struk #42</h1><p>Total: 10.000</p>"
        // The HTML is encoded into a data URL, and that URL is encoded again as the src query
        // value. A true result means the link was handled by loading the HTML into a second
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("print://job?src=" + Uri.encode("data:text/html," + Uri.encode(html)))))
        val printed = RecordingWebView.loaded.last()
        assertNotSame(webView, printed)
        assertEquals(url, shadowOf(printed).lastLoadDataWithBaseURL.baseUrl)
        assertEquals(html, shadowOf(printed).lastLoadDataWithBaseURL.data)
        // Both WebViews must never allow mixed content. Two debugging switches, both off, are
        // expected.
        for (view in listOf(webView, printed)) assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        assertEquals(listOf(false, false), RecordingWebView.debugging)

        // A src that is not a data URL is not handled, returns false, and gives one failure toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("print://job?src=" + Uri.encode("https://webapp.example/struk"))))
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal mengekstrak konten cetak"))
    }

    @Test
    fun telMailtoAndGeoLinksOpenInTheAppThatHandlesThem() {
        start()
        // This clears the permission dialog that start launched, so nextStartedActivity sees only
        // what the links start.
        shadowOf(activity).clearNextStartedActivities()
        appFor(Intent(Intent.ACTION_VIEW, Uri.parse("tel:0800123")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0800123")))
        assertEquals(Uri.parse("tel:0800123"), shadowOf(activity).nextStartedActivity.data)
        // No handler is registered for mailto, so the link is still consumed but starts nothing
        // and only shows a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:cs@webapp.example")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Tidak ada aplikasi untuk menangani tautan ini.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageCameraRequestsFollowTheAppsCameraPermission() {
        start()
        // The start-up prompt is answered first so that the camera request below becomes the
        // pending one.
        answerPermissions { false }
        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(video)
        assertEquals(listOf(CAMERA), lastRequest(5))
        // The page's request stays unanswered until the system answers the CAMERA prompt, and is
        // then granted with the resource it asked for.
        assertNull(video.answer)
        answerPermissions { true }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.answer)

        // With CAMERA already held, an audio request is granted at once, without a new prompt. A
        // MIDI sysex request is denied.
        shadowOf(app).grantPermissions(CAMERA)
        val audio = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audio)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), audio.answer)

        val midi = PageRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(midi)
        assertEquals(emptyList<String>(), midi.answer)
    }

    @Test
    fun fileChooserOffersTheCameraAndHandsTheChosenFileToThePage() {
        start()
        answerPermissions { true }
        var chosen: Array<Uri>? = null
        // Returning true means the page's callback is kept until the chooser result arrives. The
        // chooser wraps GET_CONTENT and offers one camera capture intent.
        assertTrue(chrome.onShowFileChooser(webView, { chosen = it }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent).action)
        // The data URI of the picked document is handed to the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/ktp.jpg")))
        assertArrayEquals(arrayOf(Uri.parse("content://docs/ktp.jpg")), chosen)
    }

    @Test
    fun aPhotoTakenWithTheCameraAppReachesThePage() {
        start()
        answerPermissions { true }
        // With a camera app registered, the capture intent carries an EXTRA_OUTPUT content URI
        // from the app's FileProvider under pictures.
        appFor(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        var chosen: Array<Uri>? = null
        chrome.onShowFileChooser(webView, { chosen = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.example.senjaappkotlin.fileprovider/pictures/", photo.toString().substringBeforeLast('/') + "/")
        // A null data intent stands for the camera having written to the output URI. The page
        // receives a URI whose path names an existing file with the same name as the output URI's
        // last segment.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        val file = File(chosen!!.single().path!!)
        assertTrue(file.exists())
        assertEquals(photo.lastPathSegment, file.name)
    }

    @Test
    fun geolocationPromptsFollowTheLocationPermission() {
        start()
        // The start-up prompt is declined, so fine location is not held when the page asks for it.
        answerPermissions { false }
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        chrome.onGeolocationPermissionsShowPrompt(url, callback)
        // Only fine location is requested, with code 3, and the page's callback waits for the
        // answer. A denial then reports the origin with false.
        assertEquals(listOf(ACCESS_FINE_LOCATION), lastRequest(3))
        assertEquals(emptyList<Pair<String?, Boolean>>(), answers)
        answerPermissions { false }
        assertEquals(listOf<Pair<String?, Boolean>>(url to false), answers)

        // Once the permission is held, a new prompt is allowed at once without asking the system
        // again.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(url, callback)
        assertEquals(listOf<Pair<String?, Boolean>>(url to false, url to true), answers)
    }

    @Test
    fun javaScriptAlertAndConfirmBecomeDialogs() {
        start()
        val confirmed = mutableListOf<Boolean>()
        // The alert is consumed and shown as a dialog. Confirming it reports true to the JsResult.
        assertTrue(chrome.onJsAlert(webView, url, "Data tersimpan", JsResult { confirmed += it.result }))
        assertEquals("Data tersimpan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(true), confirmed)

        val confirm = JsResult { confirmed += it.result }
        assertTrue(chrome.onJsConfirm(webView, url, "Hapus data?", confirm))
        assertEquals("Hapus data?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // After the negative click, the shadow records the cancel, and confirmed still holds only
        // the alert's true.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())
        assertEquals(listOf(true), confirmed)
    }

    @Test
    fun dataUriDownloadsAreSavedIntoDownloads() {
        start()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val listener = shadowOf(webView).downloadListener
        // The percent-encoded filename in Content-Disposition is saved as "nota 1.txt", with the
        // content the test expects, "halo".
        listener.onDownloadStart("data:text/plain;base64,aGFsbw==", "UA", "attachment; filename=\"nota%201.txt\"", "text/plain", 4)
        assertEquals("halo", File(downloads, "nota 1.txt").readText())
        // Without a Content-Disposition, the name is expected to be a date and time pattern of
        // eight digits, an underscore and six digits, with the extension taken from image/png.
        listener.onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "UA", null, "image/png", 8)
        assertTrue(downloads.list()!!.any { it.matches(Regex("\\d{8}_\\d{6}\\.png")) })

        // A data URL without a comma and a filename that climbs out of the folder each end in a
        // failure toast. The count of two shows that neither wrote a file.
        listener.onDownloadStart("data:text/plain;base64", "UA", null, "text/plain", 0)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal mengunduh file"))
        listener.onDownloadStart("data:text/plain;base64,aGFsbw==", "UA", "attachment; filename=../../evil.txt", "text/plain", 4)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal mengunduh file"))
        assertEquals(2, downloads.list()!!.size)
    }

    @Test
    fun httpDownloadsAreHandedToDownloadManager() {
        start()
        val link = "https://webapp.example/files/laporan.pdf"
        // An https link goes to DownloadManager as one request for that URI, and the toast names
        // the file from Content-Disposition.
        shadowOf(webView).downloadListener.onDownloadStart(link, "UA", "attachment; filename=laporan.pdf", "application/pdf", 1000)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(Uri.parse(link), shadowOf(manager.getRequest(0)).uri)
        assertEquals("Mengunduh file: laporan.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInThePageHistoryBeforeLeaving() {
        start()
        // With two history entries, the first back press goes back a page instead of finishing.
        // The second finds no earlier page and finishes the activity.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("$url/pesanan")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun consoleMessagesAreLoggedWithTheirLineAndSource() {
        start()
        // The console message is expected under the tag WebViewConsole as message, " -- From line
        // ", line number, " of " and source.
        chrome.onConsoleMessage(ConsoleMessage("siap", "$url/main.js", 12, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("WebViewConsole").any { it.msg == "siap -- From line 12 of $url/main.js" })
    }
}
