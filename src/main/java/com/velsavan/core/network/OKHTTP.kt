/*
 * Sends JSON posts and GETs over one shared okhttp client, either blocking (the Sync methods,
 * which return a Result) or queued (which report to an HTTPCallback). postRequest builds each
 * post, plain or gzipped. execute and enqueue run it, turning any reply, whatever its status, into
 * an HTTPResult and a request without a reply into a failure.
 */
package com.velsavan.core.network

import com.velsavan.core.LogTool
import com.velsavan.core.security.EncryptManager
import com.velsavan.core.security.ZContentEncryptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/**
 * [HTTPCall] on okhttp. JSON bodies are posted as application/json, gzipped when asked.
 * Encryption: with no key (EncryptManager) or no usable [ZContentEncryptor], bodies go plain.
 */
class OKHTTP : HTTPCall {
    /**
     * Shared by every call: 10 s to connect and 15 s per read, after which the call fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private fun postRequest(headerProps: Map<String, String>?, json: String, url: String, isGZipEnabled: Boolean?): Request {
        val builder = Request.Builder().url(url)
        headerProps?.forEach { (k, v) -> builder.header(k, v) }
        // Only true compresses; null and false both send the text as it is.
        if (isGZipEnabled == true) {
            val bytes = ByteArrayOutputStream()
            // use closes the gzip stream before the bytes are read, which writes its trailer;
            // reading the bytes first would give a broken body.
            GZIPOutputStream(bytes).use { it.write(json.toByteArray()) }
            builder.header("Content-Encoding", "gzip")
            builder.post(bytes.toByteArray().toRequestBody(jsonType))
        } else {
            builder.post(json.toRequestBody(jsonType))
        }
        return builder.build()
    }

    /**
     * decrypt defaults to the identity and runs only on a non-null body. Any exception, from the
     * network or from decrypt, is logged and returned as a failure.
     */
    private fun execute(request: Request, decrypt: (String) -> String = { it }): Result<HTTPResult> {
        return try {
            client.newCall(request).execute().use { response ->
                Result.success(HTTPResult(response.code, response.body?.string()?.let(decrypt)))
            }
        } catch (e: Exception) {
            LogTool.e("tortanix", "HTTP %s %s failed: %s", request.method, request.url, e.message)
            Result.failure(e)
        }
    }

    override fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String): Result<HTTPResult> {
        return execute(postRequest(headerProps, json, url, false))
    }

    override fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String, withEncryption: Boolean, isGZipEnabled: Boolean?): Result<HTTPResult> {
        // The reply is not passed through a decrypt step here; without a key, encrypt returns the
        // text unchanged.
        val body = if (withEncryption) EncryptManager.getInstance().encrypt(json) else json
        return execute(postRequest(headerProps, body, url, isGZipEnabled))
    }

    override fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String, contentEncryptor: ZContentEncryptor?, isGZipEnabled: Boolean?): Result<HTTPResult> {
        if (contentEncryptor == null) {
            return execute(postRequest(headerProps, json, url, isGZipEnabled))
        }
        // The same encryptor encrypts the body and decrypts the reply.
        return execute(postRequest(headerProps, contentEncryptor.encrypt(json), url, isGZipEnabled)) { contentEncryptor.decrypt(it) }
    }

    /**
     * okhttp calls back on its own worker thread, not the caller's.
     */
    private fun enqueue(request: Request, callback: HTTPCallback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onResult(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use { HTTPResult(it.code, it.body?.string()) }
                } catch (e: IOException) {
                    // Reading the body can fail after a reply has arrived; returning here gives
                    // the callback exactly one result.
                    callback.onResult(Result.failure(e))
                    return
                }
                callback.onResult(Result.success(result))
            }
        })
    }

    override fun postJsonToUrl(headerProps: Map<String, String>?, json: String, url: String, callback: HTTPCallback) {
        // Queued posts are never gzipped or encrypted.
        enqueue(postRequest(headerProps, json, url, false), callback)
    }

    override fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult> {
        return execute(Request.Builder().url(urlWithParams).get().build())
    }

    override fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
        enqueue(Request.Builder().url(urlWithParams).get().build(), callback)
    }
}
