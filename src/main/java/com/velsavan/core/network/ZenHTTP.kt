/*
 * Wraps a swappable HTTPCall implementation in one object and offers blocking, callback and
 * suspend forms of JSON POST and GET. The blocking calls unwrap the implementation's result with
 * getOrNull, and most of them return only the body. The suspend calls turn the callback API into
 * coroutines. The overloads differ in whether encryption and gzip flags are passed on and where
 * the gzip flag comes from.
 */
package com.velsavan.core.network

import android.os.Build
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.security.ZContentEncryptor
import kotlin.coroutines.suspendCoroutine

/**
 * Http的请求工具
 * 使用时传入封装好的[HTTPCall]接口；可替换实现类型:
 * [OKHTTP]-调用okhttp的工具类；
 */
object ZenHTTP {

    /**
     * Every request below goes through this; it starts as OKHTTP and changes only through setHttp.
     */
    private var http: HTTPCall = OKHTTP()

    var isZSdkHeaderEnabled: Boolean = true

    private const val TAG = "tortanix"

    fun setHttp(httpCall: HTTPCall) {
        http = httpCall
    }

    /**
     * Runs once, on first use of the object, after http has its first value, so the log names the
     * default implementation even if setHttp replaces it later.
     */
    init {
        LogTool.i(TAG, "ZenHTTP use ${http.javaClass} for sdk ${Build.VERSION.SDK_INT}")
    }

    fun postJsonToUrlWithResultSync(headerProps: Map<String, String>?, json: String, url: String): String? {
        // getOrNull makes a failed request return null, the same as a response with no body.
        val result = http.postJsonToUrlSync(headerProps, json, url).getOrNull()
        return result?.body
    }

    fun postJsonToUrlWithResultSync(headerProps: Map<String, String>?, json: String, url: String, withEncryption: Boolean): String? {
        // Gzip follows the app's core setting; when coreSetting is null, the flag passed on is
        // null.
        return postJsonToUrlWithResultSync(headerProps, json, url, withEncryption,
            ZenApp.coreSetting?.isGZipEnabled
        )
    }

     fun postJsonToUrlWithResultSync(headerProps: Map<String, String>?, json: String, url: String, withEncryption: Boolean, isGZipEnabled: Boolean?): String? {
        val result = http.postJsonToUrlSync(headerProps, json, url, withEncryption, isGZipEnabled).getOrNull()
        return result?.body
    }

    fun postJsonToUrlWithResultSync(headerProps: Map<String, String>?, json: String, url: String, contentEncryptor: ZContentEncryptor?, isGZipEnabled: Boolean?): String? {
        val result = http.postJsonToUrlSync(headerProps, json, url, contentEncryptor, isGZipEnabled).getOrNull()
        return result?.body
    }

    fun postJsonToUrlWithHTTPResultSync(headerProps: Map<String, String>?, json: String, url: String): HTTPResult? {
        // Passes no encryption and uses the gzip flag from the core setting.
        return postJsonToUrlWithHTTPResultSync(
            headerProps,
            json,
            url,
            false,
            ZenApp.coreSetting?.isGZipEnabled
        )
    }

    fun postJsonToUrlWithHTTPResultSync(headerProps: Map<String, String>?, json: String, url: String, withEncryption: Boolean, isGZipEnabled: Boolean?): HTTPResult? {
        // Returns the whole HTTPResult rather than only the body, and still gives null when the
        // request failed.
        val result = http.postJsonToUrlSync(headerProps, json, url, withEncryption, isGZipEnabled).getOrNull()
        return result
    }

    fun postJsonToUrl(headerProps: Map<String, String>, json: String, url: String, callback: HTTPCallback) {
        http.postJsonToUrl(headerProps, json, url, callback)
    }

    fun postJsonToUrl(json: String, url: String, callback: HTTPCallback) {
        http.postJsonToUrl(null, json, url, callback)
    }

    /**
     * Suspends until the callback that asCallback builds from the continuation resumes it; this
     * form sends null headers.
     */
    suspend fun postJsonToUrl(json: String, url: String): HTTPResult = suspendCoroutine { continuation ->
        postJsonToUrl(json, url, continuation.asCallback())
    }

    suspend fun postJsonToUrl(headerProps: Map<String, String>, json: String, url: String): HTTPResult = suspendCoroutine { continuation ->
        postJsonToUrl(headerProps, json, url, continuation.asCallback())
    }

    fun getJsonFromUrlSync(urlWithParams: String): String? {
        val result = http.getJsonFromUrlSync(urlWithParams).getOrNull()
        return result?.body
    }

    /**
     * Reached only through the suspend overload below.
     */
    private fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
        http.getJsonFromUrl(urlWithParams, callback)
    }

    suspend fun getJsonFromUrl(urlWithParams: String): HTTPResult = suspendCoroutine { continuation ->
        getJsonFromUrl(urlWithParams, continuation.asCallback())
    }

}
