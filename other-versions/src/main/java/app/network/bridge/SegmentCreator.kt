package app.network.bridge

/**
 * Builds a segment from the id p1, which may be any Number, and the previous segment p2, passing 0
 * as the last argument.
 */
object SegmentCreator : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): PermitSegment {
        val segmentSize = SemaphoreSettings.segmentSize
        return PermitSegment((p1 as Number).toLong(), p2 as PermitSegment?, 0)
    }
}
