/*
 * Adapts the React Native Promise interface to two callbacks, so Kotlin code can call bridge
 * methods that take a Promise and receive the outcome directly. Every reject overload funnels into
 * onReject with code, message and throwable, passing null for whatever that overload lacks.
 */
package com.fenrivia.chinawisdom.jsi

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

open class BasePromise(
    private val onResolve: (Any?) -> Unit,
    private val onReject: (String?, String?, Throwable?) -> Unit
) : Promise {
    override fun resolve(value: Any?) = onResolve(value)
    override fun reject(code: String, message: String?) = onReject(code, message, null)
    override fun reject(code: String, throwable: Throwable?) = onReject(code, null, throwable)
    override fun reject(code: String, message: String?, throwable: Throwable?) = onReject(code, message, throwable)
    override fun reject(throwable: Throwable) = onReject(null, null, throwable)
    /**
     * userInfo maps are dropped by every overload that takes one.
     */
    override fun reject(throwable: Throwable, userInfo: WritableMap) = onReject(null, null, throwable)
    override fun reject(code: String, userInfo: WritableMap) = onReject(code, null, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = onReject(code, null, throwable)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = onReject(code, message, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = onReject(code, message, throwable)
    /**
     * Message-only rejections arrive with a null code.
     */
    override fun reject(message: String) = onReject(null, message, null)
}
