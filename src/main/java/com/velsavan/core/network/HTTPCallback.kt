package com.velsavan.core.network

import kotlin.coroutines.Continuation

/**
 * Receives the outcome of an asynchronous request: the reply, or the failure that stopped it.
 */
fun interface HTTPCallback {
    fun onResult(result: Result<HTTPResult>)
}

/**
 * Resumes the coroutine with the reply, or with the request's exception.
 */
fun Continuation<HTTPResult>.asCallback(): HTTPCallback = HTTPCallback { resumeWith(it) }
