/*
 * Keeps an in-memory record of which activity classes are currently registered, keyed by their
 * fully qualified class name. Callers push an activity to add it, pop it to remove it, and query
 * the record to check membership, emptiness or which entry came first. A configuration change such
 * as a rotation does not remove an entry, so a recreated activity keeps its place.
 */
package com.ralnotec.sdk.utils.helper

import android.app.Activity
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.logger.XenoLogger

internal object RoutingHelper {

    private val logger by lazy {
        XenoLogger.instance(RoutingHelper::class, XenoSdk.instance?.config?.isDebug == true)
    }
    /**
     * The set keeps insertion order and holds one entry per class name, so two live instances of
     * the same activity class share a single entry, and popping either one removes it.
     */
    private val routingStack: MutableSet<String> = mutableSetOf()


    fun push(route: Activity) {
        logger.warning("push: ${route.completeName}")
        routingStack.add(route.completeName)
    }

    fun pop(route: Activity) {
        // A configuration change destroys and recreates the activity, so removing it here would
        // drop a screen that is about to come back.
        if (!route.isChangingConfigurations) {
            // Proceed with removing the route from the stack
            val isPopped = routingStack.remove(route.completeName)
            logger.info("popped: ($isPopped) >> ${route.completeName}")
        } else {
            logger.info("pop: Skipping pop for ${route.completeName} as it is changing configurations.")
        }
    }

    fun isInStack(route: Activity): Boolean {
        logger.info("contains: ${route.completeName}")
        return routingStack.contains(route.completeName)
    }

    fun isInStack(activityName: String): Boolean {
        logger.info("contains: [$activityName]")
        logger.info("Routing stack: $routingStack")
        return routingStack.contains(activityName)
    }

    fun isFirst(route: Activity): Boolean {
        logger.info("isFirst: ${route.completeName}")
        // This is true only for the earliest pushed name still present; on an empty stack, null
        // never equals a name, so the result is false.
        return routingStack.firstOrNull() == route.completeName
    }

    fun isEmpty(): Boolean {
        logger.info("isEmpty: ${routingStack.isEmpty()}")
        return routingStack.isEmpty()
    }
}

/**
 * Uses the runtime class name, such as "com.example.MainActivity", which is the same form the
 * launcher lookup returns.
 */
internal val Activity.completeName: String
    get() = this.javaClass.name
