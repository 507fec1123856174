/*
 * A FlowCollector that kind routes three ways: 0 shows each string as a status for 3000 ms, 1
 * stores each SessionData as the current session, and any other kind stores the first value into a
 * holder and stops the flow. The file-level suppression lets it throw the coroutines library's
 * internal AbortFlowException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.keyboard2

import app.session.SessionData
import app.session.SessionDataStores
import com.lantator.typepilot.TypePilotService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

class ResultCollector : FlowCollector<Any?> {

    val kind: Int
    val owner: Any

    constructor(owner: Any, kind: Int) {
        this.kind = kind
        this.owner = owner
    }

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val result = value as String
                (owner as TypePilotService).showStatus(3000L, true, result)
            }

            1 -> {
                val sessionData = value as SessionData
                (owner as SessionDataStores).currentSession.set(sessionData)
            }

            else -> {
                // Throwing AbortFlowException with this collector as owner ends collection after
                // one value, so the caller must catch it; later values are never stored.
                @Suppress("UNCHECKED_CAST")
                (owner as Ref.ObjectRef<Any?>).element = value
                // Stop collecting once the first value has been stored
                throw AbortFlowException(this)
            }
        }
    }
}
