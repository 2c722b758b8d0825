/*
 * Turns an incoming push message, a JSONObject with optional "notification" and "data" objects,
 * into a system notification on one high-importance channel. When display is off or there is no
 * "notification" object, the entry method only downloads the image bytes in the background.
 * Otherwise it checks permission, picks a small icon and hands off to a coroutine that builds the
 * click intent, downloads the picture on the IO dispatcher and posts the notification on the main
 * thread. Every notification targets the "default" channel id, so setupNotificationChannel should
 * run before posting on Android 8.0 and later. All background work shares one scope.
 */
package com.ralnotec.sdk.utils.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.activities.PushTracker
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.utils.Converter
import com.ralnotec.sdk.utils.constants.XenoConstants
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NotificationViewHelper {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later messages, and the
     * IO dispatcher suits the blocking network reads done inside it.
     */
    private val notificationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the debug flag is read from the SDK config at the first log call rather than when
     * the object is created.
     */
    private val logger: XenoLogger by lazy { XenoLogger.instance(NotificationViewHelper::class, XenoSdk.instance?.config?.isDebug == true) }

    fun showNotificationAndHandleDelivery(context: Context, message: JSONObject, showNotification: Boolean) {

        // A missing "notification" object or disabled display both take this branch, which never
        // posts anything and returns at once while the download runs on.
        if (!message.has("notification") || !showNotification) {
            logger.info("Message received (no notification payload or display disabled): $message")
            notificationScope.launch {
                try {
                    val imageUrl = getImageUrlFromNotification(message)
                    if (imageUrl.isNotEmpty()) {
                        // The downloaded bytes are discarded here, and any failure is only logged
                        // by the catch below.
                        URL(imageUrl).readBytes() // Preload the image
                    } else {
                        logger.warning( "No image URL provided for preload.")
                    }
                } catch (e: Exception) {
                    logger.error("Error preloading image: ${e.localizedMessage}",e.toString())
                }
            }
            return
        }

        // Checked only on the display path; the preload branch above runs even without permission.
        if (NotificationPermissionHelper.hasNotificationPermission(context).not()) {
            logger.warning("Notification permission not granted, skipping notification display")
            return
        }

        logger.info("Notification will be displayed: $message")
        // A configured icon resource wins; otherwise the app's launcher icon id from
        // applicationInfo is used.
        val smallIcon = XenoSdk.instance?.config?.notificationSmallIcon
            ?: getLauncherIcon(context)

        showNotification(context, message, smallIcon)
    }

    private const val DEFAULT_NOTIFICATION_CHANNEL_ID = "default"
    private const val DEFAULT_NOTIFICATION_CHANNEL_NAME = "High Importance Channel"

    fun setupNotificationChannel(context: Context) {
        // Channels exist only from API 26; on older versions nothing is created and notifications
        // post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                DEFAULT_NOTIFICATION_CHANNEL_ID,
                DEFAULT_NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    private fun showNotification(context: Context, remoteMessage: JSONObject, resId: Int) {
        notificationScope.launch {
            try {
                val notificationIntent = Intent(context, PushTracker::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    action = XenoConstants.PUSH_TRACKER_ACTION
                    // The title is copied into the caller's "data" object, mutating it, so the
                    // tracker activity receives it as the "notificationTitle" extra. getString
                    // throws when "title" is missing, and the catch at the end then skips the
                    // notification.
                    if (remoteMessage.has("data")) {
                        val dataObject = remoteMessage.getJSONObject("data")
                        dataObject.put(
                            "notificationTitle",
                            remoteMessage.getJSONObject("notification").getString("title")
                        )
                        putExtras(Converter.jsonToBundle(dataObject))
                    }
                }

                // The current time serves as the request code, so notifications posted at
                // different moments get distinct PendingIntents, and FLAG_UPDATE_CURRENT does not
                // replace an earlier one's extras.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toInt(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val notification = remoteMessage.getJSONObject("notification")
                val title = notification.getString("title")
                val body = notification.getString("body")
                val imageUrl = getImageUrlFromNotification(remoteMessage)
                // The blocking download stays on the IO thread before the switch to Main; a null
                // bitmap simply leaves out the big-picture style.
                val bitmap = getBitmapFromUrl(imageUrl)
                withContext(Dispatchers.Main) {
                    val builder = NotificationCompat.Builder(context, DEFAULT_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(resId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)

                    bitmap?.let {
                        builder.setStyle(
                            NotificationCompat.BigPictureStyle()
                                .bigPicture(it)
                        )
                    }

                    // The modulo keeps the value within Int range before toInt, for example
                    // 2,147,483,650 becomes 3, and a fresh id means earlier notifications are not
                    // replaced.
                    val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(notificationId, builder.build())
                }
            } catch (e: Exception) {
                logger.error( "Error showing notification ", e.toString())
            }
        }
    }

    private fun getLauncherIcon(context: Context): Int {
        return context.applicationInfo.icon
    }

    /**
     * Each of the connect and read steps may wait up to 5 seconds. A bad URL, a timeout or any
     * other exception gives null, and decodeStream also gives null for data it cannot decode.
     */
    private fun getBitmapFromUrl(imageUrl: String?): Bitmap? {
        return if (!imageUrl.isNullOrEmpty()) {
            try {
                val myUrl = URL(imageUrl)
                val connection = myUrl.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.doInput = true
                connection.connect()
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                logger.error("Failed to download image: ${e.message}", e.toString())
                null
            }
        } else {
            logger.warning( "Image URL is null or empty")
            null
        }
    }

    private fun getImageUrlFromNotification(remoteMessage: JSONObject): String {
        val notificationObject = remoteMessage.optJSONObject("notification")
        val dataObject = remoteMessage.optJSONObject("data")

        // The order is notification.android.imageUrl, then notification.image, then
        // data.xenoImage. optString returns "" rather than null for a missing key, so an empty
        // value is taken as missing and the chain goes on to the next key.
        val imageUrl = notificationObject?.optJSONObject("android")?.optString("imageUrl")?.takeUnless { it.isEmpty() }
            ?: notificationObject?.optString("image")?.takeUnless { it.isEmpty() }
            ?: dataObject?.optString("xenoImage", "")

        if (imageUrl.isNullOrEmpty()) {
            logger.warning(
                "Image URL is null or empty in notification object, accessing from data object")
            // Last fallback: data.image, or "" when there is no "data" object, which callers treat
            // as no image.
            return remoteMessage.optJSONObject("data")?.optString("image") ?: ""
        }
        return imageUrl
    }

}
