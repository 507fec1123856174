/*
 * Runs one of three jobs chosen by kind, with owner, payload and extra cast to the types that job
 * needs. Kind 0 builds the default EmojiCompat config from the loader's context and gives the
 * config's font metadata loader the supplied executor. It then starts loading through a
 * FontLoadCallback that wraps the caller's callback. Kind 1 passes the first three items and the
 * label to the forwarder's onResult; any other kind passes holder.c and the label.
 */
package app.emoji.support

import android.content.Context

import app.keyboard2.ResultForwarder

import collections.CollectionHelpers

import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig

import java.util.ArrayList
import java.util.concurrent.ThreadPoolExecutor

import kotlin.jvm.internal.m0_2

import androidx.emoji2.text.EmojiCompat

import androidx.emoji2.text.EmojiCompatInitializer

class EmojiLoadTask(
    val owner: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // These casts sit outside the try, so a type mismatch escapes run instead of
                // reaching onFailed.
                val loader = owner as EmojiCompatInitializer.BackgroundDefaultLoader
                val loaderCallback = payload as EmojiCompat.MetadataRepoLoaderCallback
                val executor = extra as ThreadPoolExecutor

                try {
                    val config =
                        DefaultEmojiCompatConfig.create(loader.context as Context)
                            ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.metadataLoader as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    (config.metadataLoader as EmojiCompat.MetadataRepoLoader).load(FontLoadCallback(loaderCallback, executor))
                } catch (throwable: Throwable) {
                    // Any failure inside the try, the missing provider included, is reported to
                    // the callback, and the executor is then shut down.
                    loaderCallback.onFailed(throwable)
                    executor.shutdown()
                }
            }

            1 -> {
                val forwarder = owner as ResultForwarder
                val items = payload as ArrayList<String>
                val label = extra as String
                forwarder.onResult.invoke(CollectionHelpers.take(items, 3), label)
            }

            else -> {
                val forwarder = owner as ResultForwarder
                val holder = payload as m0_2
                val label = extra as String
                forwarder.onResult.invoke(holder.c, label)
            }
        }
    }
}
