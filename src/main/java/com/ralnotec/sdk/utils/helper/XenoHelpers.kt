/*
 * Answers questions about the app's own launcher activity and process state through the Android
 * package and activity managers. The launcher activity's class name comes from resolving a
 * MAIN/LAUNCHER intent limited to this package. That name is then compared either with a given
 * activity's class or with the base and top activities of the app's tasks. A separate check scans
 * running processes to decide whether the app is in the foreground.
 */
package com.ralnotec.sdk.utils.helper

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.logger.XenoLogger

internal object XenoHelpers {

    private val logger by lazy {
        XenoLogger.instance(XenoHelpers::class, XenoSdk.instance?.config?.isDebug == true)
    }

    /**
     * Only the base and top activity of each task are compared, so a launcher activity sitting in
     * the middle of a stack is not found. If no launcher activity resolves, the name is null,
     * matches no class name, and the result is false.
     */
    fun isMainActivityInBackStack(activity: Activity): Boolean {
        val launcherActivityName = getLauncherActivityName(activity)
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.appTasks
        for (task in tasks) {
            val taskInfo = task.taskInfo
            val bottomActivity = taskInfo.baseActivity
            val topActivity = taskInfo.topActivity
            if (bottomActivity?.className == launcherActivityName || topActivity?.className == launcherActivityName) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false when the service is unavailable or the process list is null.
     */
    fun isAppForeground(activity: Activity): Boolean {
        val activityManager =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false

        return activityManager.runningAppProcesses?.let { processes ->
            val packageName = activity.packageName
            processes.any { process ->
                logger.info("Process: ${process.processName}, Importance: ${process.importance}")
                // The process name must equal the package name exactly, so a secondary process
                // such as "pkg:remote" in the foreground does not count.
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName == packageName
            }.also {
                if (it) {
                    logger.info("---app-is-foreground---")
                }
            }
        } ?: false
    }

    /**
     * With flags 0 and this package set, the first resolved entry is taken; when the app declares
     * no launcher activity the result is null.
     */
    fun getLauncherActivityName(context: Context): String? {
        val packageManager: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(context.packageName)
        }

        val resolveInfo: ResolveInfo? = packageManager.queryIntentActivities(intent, 0).firstOrNull()
        return resolveInfo?.activityInfo?.name
    }

    /**
     * Checks if the given activity is the launcher activity.
     *
     * @param activity The activity to check.
     * @return true if the activity is the launcher activity, false otherwise.
     */
    fun isLauncherActivity(activity: Activity): Boolean {
        val launcherActivityName = getLauncherActivityName(activity)
        val currentActivityName = activity.javaClass.name
        logger.info(
            "\n Launcher : [ $launcherActivityName ]",
            "\n Current Activity : [ $currentActivityName ]"
        )
        // Returns false when no launcher activity resolves, because a class name never equals
        // null.
        return launcherActivityName == currentActivityName
    }
}
