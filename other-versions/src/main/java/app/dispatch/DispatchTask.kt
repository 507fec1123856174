/*
 * Runs one of several small jobs on whatever thread executes it, chosen by kind, with target and
 * argument cast to the types that job needs. The jobs include storing a provider into an s_2 or
 * q_2 under a lock, drawing an emoji into an EmojiView's bitmap, running a runnable with a set
 * thread priority and policy, sending a Callable's result onward, forwarding data to metadata,
 * typeface and callback holders, showing smart paste and reply buttons, and finishing a scheduled
 * job. A kind paired with objects of other types fails with a ClassCastException when run.
 */
package app.dispatch

import android.app.job.JobParameters
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import android.text.Layout
import android.text.Spanned
import android.text.StaticLayout
import android.view.View
import android.widget.Button

import androidx.emoji2.emojipicker.EmojiPickerView

import app.core.BundledEmojiListLoader
import app.core.EmojiView

import app.dispatch.q_2
import app.dispatch.s_2

import com.lantator.typepilot.R
import com.lantator.typepilot.TypePilotService
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.crashlytics.internal.metadata.UserMetadata

import app.keyboard2.KeyboardKeyClickListener
import app.keyboard2.MultiClickListener
import app.keyboard2.ResultCallbackHolder

import g.h0_2

import java.util.concurrent.Callable

/**
 * Runnable that performs one of several small tasks; [kind] selects the task and
 * [target] and [argument] carry the objects it works on.
 */
class DispatchTask(val target: Any?, val kind: Int, val argument: Any?) : Runnable {
    override fun run() {
        // Kinds 0 to 10 are matched explicitly; any other value runs the final v8.k_2 branch.
        when (kind) {
            0 -> {
                (target as s_2<Any?>).run {
                    val provider = argument as l6.c_2<Any?>
                    // b must still equal s_2.d here, or this throws; a successful call sets b to
                    // the provider, so any repeat call throws.
                    if (b !== s_2.d) {
                        throw IllegalStateException("provide() can be called only once.")
                    }
                    // Under the lock, a is read and set to null and b is replaced by the provider
                    // in one step; the value read from a then has c called with the provider
                    // outside the lock.
                    val handler = synchronized(this) {
                        val pending = a
                        a = null
                        b = provider
                        pending
                    }
                    handler.c(provider)
                }
            }
            1 -> {
                (target as q_2<Any?>).run {
                    val provider = argument as l6.c_2<Any?>
                    synchronized(this) {
                        // While b is null the provider itself is queued in a; once b is set,
                        // provider.get() is added to b instead, both under the same lock.
                        if (b == null) {
                            a.add(provider)
                        } else {
                            b!!.add(provider.get())
                        }
                    }
                }
            }
            2 -> {
                (target as CharSequence?).run {
                    val emojiView = argument as EmojiView
                    val bitmap = emojiView.bitmap
                    // A null target only clears the bitmap and skips invalidate.
                    if (this != null) {
                        // Drawing happens only if the view still shows this same emoji, so a task
                        // whose view has since been given another emoji leaves the bitmap alone
                        // but still invalidates.
                        if (this == emojiView.emoji) {
                            var processedEmoji: CharSequence = this
                            // When EmojiPickerView.v is set, the text goes through e1.k_2.a().f
                            // over its full range; a null result falls back to the original text.
                            if (EmojiPickerView.v) {
                                processedEmoji = e1.k_2.a().f(this, 0, length) ?: this
                            }
                            // Because && short-circuits, the lookup is read only when the view's
                            // flag is true; in that case a null lookup throws, so
                            // BundledEmojiListLoader.load must have completed first.
                            val willDrawVariantIndicator =
                                emojiView.willDrawVariantIndicator && (BundledEmojiListLoader.variantsLookup
                                    ?: throw IllegalStateException("BundledEmojiListLoader.load is not called or complete"))
                                    .containsKey(this)
                            val textPaint = emojiView.textPaint
                            // The bitmap is cleared to transparent first, so pixels from an
                            // earlier emoji do not remain under the new one.
                            bitmap.eraseColor(Color.TRANSPARENT)
                            val canvas = Canvas(bitmap)
                            // Spanned text is laid out with a centred StaticLayout as wide as the
                            // canvas, so its spans are drawn; plain text is drawn directly.
                            if (processedEmoji is Spanned) {
                                val staticLayout =
                                    StaticLayout.Builder.obtain(processedEmoji, 0, processedEmoji.length, textPaint, canvas.width)
                                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                        .setLineSpacing(0.0f, 1f)
                                        .setIncludePad(false)
                                        .build()
                                staticLayout.draw(canvas)
                            } else {
                                val width = textPaint.measureText(processedEmoji, 0, processedEmoji.length)
                                // x centres the text, (canvas width - text width) / 2, so a canvas
                                // of 100 and text of 60 gives 20; the baseline at -top puts the
                                // font's top at y 0.
                                canvas.drawText(processedEmoji, 0, processedEmoji.length, (canvas.width - width) / 2,
                                    -textPaint.getFontMetrics().top, textPaint)
                            }
                            val availabilityIndicator = if (willDrawVariantIndicator) {
                                emojiView.context.getDrawable(R.drawable.variant_availability_indicator)
                                    ?.apply {
                                        val canvasWidth = canvas.width
                                        val canvasHeight = canvas.height
                                        val indicatorWidth = emojiView.context.resources.getDimensionPixelSize(R.dimen.variant_availability_indicator_width)
                                        val indicatorHeight = emojiView.context.resources.getDimensionPixelSize(R.dimen.variant_availability_indicator_height)
                                        // The indicator sits in the bottom-right corner: a 120 by
                                        // 120 canvas with a 12 by 12 indicator gives Rect(108,
                                        // 108, 120, 120).
                                        bounds = Rect(canvasWidth - indicatorWidth, canvasHeight - indicatorHeight, canvasWidth, canvasHeight)
                                    }
                            } else {
                                null
                            }
                            if (willDrawVariantIndicator) {
                                availabilityIndicator!!.draw(canvas)
                            }
                            // contentDescription is updated only when drawing happened.
                            emojiView.contentDescription = this
                        }
                        emojiView.invalidate()
                    } else {
                        bitmap.eraseColor(Color.TRANSPARENT)
                    }
                }
            }
            3 -> {
                (target as c6.a_2).run {
                    val runnable = argument as Runnable
                    // Priority c and, when d is non-null, StrictMode policy d are set on the
                    // running thread before the runnable starts.
                    Process.setThreadPriority(c)
                    if (d != null) {
                        StrictMode.setThreadPolicy(d)
                    }
                    runnable.run()
                }
            }
            4 -> {
                (target as Callable<*>).run {
                    val resultTarget = (argument as a3.j_2<*>).l as c6.i<Any?>
                    // The result or the Exception goes to resultTarget; Errors are not caught and
                    // propagate.
                    try {
                        resultTarget.j(call())
                    } catch (e: Exception) {
                        resultTarget.k(e)
                    }
                }
            }
            5 -> {
                val entries = argument as List<*>
                UserMetadata.b(target as UserMetadata, entries)
            }
            6 -> {
                (target as f0.b_2).run {
                    val typeface = argument as Typeface
                    h(typeface)
                }
            }
            7 -> {
                (target as ResultCallbackHolder).run {
                    val results = argument as List<*>
                    callback.invoke(results, null)
                }
            }
            8 -> {
                (target as TypePilotService).run {
                    val clipText = argument as String
                    val controller = layoutManager
                    // Nothing happens when the controller has no keyboard view.
                    val view: View? = controller.keyboardView
                    if (view != null) {
                        // The smart bar is marked active and the suggestions are cleared before
                        // the paste and reply buttons are shown.
                        controller.smartBarActive = true
                        controller.showSuggestions(null, emptyList())
                        val pasteButton = view.findViewById<Button>(R.id.btnSmartPaste)
                        val replyButton = view.findViewById<Button>(R.id.btnSmartReply)
                        if (pasteButton != null) {
                            pasteButton.visibility = View.VISIBLE
                            pasteButton.isEnabled = true
                            // Newlines become spaces and the result is trimmed; anything over 20
                            // characters is cut to 17 plus "...", so a 25-character clip shows its
                            // first 17 characters then "...".
                            var preview = clipText.replace("\n", " ").trim()
                            if (preview.length > 20) {
                                preview = preview.substring(0, 17) + "..."
                            }
                            pasteButton.text = "\ud83d\udccb Paste: $preview"
                            // The listener receives the full clipText, not the shortened preview.
                            pasteButton.setOnClickListener(MultiClickListener(controller, pasteButton, clipText, 0))
                        }
                        if (replyButton != null) {
                            replyButton.visibility = View.VISIBLE
                            // The reply listener gets the controller, the button, the whole
                            // keyboard view and the full clip text.
                            replyButton.setOnClickListener(KeyboardKeyClickListener(controller, replyButton, view, clipText))
                        }
                    }
                }
            }
            9 -> {
                (target as h0_2).run {
                    val runnable = argument as Runnable
                    // Because a() runs in finally, it runs even when the runnable throws.
                    try {
                        runnable.run()
                    } finally {
                        a()
                    }
                }
            }
            10 -> {
                (target as JobInfoSchedulerService).run {
                    val params = argument as JobParameters
                    // Passing false tells JobScheduler that the job does not need to be
                    // rescheduled.
                    jobFinished(params, false)
                }
            }
            else -> {
                (target as v8.k_2).run {
                    val value = argument as w8.d_2
                    B(value)
                }
            }
        }
    }
}
