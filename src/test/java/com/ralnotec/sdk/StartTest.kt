/*
 * Checks that initialize creates one shared instance and returns it on a second call, registers a
 * "default" notification channel, and stores exactly one app_launched event with cmmId 0.
 */
package com.ralnotec.sdk

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test

class StartTest : SdkTestBase() {

    @Test
    fun `start creates the engine, the default channel and an app-launched event`() {
        val plugin = start()
        assertSame(plugin, XenoSdk.instance)
        assertSame(plugin, start())
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager!!.getNotificationChannel("default"))
        waitUntil { storedEvents().isNotEmpty() }
        assertEquals(listOf("app_launched" to 0L), storedEvents())
    }
}
