/*
 * Runs a locked-down in-app browser for PIN recovery and returns the callback URL to the caller
 * only when it passes validation. onCreate derives the expected state from the entry URL and
 * builds the screen. It clears cookies and web storage, then loads the entry page. Every
 * main-frame navigation goes through navigate, which allows whitelisted pages, blocks the rest
 * with a notice, and ends the flow on a callback URL. close is the single exit path: it runs once,
 * wipes web state, then finishes with RESULT_OK plus the callback URI, or stays cancelled. A
 * 180-second deadline, the Cancel button and Back all reach close(null).
 */
package com.dalrilio.pulse

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal class PinRecoveryWebActivity : Activity() {
    companion object {
        const val ENTRY = "recovery_entry"
        /**
         * Process-wide because WebView.setDataDirectorySuffix may be called only once per process
         * and only before any WebView is created, so a second instance in the same process skips
         * it.
         */
        private var profileInitialized = false
    }

    private val handler = Handler(Looper.getMainLooper())
    private val deadline = Runnable { close(null) }
    private var web: WebView? = null
    private lateinit var notice: TextView
    /**
     * Compared by OidcRules.callback against the state carried in the returned callback URL.
     */
    private var expectedState = ""
    /**
     * Once set, close becomes a no-op and navigate blocks every further load, so a late redirect
     * cannot reopen the page during teardown.
     */
    private var closing = false

    override fun onCreate(state: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !profileInitialized) {
            WebView.setDataDirectorySuffix("pin-recovery")
            profileInitialized = true
        }
        super.onCreate(state)
        // On API 33+ the back gesture is routed to close(null); older versions reach it through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { onBackInvokedDispatcher.registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, android.window.OnBackInvokedCallback { close(null) }) }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        setResult(Activity.RESULT_CANCELED)
        val entry = intent.getStringExtra(ENTRY) ?: return finish()
        // If the entry cannot yield a state, the activity finishes before any WebView exists.
        expectedState = runCatching { RecoveryWebRules.state(entry) }.getOrElse { return finish() }
        // Recovery is never resumed after the Activity is recreated.
        if (state != null) return finish()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(15, 31, 43))
            // Keep the page and its descendants out of autofill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            addView(LinearLayout(this@PinRecoveryWebActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(12, 12, 12, 8)
                addView(Button(this@PinRecoveryWebActivity).apply {
                    text = "Отмена"; setOnClickListener { close(null) }
                })
                notice = TextView(this@PinRecoveryWebActivity).apply {
                    text = "Подтвердите аккаунт Яндекса вручную"; setTextColor(Color.WHITE)
                    setPadding(12, 8, 4, 8)
                }
                addView(notice, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
            val view = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) RecoveryGuardedWebView(this@PinRecoveryWebActivity) else WebView(this@PinRecoveryWebActivity)).apply {
                web = this
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                settings.apply {
                    javaScriptEnabled = true; domStorageEnabled = true; allowFileAccess = false; allowContentAccess = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; cacheMode = WebSettings.LOAD_NO_CACHE
                    setSupportMultipleWindows(false); javaScriptCanOpenWindowsAutomatically = false
                    saveFormData = false; @Suppress("DEPRECATION") savePassword = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setSafeBrowsingEnabled(true)
                }
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = object : WebViewClient() {
                    // Only main-frame requests are checked here; subframe requests return false
                    // and load without going through navigate.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = if (request.isForMainFrame) navigate(request.url.toString()) else false
                    @Deprecated("Android24 compatibility")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String) = navigate(url)
                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        // This catches main-frame URLs that start loading without passing through
                        // shouldOverrideUrlLoading. The Boolean is ignored here; only the fail or
                        // close side effects matter.
                        if (url != "about:blank") navigate(url)
                    }
                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        // The certificate error is never bypassed, and the page is hidden behind a
                        // notice.
                        handler.cancel(); fail("Защищённое соединение недоступно. Отмените попытку и повторите позже.")
                    }
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) fail("Не удалось загрузить вход. Прежний PIN сохранён. Повторите позже.")
                    }
                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                        // HTTP 4xx/5xx responses on the main frame only update the notice; the
                        // page stays visible and usable.
                        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                            notice.text = "Страница входа: ${request.url.host} · HTTP ${errorResponse.statusCode}"
                        }
                    }
                }
            }
            addView(view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
            ))
            setOnApplyWindowInsetsListener { root, insets ->
                root.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
                insets
            }
        })
        // 180_000 ms is three minutes; after that close(null) cancels the flow.
        handler.postDelayed(deadline, 180_000)
        // Loading waits until the asynchronous wipe finishes, so the entry page starts with no
        // leftover cookies or storage. It is skipped if the user cancelled in the meantime.
        wipe { if (!closing && !isFinishing) web?.loadUrl(entry) }
    }

    /**
     * Returns true to stop the WebView from loading the URL. A callback URL always ends the flow,
     * with the URL returned only if OidcRules.callback neither throws nor returns null for
     * expectedState. An allowed page returns false so it loads. Any other URL shows the notice and
     * is blocked.
     */
    private fun navigate(url: String): Boolean {
        if (closing) return true
        if (RecoveryWebRules.isCallback(url)) {
            val callback = runCatching { OidcRules.callback(url, expectedState) != null }.getOrDefault(false)
            close(if (callback) url else null)
            return true
        }
        if (RecoveryWebRules.page(url)) return false
        fail("Этот переход недоступен при восстановлении. Используйте ручной вход Яндекса.")
        return true
    }

    /**
     * Leaves the activity open with the page hidden, so the user can only cancel, not retry inside
     * the page.
     */
    private fun fail(message: String) {
        web?.apply { stopLoading(); visibility = View.INVISIBLE }
        notice.text = message
    }

    /**
     * done runs inside the removeAllCookies completion callback, so the cookies are already gone
     * when it is called.
     */
    private fun wipe(done: () -> Unit) {
        CookieManager.getInstance().removeAllCookies { _ ->
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
            web?.clearCache(true); web?.clearHistory(); web?.clearFormData(); done()
        }
    }

    /**
     * Clears web state before finishing, so nothing from the session outlives the activity.
     * RESULT_OK is set only with a validated callback; otherwise the cancelled result from
     * onCreate stands.
     */
    private fun close(callback: String?) {
        if (closing) return
        closing = true
        handler.removeCallbacks(deadline)
        web?.apply { stopLoading(); visibility = View.INVISIBLE }
        wipe {
            if (callback != null) setResult(RESULT_OK, Intent().setData(Uri.parse(callback)))
            finish()
        }
    }

    @Deprecated("Back cancels recovery without using provider history")
    override fun onBackPressed() = close(null)

    override fun onDestroy() {
        handler.removeCallbacks(deadline)
        // web is null if onCreate finished early, so no wipe runs then. Here, unlike wipe, nothing
        // waits for the cookie removal to complete.
        if (web != null) {
            CookieManager.getInstance().removeAllCookies { _ -> CookieManager.getInstance().flush() }
            WebStorage.getInstance().deleteAllData()
        }
        web?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.destroy()
        }
        web = null; super.onDestroy()
    }
}
