/*
 * A completion handler that, for any kind and any throwable or null, cancels the event source and
 * sets canceledFlag, so holders of that flag can see the cancellation.
 */
package app.keyboard2

import okhttp3.sse.EventSource

import kotlin.jvm.internal.Ref

class EventSourceCanceller(
    val eventSource: EventSource,
    val canceledFlag: Ref.BooleanRef,
    val kind: Int
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        when (kind) {
            0 -> {
                eventSource.cancel()
                canceledFlag.element = true
            }

            else -> {
                eventSource.cancel()
                canceledFlag.element = true
            }
        }
    }
}
