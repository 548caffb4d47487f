package com.velsavan.core.network

/**
 * An HTTP reply: its status code and body text.
 */
data class HTTPResult(val respCode: Int, val body: String?)
