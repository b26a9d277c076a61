// Stand-in for the wallet-connect SDK (not the maker's code): service results and callbacks.
package com.particle.base.data

data class ErrorInfo(val message: String, val code: Int)

data class SignOutput(val signature: String)

interface WebServiceCallback<T> {
    fun success(result: T)
    fun failure(errMsg: ErrorInfo)
}
