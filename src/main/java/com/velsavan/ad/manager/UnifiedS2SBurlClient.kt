/*
 * Sends a GET to an auction URL with the clearing price filled in, as a fire-and-forget request on
 * the AdManager executor. fireBurl resolves the URL on the caller's thread with resolveBurlUrl,
 * then queues the network call. Every failure is only logged and never reaches the caller: bad
 * input, resolution, submission, connection or a non-2xx status.
 */
package com.velsavan.ad.manager

import com.velsavan.ad.AdManager
import com.velsavan.core.LogTool
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.jvm.JvmStatic

object UnifiedS2SBurlClient {

    private const val TAG = "zensdkUnifiedS2SBurlClient"
    /**
     * The dollar sign is escaped so the constant holds the literal macro text rather than a string
     * template.
     */
    private const val AUCTION_PRICE_MACRO = "\${AUCTION_PRICE}"
    private const val TIMEOUT_MS = 10000

    @JvmStatic
    fun fireBurl(burl: String?, clearingPrice: Double) {
        // A null or empty URL returns silently, without logging.
        if (burl.isNullOrEmpty()) {
            return
        }
        // Because resolution runs before submission, a failure here returns before any task is
        // queued.
        val resolvedUrl = try {
            resolveBurlUrl(burl, clearingPrice)
        } catch (e: Throwable) {
            LogTool.w(TAG, "resolve burl exception: ${e.message}")
            return
        }
        try {
            // fireBurl returns before the request finishes, and the response body is never read.
            AdManager.getInstance().getExecutorService().execute {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(resolvedUrl).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.doInput = true
                    // Reading responseCode sends the request; only the status is checked, and
                    // there is no retry.
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        LogTool.w(TAG, "fireBurl failed, code=$code, url=$resolvedUrl")
                    }
                } catch (e: Throwable) {
                    LogTool.w(TAG, "fireBurl exception: ${e.message}")
                } finally {
                    // Disconnecting in finally releases the connection on success, on an error
                    // status and on an exception.
                    connection?.disconnect()
                }
            }
        } catch (e: Throwable) {
            // Catches a submission the executor throws on, such as a rejected task.
            LogTool.w(TAG, "submit burl exception: ${e.message}")
        }
    }

    @JvmStatic
    fun resolveBurlUrl(burl: String, clearingPrice: Double): String {
        val priceStr = formatPrice(clearingPrice)
        // When the macro is present, every occurrence is replaced with the encoded price and
        // nothing is appended.
        if (burl.contains(AUCTION_PRICE_MACRO)) {
            return burl.replace(AUCTION_PRICE_MACRO, encode(priceStr))
        }
        // Otherwise clearing_price is appended as a query parameter ahead of any fragment, so
        // "a/win?id=1#f" with 1.25 becomes "a/win?id=1&clearing_price=1.25#f".
        val fragmentIndex = burl.indexOf('#')
        val base = if (fragmentIndex >= 0) burl.substring(0, fragmentIndex) else burl
        val fragment = if (fragmentIndex >= 0) burl.substring(fragmentIndex) else ""
        val separator = when {
            base.indexOf('?') < 0 -> "?"
            // A base ending in '?' takes the parameter directly, so "a?" becomes
            // "a?clearing_price=…".
            base.indexOf('?') == base.length - 1 -> ""
            else -> "&"
        }
        return "$base${separator}clearing_price=${encode(priceStr)}$fragment"
    }

    /**
     * US locale keeps '.' as the decimal mark; trailing zeros and then a bare dot are stripped, so
     * 1.5 gives "1.5", 2.0 gives "2" and 0.0 gives "0".
     */
    private fun formatPrice(clearingPrice: Double): String =
        String.format(Locale.US, "%.6f", clearingPrice).trimEnd('0').trimEnd('.')

    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
