package com.velsavan.core.network

import com.velsavan.core.security.ZContentEncryptor

/**
 * The transport ZenHTTP sends through. A reply with any status code is a success; only a request
 * that gets no reply fails.
 */
interface HTTPCall {
    fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String): Result<HTTPResult>

    fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String, withEncryption: Boolean, isGZipEnabled: Boolean?): Result<HTTPResult>

    fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String, contentEncryptor: ZContentEncryptor?, isGZipEnabled: Boolean?): Result<HTTPResult>

    fun postJsonToUrl(headerProps: Map<String, String>?, json: String, url: String, callback: HTTPCallback)

    fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult>

    fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback)
}
