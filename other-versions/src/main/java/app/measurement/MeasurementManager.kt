package app.measurement

import android.net.Uri
import android.view.InputEvent
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import attribution.MeasurementDataStore
import bridge.CoroutineBridge
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Each register call hands its call on measurementManager to a new coroutine on Dispatchers.Default and
 * returns at once with a future that CoroutineBridge builds from that coroutine.
 */
class MeasurementManager(
    @JvmField val measurementManager: MeasurementDataStore,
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
            CoroutineScope(Dispatchers.Default).async { measurementManager.collectAll() }
        )
    }

    /**
     * The event may be null; it is passed to measurementManager unchanged.
     */
    fun registerSource(
        attributionSource: Uri,
        event: InputEvent?,
    ): ListenableFuture<*> {
        return CoroutineBridge.toFuture(
            CoroutineScope(Dispatchers.Default).async { measurementManager.registerSource(attributionSource, event) }
        )
    }

    fun registerTrigger(trigger: Uri): ListenableFuture<*> {
        return CoroutineBridge.toFuture(
            CoroutineScope(Dispatchers.Default).async { measurementManager.registerTrigger(trigger) }
        )
    }

    // Always fails with a NullPointerException.
    fun registerWebSource(request: WebSourceRegistrationRequest): ListenableFuture<*> {
        throw NullPointerException()
    }

    // Always fails with a NullPointerException.
    fun registerWebTrigger(request: WebTriggerRegistrationRequest): ListenableFuture<*> {
        throw NullPointerException()
    }
}
