/*
 * Shows a modal, non-cancelable popup built in code from a PopupConfig: an image, a title, a body
 * and two stacked buttons inside a white rounded card. The Dialog is created along with the
 * object, but its view tree is built only when show() runs on the UI thread, and building it also
 * starts a background download of the image. Each button runs its optional config callback and
 * then dismisses the shared dialog. Sizes are given in dp and converted to pixels through the
 * activity's display metrics.
 */
package com.ralnotec.sdk.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ralnotec.sdk.model.PopupConfig

import java.net.URL

class EducationNotificationDialog(
    private val activity: Activity,
    private val config: PopupConfig
) {
    /**
     * Created once per instance and shared by show() and both click handlers. setCancelable(false)
     * means back presses and outside taps don't close it, so only the two buttons can. The
     * transparent window background lets the card's rounded corners show.
     */
    private val dialog = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Children are added top to bottom in this order, so the image's download begins as soon as
     * this tree is built.
     */
    private fun buildDialogView(): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 12.dp, 20.dp, 12.dp)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = 12.dp.toFloat()
                setColor(Color.WHITE)
            }
            addView(createImageView())
            addView(createTitleView())
            addView(createBodyView())
            addView(createButtons())
        }
    }

    private fun createImageView(): View {
        val imageView = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(190.dp, 190.dp).apply {
                gravity = Gravity.CENTER
                bottomMargin = 16.dp
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // With no imageUrl the view stays empty but still takes its 190dp square. The download
        // runs off the main thread, and the result is posted to the decor view so setImageBitmap
        // runs on the UI thread. Any failure is only logged and leaves the image blank.
        config.imageUrl?.let { url ->
            Thread {
                try {
                    val bitmap = URL(url).openStream().use { inputStream -> BitmapFactory.decodeStream(inputStream) }
                    dialog.window?.decorView?.post {
                        imageView.setImageBitmap(bitmap)
                    }
                } catch (e: Exception) {
                    Log.e("EducationDialog", "Image load failed", e)
                }
            }.start()
        }
        return imageView
    }

    private fun createTitleView(): View {
        return TextView(activity).apply {
            text = config.title
            textSize = 22f
            setTextColor(Color.BLACK)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 8.dp }
        }
    }

    private fun createBodyView(): View {
        return TextView(activity).apply {
            text = config.body
            textSize = 16f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 24.dp }
        }
    }

    private fun createButtons(): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(createPrimaryButton())
            addView(createSecondaryButton(config.secondaryButtonText))
        }
    }

    private fun createPrimaryButton(): Button {
        return Button(activity).apply {
            text = config.primaryButtonText
            textSize = 16f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                // The configured radius is in dp, so a value of 8 becomes 21 px at a density of
                // 2.625.
                cornerRadius = config.primaryButtonRadius.dp.toFloat()
                setColor(config.decoration.primaryColor)
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                45.dp
            ).also {
                it.bottomMargin = 16.dp
            }
            // The callback runs before the dialog is dismissed. When no callback is set, the click
            // still closes the dialog and only prints a note.
            setOnClickListener {
                config.onPrimaryClick?.invoke()
                dialog.dismiss()
                if (config.onPrimaryClick == null) {
                    print("popup-click: onPrimaryClick callback missing")
                }
            }
        }
    }

    private fun createSecondaryButton(text: String): Button {
        return Button(activity).apply {
            this.text = text
            textSize = 16f
            // Unlike the primary button, this label keeps its own casing.
            isAllCaps = false
            setBackgroundColor(Color.TRANSPARENT)
            setTextColor(Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            background = null
            setOnClickListener {
                config.onSecondaryClick?.invoke()
                dialog.dismiss()
                if (config.onSecondaryClick == null) {
                    print("popup-click: onSecondaryClick callback missing")
                }
            }
        }
    }

    // Converts a dp value to pixels using the activity's display metrics.
    private val Int.dp: Int
        get() = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            activity.resources.displayMetrics
        ).toInt()

    fun show() {
        // Posting to the UI thread lets callers invoke this from any thread. The
        // finishing/destroyed check avoids attaching a window to an activity that is going away.
        // Each call builds a fresh view tree, so calling it again restarts the image download.
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                dialog.setContentView(buildDialogView())
                // Width is fixed at 320dp whatever the screen size, and height follows the
                // content.
                dialog.window?.setLayout(
                    320.dp,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                dialog.show()
            } else {
                Log.w("EducationDialog", "Activity is not in a valid state to show dialog")
            }
        }
    }

}
