package app.measurement

import android.net.Uri
import android.view.InputEvent
import attribution.DeletionRequest
import attribution.MeasurementDataStore
import attribution.WebSourceRequest
import attribution.WebTriggerRequest
import bridge.CoroutineBridge
import concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Each register call hands its data store work to a new coroutine on Dispatchers.Default and
 * returns at once with a future that CoroutineBridge builds from that coroutine.
 */
class MeasurementManager(
    @JvmField val dataStore: MeasurementDataStore,
) {
    // Always fails with a NullPointerException.
    fun deleteData(deletionRequest: DeletionRequest): ListenableFuture<*> {
        throw NullPointerException()
    }

    /**
     * async starts the work immediately, so collection begins before the caller reads the future.
     */
    fun collectAll(): ListenableFuture<*> {
        return CoroutineBridge.toFuture(
            CoroutineScope(Dispatchers.Default).async { dataStore.collectAll() }
        )
    }

    /**
     * The event may be null; it is passed to the data store unchanged.
     */
    fun registerSource(
        attributionSource: Uri,
        event: InputEvent?,
    ): ListenableFuture<*> {
        return CoroutineBridge.toFuture(
            CoroutineScope(Dispatchers.Default).async { dataStore.registerSource(attributionSource, event) }
        )
    }

    fun registerTrigger(trigger: Uri): ListenableFuture<*> {
        return CoroutineBridge.toFuture(
            CoroutineScope(Dispatchers.Default).async { dataStore.registerTrigger(trigger) }
        )
    }

    // Always fails with a NullPointerException.
    fun registerWebSource(request: WebSourceRequest): ListenableFuture<*> {
        throw NullPointerException()
    }

    // Always fails with a NullPointerException.
    fun registerWebTrigger(request: WebTriggerRequest): ListenableFuture<*> {
        throw NullPointerException()
    }
}
