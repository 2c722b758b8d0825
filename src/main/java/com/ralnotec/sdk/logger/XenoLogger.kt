/*
 * Tagged wrapper around android.util.Log whose instances come only from instance(), because the
 * constructor is private.
 */
package com.ralnotec.sdk.logger

import android.util.Log
import kotlin.reflect.KClass

class XenoLogger private constructor() {
    private var tag: String = "XenoLogger"
    private var isDebug: Boolean = true

    companion object {
        fun <T : Any> instance(tag: KClass<T>, isDebug: Boolean = true): XenoLogger {
            val logger = XenoLogger()
            // For a class with simple name Foo the tag becomes A:XenoSdk:Foo. An anonymous class
            // has no simple name, which gives A:XenoSdk:null.
            logger.tag = "A:XenoSdk:${tag.simpleName}"
            logger.isDebug = isDebug
            return logger
        }
    }

    /**
     * When isDebug is false this and the other log methods do nothing; otherwise the parts are
     * joined with single spaces, so ("a", "b") logs "a b".
     */
    fun info(vararg message: String) {
        if (!isDebug) return
        Log.i(tag, message.joinToString(" "))
    }

    fun error(vararg message: String) {
        if (!isDebug) return
        Log.e(tag, message.joinToString(" "))
    }

    fun warning(vararg message: String) {
        if (!isDebug) return
        Log.w(tag, message.joinToString(" "))
    }
}
