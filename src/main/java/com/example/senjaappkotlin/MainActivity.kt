package com.example.senjaappkotlin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loadingIndicatorContainer: FrameLayout
    private lateinit var loadingLogo: ImageView
    private lateinit var loadingAnimation: AnimationSet

    /**
     * Holds the upload callback from onShowFileChooser until onActivityResult answers it. The code
     * always passes it either the chosen URIs or null and then drops it, so one callback is never
     * answered twice.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Request codes route each result to its handler, so they must stay distinct. onActivityResult
     * checks 1 and 4, and onRequestPermissionsResult checks 2, 3 and 5.
     */
    private val FILECHOOSER_RESULTCODE = 1
    private val PERMISSION_REQUEST_CODE = 2
    private val REQUEST_WRITE_SETTINGS = 4

    private val REQUEST_CODE_LOCATION = 3
    private val REQUEST_CODE_CAMERA_PERMISSION_WEBVIEW = 5

    private val WEBSITE_URL = "https://webapp.example/app"

    /**
     * Path of the photo file created for the camera, stored with a "file:" prefix so that
     * Uri.parse in onActivityResult gives a file URI.
     */
    private var mCameraPhotoPath: String? = null

    /**
     * The WebView camera or microphone request that waits while the CAMERA runtime dialog is open.
     * A newer request replaces it.
     */
    private var mPermissionRequest: PermissionRequest? = null
    /**
     * Geolocation origin and callback stored by onGeolocationPermissionsShowPrompt. Both are
     * answered and set to null when a location permission result arrives.
     */
    private var mGeolocationOrigin: String? = null
    private var mGeolocationCallback: GeolocationPermissions.Callback? = null

    /**
     * Permissions requested together at startup under PERMISSION_REQUEST_CODE. Only the ones not
     * yet granted are actually requested.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        loadingIndicatorContainer = findViewById(R.id.loading_indicator_container)
        loadingLogo = findViewById(R.id.loading_logo)

        // The animation must exist before setupWebView, because onPageStarted calls
        // showLoadingIndicator, which reads the lateinit loadingAnimation.
        setupLoadingAnimation()
        // The permission dialog is asynchronous, so the page starts loading while the dialog is
        // still on screen.
        requestPermissionsIfNeeded()
        setupWebView()
        // Loading comes last so that the clients and the download listener are installed before
        // the first navigation.
        webView.loadUrl(WEBSITE_URL)
    }

    private fun requestPermissionsIfNeeded() {
        // Filters out permissions that are already granted. For example, if only CAMERA is
        // granted, the other four are requested. If all are granted, no dialog appears.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest,
                PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This code is shared by the startup request and the storage request from the download
        // listener. Every returned permission gets its own toast and is checked for pending
        // WebView callbacks.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        this,
                        "${permissions[i]} diberikan",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The first location entry in the results answers the pending geolocation
                    // callback and clears it, so a later entry finds null. For example, if FINE is
                    // granted and COARSE is denied, the page gets true exactly once.
                    if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION || permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                        if (mGeolocationCallback != null) {
                            mGeolocationCallback?.invoke(mGeolocationOrigin, true, false)
                            mGeolocationCallback = null
                            mGeolocationOrigin = null
                        }
                    }
                    if (permissions[i] == Manifest.permission.CAMERA) {
                        mPermissionRequest?.let {
                            // Grants every resource the page asked for, so a video-plus-audio
                            // request receives both, even though only CAMERA was checked.
                            it.grant(it.resources)
                            mPermissionRequest = null
                            Log.d("PermissionGrant", "Izin kamera diberikan ke WebView melalui onRequestPermissionsResult.")
                        }
                    }
                } else {
                    Toast.makeText(
                        this,
                        "${permissions[i]} ditolak",
                        Toast.LENGTH_SHORT
                    ).show()
                    if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION || permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                        if (mGeolocationCallback != null) {
                            mGeolocationCallback?.invoke(mGeolocationOrigin, false, false)
                            mGeolocationCallback = null
                            mGeolocationOrigin = null
                        }
                    }
                    if (permissions[i] == Manifest.permission.CAMERA) {
                        mPermissionRequest?.let {
                            it.deny()
                            mPermissionRequest = null
                            Log.d("PermissionDeny", "Izin kamera ditolak ke WebView melalui onRequestPermissionsResult.")
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            // Only one permission was requested, so index 0 is the whole answer. An empty result
            // array (an interrupted dialog) counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mGeolocationCallback?.invoke(mGeolocationOrigin, true, false)
            } else {
                mGeolocationCallback?.invoke(mGeolocationOrigin, false, false)
            }
            // Cleared on both paths so a stale callback is never invoked again.
            mGeolocationCallback = null
            mGeolocationOrigin = null
        } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_WEBVIEW) {
            // Same pattern for the WebView camera request. An empty grantResults array means the
            // request is denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionRequest?.grant(mPermissionRequest?.resources)
                Log.d("PermissionGrant", "Izin kamera diberikan langsung ke WebView setelah permintaan.")
            } else {
                mPermissionRequest?.deny()
                Log.d("PermissionDeny", "Izin kamera ditolak langsung ke WebView setelah permintaan.")
            }
            mPermissionRequest = null
        }
    }

    private fun setupWebView() {
        val webSettings: WebSettings = webView.settings
        // JavaScript and DOM storage are needed by the web app. Overview mode with a wide viewport
        // fits the page to the screen width, and pinch zoom works without the on-screen buttons.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        // This takes effect only together with onGeolocationPermissionsShowPrompt in
        // MyWebChromeClient, which answers the page's location prompt.
        webSettings.setGeolocationEnabled(true)
        webSettings.allowFileAccess = true
        // This is a static switch that covers every WebView in the process, including the
        // temporary print view. It is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // Blocks http subresources on https pages.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        webView.setDownloadListener(MyDownloadListener())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The file chooser result. On RESULT_OK the result starts as the pre-created camera photo.
        // Then, whatever the result code, a returned data URI replaces it. For example, a gallery
        // pick yields that item's URI, while a return with no data string keeps the photo path. A
        // cancel with no data sends null, which tells the WebView that nothing was chosen.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                if (mCameraPhotoPath != null) {
                    results = arrayOf(Uri.parse(mCameraPhotoPath))
                }
                mCameraPhotoPath = null
            }

            data?.dataString?.let { dataString ->
                results = arrayOf(Uri.parse(dataString))
            }

            mUploadMessage?.onReceiveValue(results)
            mUploadMessage = null
        } else if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Settings.System.canWrite exists only from API 23, so on older versions nothing is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    Toast.makeText(this, "Izin untuk mengubah pengaturan sistem ditolak.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    override fun onBackPressed() {
        // Back first walks the WebView history. Only at the first page does it close the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs on every onPageStarted and restarts the pulse animation on the logo.
     */
    private fun showLoadingIndicator() {
        loadingIndicatorContainer.visibility = View.VISIBLE
        loadingLogo.startAnimation(loadingAnimation)
    }

    private fun hideLoadingIndicator() {
        loadingIndicatorContainer.visibility = View.GONE
        loadingLogo.clearAnimation()
    }

    private fun setupLoadingAnimation() {
        // Scales from 0.8 to 1.2 around the logo's center while fading from 1.0 to 0.5 alpha. Each
        // lasts 1000 ms and reverses forever, so one full pulse takes 2 s.
        val scaleAnim = ScaleAnimation(
            0.8f, 1.2f, 0.8f, 1.2f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1000
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        val alphaAnim = AlphaAnimation(1.0f, 0.5f).apply {
            duration = 1000
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        // Passing true makes the set's accelerate-decelerate interpolator apply to both child
        // animations.
        loadingAnimation = AnimationSet(true).apply {
            addAnimation(scaleAnim)
            addAnimation(alphaAnim)
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    /**
     * Builds a print adapter from the given WebView and opens the system print dialog for an A4
     * page at 600×600 dpi with no minimum margins. The job name is the app name followed by "
     * Document". Any exception from print() is logged and shown as a toast.
     */
    private fun createWebPrintJob(webViewToPrint: WebView) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = getString(R.string.app_name) + " Document"
        val printAdapter = webViewToPrint.createPrintDocumentAdapter(jobName)

        val printAttributes = PrintAttributes.Builder().apply {
            setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            setResolution(PrintAttributes.Resolution("res1", "Resolusi", 600, 600))
            setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        }.build()

        try {
            printManager.print(jobName, printAdapter, printAttributes)
            Log.d("PrintJob", "Pekerjaan cetak dimulai: $jobName")
        } catch (e: Exception) {
            Log.e("PrintJob", "Gagal memulai pekerjaan cetak: ${e.message}", e)
            Toast.makeText(this, "Gagal memulai pekerjaan cetak: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun extractHtmlFromPrintUri(printUri: String): String? {
        val uri = Uri.parse(printUri)
        val srcParam = uri.getQueryParameter("src")
        if (srcParam != null) {
            val decodedSrc = Uri.decode(srcParam)
            Log.d("ExtractHTML", "Decoded srcParam: ${decodedSrc.take(200)}...")

            val dataUriPrefix = "data:text/html,"
            // indexOf finds the prefix anywhere in src, and anything before it is dropped.
            val startIndex = decodedSrc.indexOf(dataUriPrefix)
            if (startIndex != -1) {
                val htmlEncoded = decodedSrc.substring(startIndex + dataUriPrefix.length)
                // Quotes are removed only when the payload both starts and ends with a single
                // quote.
                val finalHtml = if (htmlEncoded.startsWith("'") && htmlEncoded.endsWith("'")) {
                    htmlEncoded.substring(1, htmlEncoded.length - 1)
                } else { htmlEncoded }
                val result = Uri.decode(finalHtml)
                Log.d("ExtractHTML", "HTML akhir berhasil diekstrak (awal): ${result.take(200)}...")
                return result
            }
        }
        Log.e("ExtractHTML", "Tidak dapat mengekstrak HTML dari URI: $printUri")
        return null
    }

    /**
     * Renders the HTML in a WebView that is never added to the layout, and prints it once loading
     * finishes. The settings mirror the main view except that zoom is turned off.
     */
    private fun printHtmlContent(htmlContent: String) {
        val tempWebView = WebView(this)
        tempWebView.settings.javaScriptEnabled = true
        tempWebView.settings.loadWithOverviewMode = true
        tempWebView.settings.useWideViewPort = true
        tempWebView.settings.builtInZoomControls = false
        tempWebView.settings.displayZoomControls = false
        tempWebView.settings.allowFileAccess = true
        tempWebView.settings.domStorageEnabled = true
        tempWebView.settings.loadsImagesAutomatically = true
        tempWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        tempWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("PrintWebView", "WebView sementara selesai memuat halaman: $url")
                // Printing starts from the temporary view, not from the main page, so only the
                // extracted HTML is printed.
                view?.let { createWebPrintJob(it) }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                val errorMessage = "Error memuat konten untuk dicetak: ${error?.description} (${error?.errorCode})"
                Toast.makeText(this@MainActivity, errorMessage, Toast.LENGTH_LONG).show()
                Log.e("PrintWebView", errorMessage)
                view?.destroy()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                Log.d("PrintWebView", "Memuat resource: $url")
                // Returning false lets every navigation inside the print view load in place, with
                // nothing passed to the main client's handlers.
                return false
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e("PrintWebViewSSL", "SSL Error di WebView sementara: ${error?.primaryError} on URL: ${error?.url}")
                // Unlike the main view, there is no dialog here: the load is simply cancelled.
                handler?.cancel()
                Toast.makeText(this@MainActivity, "SSL Error pada konten cetak, pemuatan dibatalkan.", Toast.LENGTH_SHORT).show()
            }
        }

        // WEBSITE_URL as the base makes relative links and images in the HTML resolve against the
        // web app's address.
        tempWebView.loadDataWithBaseURL(WEBSITE_URL, htmlContent, "text/html", "UTF-8", null)
    }

    /**
     * Saves a data: URI to the public Downloads folder. For example, with
     * "data:image/png;base64,iVBOR…" the part before the first comma is "data:image/png;base64".
     * This gives MIME type "image/png", a Base64 decode and the extension ".png". Any failure
     * along the way, including the checks that throw, ends in the single catch with a log entry
     * and a toast.
     */
    private fun handleDataUriDownload(dataUri: String, mimetype: String?, contentDisposition: String?) {
        try {
            val commaIndex = dataUri.indexOf(',')
            if (commaIndex == -1) {
                throw IllegalArgumentException("Invalid data URI format: no comma found.")
            }

            val mediaTypePart = dataUri.substring(0, commaIndex)
            // The type found in the URI takes precedence over the mimetype passed by the listener.
            // The type found is the text between "data:" and the first ";".
            val detectedMimeType = if (mediaTypePart.contains(':')) {
                mediaTypePart.substringAfter("data:").substringBefore(";")
            } else { null }

            Log.d("DownloadDataURI", "MIME type dari data URI: $detectedMimeType")

            val encodedData = dataUri.substring(commaIndex + 1)
            // Without a ";base64" suffix, the payload is percent-decoded and written as UTF-8 text
            // bytes.
            val fileBytes = if (mediaTypePart.endsWith(";base64")) Base64.decode(encodedData, Base64.DEFAULT) else Uri.decode(encodedData).toByteArray()

            val mimeTypeForExtension = detectedMimeType ?: mimetype
            val fileExtension = getFileExtension(mimeTypeForExtension)

            // Takes the name from Content-Disposition. For example, filename="report.pdf" gives
            // report.pdf, and filename*=UTF-8''a%20b.pdf gives "a b.pdf" after decoding. With no
            // header or no match, the name is a yyyyMMdd_HHmmss timestamp plus the extension.
            val fileName = if (contentDisposition != null && contentDisposition.isNotEmpty()) {
                val fileNameRegex = Regex("filename\\*?=['\"]?(?:UTF-8'')?([^;\"']+)", RegexOption.IGNORE_CASE)
                val matchResult = fileNameRegex.find(contentDisposition)
                matchResult?.groups?.get(1)?.value?.let { Uri.decode(it) }
                    ?: (SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + fileExtension)
            } else { SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + fileExtension }

            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileName)
            // The separator is appended so that a sibling folder sharing the prefix does not pass.
            // Names that resolve outside Downloads, such as "../x", are rejected.
            if (!file.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
                throw IllegalArgumentException("Invalid file name: $fileName")
            }

            // Creates the folder only after the name has passed the check and before the write.
            downloadsDir.mkdirs()

            // `use` closes the stream even if the write throws. An existing file with the same
            // name is overwritten.
            FileOutputStream(file).use { fos ->
                fos.write(fileBytes)
            }

            // Asks the media scanner to index the new file so gallery and file apps can show it.
            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            scanIntent.data = Uri.fromFile(file)
            sendBroadcast(scanIntent)

            Toast.makeText(this, "File berhasil diunduh ke: ${file.absolutePath}", Toast.LENGTH_LONG).show()
            Log.d("DownloadDataURI", "File ${file.name} berhasil diunduh ke ${file.absolutePath}")

        } catch (e: Exception) {
            Log.e("DownloadDataURIError", "Gagal mengunduh data URI: ${e.message}", e)
            Toast.makeText(this, "Gagal mengunduh file: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A null or unlisted type gives an empty string, so a timestamp name then has no extension.
     */
    private fun getFileExtension(mimetype: String?): String {
        return when (mimetype) {
            "application/pdf" -> ".pdf"
            "image/png" -> ".png"
            "image/jpeg" -> ".jpg"
            "image/jpg" -> ".jpg"
            "image/gif" -> ".gif"
            "text/plain" -> ".txt"
            "application/zip" -> ".zip"
            "application/json" -> ".json"
            "text/html" -> ".html"
            "application/octet-stream" -> ".bin"
            else -> ""
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Called on every page start, including redirects. onPageFinished and the error handlers
         * hide the indicator again.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoadingIndicator()
            Log.d("WebViewClient", "Memulai memuat URL: $url")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            hideLoadingIndicator()
            Log.d("WebViewClient", "Selesai memuat URL: $url")
        }

        /**
         * Callback used on older API levels. It replaces the page with an inline error page
         * showing the description, code and failing URL. The newer overload below handles the same
         * case without calling super.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            val errorMessage = "Error: $description (Kode: $errorCode)"
            Toast.makeText(this@MainActivity, errorMessage, Toast.LENGTH_LONG).show()
            hideLoadingIndicator()
            Log.e("WebViewError", "Error loading page: $failingUrl - $description ($errorCode)")

            view?.loadDataWithBaseURL(
                null,
                "<center><h1>Halaman web tidak tersedia</h1><p>$errorMessage</p><p>URL: $failingUrl</p></center>",
                "text/html",
                "UTF-8",
                null
            )
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Only a failing main document replaces the page. Failing images, scripts and other
            // subresources are ignored.
            if (request?.isForMainFrame == true) {
                val errorMessage = "Error: ${error?.description} (Kode: ${error?.errorCode})"
                Toast.makeText(this@MainActivity, errorMessage, Toast.LENGTH_LONG).show()
                hideLoadingIndicator()
                Log.e("WebViewError", "Error loading main frame: ${request.url} - ${error?.description} (${error?.errorCode})")

                view?.loadDataWithBaseURL(
                    null,
                    "<center><h1>Halaman web tidak tersedia</h1><p>$errorMessage</p><p>URL: ${request.url}</p></center>",
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            Log.e("WebViewSSL", "SSL Error: ${error?.primaryError} on URL: ${error?.url}")
            // The dialog offers only a cancel button and cannot be dismissed any other way. The
            // handler is therefore always answered, and the load never proceeds past a certificate
            // error.
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Kesalahan Sertifikat SSL")
                .setMessage("Website tidak dapat diverifikasi.")
                .setNegativeButton("Batal") { _, _ -> handler?.cancel() }
                .setCancelable(false)
                .show()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            url?.let { currentUrl ->
                if (currentUrl.startsWith("print://")) {
                    Log.d("PrintRequest", "Mencegat permintaan cetak: $currentUrl")
                    val htmlContent = extractHtmlFromPrintUri(currentUrl)

                    if (htmlContent != null) {
                        Log.d("PrintRequest", "HTML berhasil diekstrak, mencoba mencetak...")
                        printHtmlContent(htmlContent)
                        return true
                    } else {
                        Toast.makeText(this@MainActivity, "Gagal mengekstrak konten cetak dari URL.", Toast.LENGTH_LONG).show()
                        Log.e("PrintRequest", "Gagal mengekstrak HTML dari URI cetak: $currentUrl")
                    }
                } else if (currentUrl.startsWith("tel:") || currentUrl.startsWith("mailto:") || currentUrl.startsWith("geo:")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl))
                    if (intent.resolveActivity(packageManager) != null) { startActivity(intent) }
                    else { Toast.makeText(this@MainActivity, "Tidak ada aplikasi untuk menangani tautan ini.", Toast.LENGTH_SHORT).show() }
                    return true
                }
            }
            // Every other URL keeps the default behavior and loads inside the WebView.
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString()
            url?.let { currentUrl ->
                if (currentUrl.startsWith("print://")) {
                    Log.d("PrintRequest", "Mencegat permintaan cetak (WebResourceRequest): $currentUrl")
                    val htmlContent = extractHtmlFromPrintUri(currentUrl)
                    if (htmlContent != null) {
                        Log.d("PrintRequest", "HTML berhasil diekstrak (WebResourceRequest), mencoba mencetak...")
                        printHtmlContent(htmlContent)
                        return true
                    } else {
                        Toast.makeText(this@MainActivity, "Gagal mengekstrak konten cetak dari URL (WebResourceRequest).", Toast.LENGTH_LONG).show()
                        Log.e("PrintRequest", "Gagal mengekstrak HTML dari URI cetak (WebResourceRequest): $currentUrl")
                    }
                } else if (currentUrl.startsWith("tel:") || currentUrl.startsWith("mailto:") || currentUrl.startsWith("geo:")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl))
                    if (intent.resolveActivity(packageManager) != null) { startActivity(intent) }
                    else { Toast.makeText(this@MainActivity, "Tidak ada aplikasi untuk menangani tautan ini.", Toast.LENGTH_SHORT).show() }
                    return true
                }
            }
            // False keeps ordinary http(s) navigation inside this WebView.
            return false
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        /**
         * Both video and audio capture are gated only by the CAMERA runtime permission. Any other
         * resource type is denied. The request is stored before the check so that
         * onRequestPermissionsResult can answer it later.
         */
        override fun onPermissionRequest(request: PermissionRequest?) {
            val requestedResources = request?.resources
            if (request != null && (requestedResources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true ||
                requestedResources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true)) {
                mPermissionRequest = request
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionRequest", "Izin kamera Android sudah ada, memberikan izin ke WebView.")
                    request.grant(request.resources)
                    // Answered right away, so the stored reference is cleared.
                    mPermissionRequest = null
                } else {
                    Log.d("PermissionRequest", "Meminta izin kamera Android runtime untuk WebView.")
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CODE_CAMERA_PERMISSION_WEBVIEW
                    )
                }
            } else {
                Log.d("PermissionRequest", "Permintaan izin lain dari WebView: ${requestedResources?.joinToString()}")
                request?.deny()
            }
        }

        /**
         * Denies and clears the stored request, so a late permission result finds nothing to
         * answer.
         */
        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            super.onPermissionRequestCanceled(request)
            Log.d("PermissionRequest", "Permintaan izin dibatalkan: ${request?.origin}")
            mPermissionRequest?.deny()
            mPermissionRequest = null
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Only one chooser can be pending. The older callback gets null so the WebView is not
            // left waiting.
            if (mUploadMessage != null) {
                mUploadMessage?.onReceiveValue(null)
                mUploadMessage = null
            }
            mUploadMessage = filePathCallback

            var takePictureIntent: Intent? = null
            // The main chooser picks any openable content of any MIME type. The camera is offered
            // as an extra option through EXTRA_INITIAL_INTENTS.
            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "*/*"

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (cameraIntent.resolveActivity(packageManager) != null) {
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    Toast.makeText(this@MainActivity, "Gagal membuat file gambar: ${ex.message}", Toast.LENGTH_LONG).show()
                    null
                }

                if (photoFile != null) {
                    // The "file:" path is kept for onActivityResult. The camera itself receives a
                    // FileProvider content URI, whose authority must match a provider declared for
                    // the app, or getUriForFile throws.
                    mCameraPhotoPath = "file:" + photoFile.absolutePath
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", photoFile))
                    takePictureIntent = cameraIntent
                }
            } else {
                takePictureIntent = cameraIntent
            }

            // When no camera intent was kept, an empty array means only the content picker is
            // offered.
            val intentArray: Array<Parcelable?> = if (takePictureIntent != null) { arrayOf(takePictureIntent) } else { arrayOfNulls<Parcelable?>(0) }

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Pilih Sumber")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE)
            // Returning true tells the WebView that the app will answer filePathCallback, which
            // onActivityResult does.
            return true
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // Stored before the check so that the REQUEST_CODE_LOCATION result can answer this
            // origin.
            mGeolocationOrigin = origin
            mGeolocationCallback = callback

            // Only FINE location is checked. The retain argument is false, so the page is asked
            // again on its next geolocation request.
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CODE_LOCATION
                )
            } else {
                callback?.invoke(origin, true, false)
            }
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // Shows the page's alert as a native dialog. Returning true means the app owns the
            // JsResult, and because the dialog cannot be dismissed, confirm is always called.
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Pesan dari Web")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                .setCancelable(false)
                .show()
            return true
        }

        /**
         * OK resolves the page's confirm() to true and Cancel resolves it to false. A
         * non-cancelable dialog guarantees that one of them is called.
         */
        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Konfirmasi dari Web")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                .setCancelable(false)
                .show()
            return true
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Forwards page console output to logcat with its source file and line number.
            Log.d("WebViewConsole", "${consoleMessage?.message()} -- From line ${consoleMessage?.lineNumber()} of ${consoleMessage?.sourceId()}")
            return super.onConsoleMessage(consoleMessage)
        }
    }

    private inner class MyDownloadListener : DownloadListener {
        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            Log.d("Download", "Mencoba mengunduh file: $url")
            Log.d("Download", "MIME Type: $mimetype, Content Length: $contentLength")

            // DownloadManager accepts only http and https URIs, so inline data: URIs are decoded
            // and saved by handleDataUriDownload instead.
            if (url != null && url.startsWith("data:")) {
                Log.d("DownloadDataURI", "Mendeteksi data URI untuk diunduh. Menangani secara manual.")
                handleDataUriDownload(url, mimetype, contentDisposition)
                return
            }

            // Through API 28, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
            // If it is missing, the download is dropped after the request, and the user must start
            // it again once the permission is granted.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.w("DownloadPermission", "Izin WRITE_EXTERNAL_STORAGE tidak diberikan. Meminta izin.")
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_CODE
                    )
                    Toast.makeText(this@MainActivity, "Izin penyimpanan dibutuhkan untuk mengunduh file. Mohon berikan izin.", Toast.LENGTH_LONG).show()
                    return
                }
            }

            try {
                val request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                // Derives the name from Content-Disposition, the URL path and the MIME type. The
                // toast below repeats the same call with the same inputs, so it shows the same
                // name.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                Log.d("Download", "Nama file yang diusulkan: $fileName")

                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The system service performs the transfer in the background and shows a
                // notification when it completes. The returned ID is only logged.
                val downloadId = dm.enqueue(request)
                Log.d("Download", "Pengunduhan dimulai, ID: $downloadId")

                Toast.makeText(applicationContext,
                    "Mengunduh file: ${URLUtil.guessFileName(url, contentDisposition, mimetype)}",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                Log.e("DownloadError", "Gagal memulai unduhan: ${e.message}", e)
                Toast.makeText(applicationContext, "Gagal mengunduh file: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
