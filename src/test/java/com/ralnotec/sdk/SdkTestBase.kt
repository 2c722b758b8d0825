/*
 * Shared Robolectric base for the SDK tests. Before each test a new StubBackend is created and its
 * URL is handed to the SDK through a system property. After each test the SDK is torn down and its
 * singletons are cleared by reflection so the next test starts clean. forgetSdk also lets a test
 * simulate a process restart, keeping or dropping preferences. waitUntil and settle pump the main
 * looper while background work runs on real threads, and rows reads the Room database off the main
 * thread.
 */
package com.ralnotec.sdk

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.ralnotec.sdk.inapp.ActivityTracker
import com.ralnotec.sdk.inapp.MergeQuarantine
import com.ralnotec.sdk.interfaces.CompletionCallback
import com.ralnotec.sdk.interfaces.XenoPlugin
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.network.RetrofitInstance
import com.ralnotec.sdk.storage.preference.CacheManager
import com.ralnotec.sdk.storage.preference.PreferenceHelper
import com.ralnotec.sdk.storage.room.XenoDatabase
import com.ralnotec.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A host app's plain activity. */
class HostActivity : Activity()

@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var stub: StubBackend

    @Before
    fun startStub() {
        // StubBackend knows only these two merchant keys; any other key, such as "unknown-key" in
        // UserTest, is unknown to it.
        stub = StubBackend(KEY_A, KEY_B)
        // Must be set before start() so the engine built there sends its requests to this
        // StubBackend.
        System.setProperty("com.ralnotec.sdk.baseUrl", stub.baseUrl)
    }

    @After
    fun stopSdk() {
        // Teardown runs on the live instance before forgetSdk nulls it, and the stub is closed
        // only at the end.
        XenoSdk.instance?.teardown()
        forgetSdk(keepPreferences = false)
        CacheManager.clear()
        // Reset so the next test builds a client for its own StubBackend, whose base URL differs.
        RetrofitInstance.reset()
        stub.close()
    }

    /** What a process restart forgets: the engine and the SDK's singletons. */
    protected fun forgetSdk(keepPreferences: Boolean) {
        // XenoSdk.instance is cleared through reflection on its static field, which needs
        // isAccessible.
        clearStatic(XenoSdk::class.java, "instance")
        // The open database is closed before its singleton field is nulled, so the next
        // getInstance opens a fresh one.
        XenoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
            .let { (it.get(null) as XenoDatabase?)?.close(); it.set(null, null) }
        // With keepPreferences = true the PreferenceHelper singleton survives, so stored values
        // such as the device token and identifier outlive the simulated restart.
        if (!keepPreferences) clearStatic(PreferenceHelper::class.java, "INSTANCE")
        CacheManager.uniqueDeviceId = ""
        ActivityTracker.currentActivity = null
        MergeQuarantine.isQuarantined = false
    }

    private fun clearStatic(owner: Class<*>, name: String) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)

    /**
     * With no arguments this starts merchant A; StartTest shows that a second call returns the
     * running instance.
     */
    protected fun start(apiKey: String = "dev@$KEY_A", config: XenoConfig = XenoConfig(apiKey)): XenoPlugin =
        XenoSdk.initialize(app, config)

    /** Runs the main looper until [cond] holds. */
    protected fun waitUntil(seconds: Long = 20, cond: () -> Boolean) {
        // Deadline defaults to 20 seconds. Each round checks the condition, idles the main looper,
        // fails past the deadline, then sleeps 20 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("condition not met in ${seconds}s")
            Thread.sleep(20)
        }
        // A last idle runs main-thread work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets work already under way finish, then checks that nothing more arrived. */
    protected fun settle(ms: Long = 600) {
        // Unlike waitUntil this always runs the full time (600 ms by default), so later assertions
        // can catch late or duplicate work.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    protected class Result : CompletionCallback {
        /**
         * Volatile because onDone may run on a background thread while the test thread polls the
         * field.
         */
        @Volatile var done: Pair<Boolean, String>? = null
        override fun onDone(success: Boolean, message: String) { done = success to message }
    }

    protected fun XenoPlugin.setUserAndWait(phone: String?, email: String?): Pair<Boolean, String> {
        val result = Result()
        // Passes a null first argument and the name "Test User", then blocks until the callback
        // returns its (success, message) pair.
        setUser(null, phone, email, "Test User", callback = result)
        waitUntil { result.done != null }
        return result.done!!
    }

    /** Every row of [sql] over the events table, read off the main thread. */
    protected fun <T> rows(sql: String, read: (Cursor) -> T): List<T> = runBlocking(Dispatchers.IO) {
        XenoDatabase.getInstance(app).openHelper.readableDatabase.query(sql).use { c ->
            generateSequence { if (c.moveToNext()) read(c) else null }.toList()
        }
    }

    /** (name, cmmId) of every stored event row, oldest first. */
    protected fun storedEvents(): List<Pair<String, Long>> =
        rows("SELECT name, cmmId FROM events ORDER BY id") { it.getString(0) to it.getLong(1) }

    protected fun registerLauncher(activity: Class<out Activity>) {
        val component = ComponentName(app, activity)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /**
     * Depth-first search that returns the first WebView found, or null for a null view or a tree
     * without one.
     */
    protected fun findWebView(view: View?): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    companion object {
        const val KEY_A = "key-merchant-a"
        const val KEY_B = "key-merchant-b"
    }
}
