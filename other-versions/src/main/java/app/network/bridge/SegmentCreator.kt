package app.network.bridge

import kotlinx.coroutines.sync.SemaphoreSegment

/**
 * Builds a segment from the id, which may be any Number, and the previous segment prev, passing 0
 * as the last argument.
 */
object SegmentCreator : (Any?, Any?) -> Any? {
    override fun invoke(id: Any?, prev: Any?): SemaphoreSegment {
        val segmentSize = SemaphoreSettings.segmentSize
        return SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)
    }
}
