/*
 * Serves as one object behind several callback interfaces, with the constructor's kind choosing
 * what each callback does. Each method switches on kind. Kinds that a method does not list fall
 * into its else branch, so a kind meant for one interface still gives a defined result from every
 * other interface. The component factory hands out executors, transport and installation
 * components, or builds a user-agent publisher over a lazily created shared holder. Both inset
 * handlers replace only the view's bottom padding. The failure listener forwards to Crashlytics
 * for every kind, and onError and handle do nothing.
 */
package app.keyboard

import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.datatransport.Transformer
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.concurrent.UiExecutor
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.platforminfo.DefaultUserAgentPublisher
import com.google.firebase.platforminfo.LibraryVersion
import com.google.firebase.sessions.SessionEvent
import com.google.firebase.sessions.SessionEvents
import app.core2.DelegatingHolder
import io.github.jan.supabase.postgrest.PropertyConversionMethod
import tasks.ValueFunction
import java.util.concurrent.ScheduledExecutorService
import kotlin.reflect.KProperty1

/**
 * Shared implementation of several callbacks; [kind] selects the behaviour.
 */
class MultiFunctionAdapter(
    val kind: Int,
) : OnProgressListener,
    Deferred.DeferredHandler<Any?>,
    ComponentFactory<Any>,
    Transformer<Any?, Any?>,
    ValueFunction,
    OnApplyWindowInsetsListener,
    PropertyConversionMethod,
    OnFailureListener {

    /**
     * The holder argument is ignored, and kind 28 is listed by none of the methods, so every
     * method takes its else branch.
     */
    constructor(holder: DelegatingHolder) : this(28)

    /**
     * Kind 7 expects a CrashlyticsReport; every other kind expects a SessionEvent and
     * returns its encoded form as UTF-8 bytes.
     */
    override fun apply(value: Any?): Any? =
        when (kind) {
            7 -> {
                DataTransportCrashlyticsReportSender.a(value as CrashlyticsReport)
            }
            else -> {
                val event = value as SessionEvent
                // The encoded event is turned into bytes with UTF-8.
                val proto = SessionEvents.SESSION_EVENT_ENCODER.encode(event)
                Log.d(
                    "EventGDTLogger",
                    "Session Event Type: SESSION_START"
                )
                proto.toByteArray(Charsets.UTF_8)
            }
        }

    /**
     * Only kinds 18 and 19 are listed here; every other kind goes to c.
     */
    override fun invoke(property: KProperty1<*, *>): String {
        return when (kind) {
            18 -> PropertyConversionMethod.Companion.b(property)
            19 -> PropertyConversionMethod.Companion.a(property)
            else -> PropertyConversionMethod.Companion.c(property)
        }
    }

    /**
     * This runs the same way for every kind.
     */
    override fun onFailure(e: Exception) {
        FirebaseCrashlytics.a(e)
    }

    override fun onError(e: Exception) {}

    override fun handle(provider: Provider<Any?>) {}

    /**
     * For kinds 2 to 4 the cast throws if the registry value is not a ScheduledExecutorService.
     * Unlisted kinds build a DefaultUserAgentPublisher over every LibraryVersion in container.
     */
    override fun create(container: ComponentContainer): Any =
        when (kind) {
            2 -> ExecutorsRegistrar.a_3.get() as ScheduledExecutorService
            3 -> ExecutorsRegistrar.c.get() as ScheduledExecutorService
            4 -> ExecutorsRegistrar.b.get() as ScheduledExecutorService
            5 -> UiExecutor.INSTANCE
            8 -> TransportRegistrar.c(container)
            9 -> TransportRegistrar.b(container)
            10 -> TransportRegistrar.a(container)
            22 -> FirebaseInstallationsRegistrar.a(container)
            else -> with(
                container.setOf(
                    Qualified.unqualified(
                        LibraryVersion::class.java
                    ),
                ),
            ) {
                // Lazily create the shared holder
                var holder = DelegatingHolder.instance
                // The holder is first read without the lock so that calls after creation skip
                // synchronizing. It is read again inside the lock so that two threads arriving
                // together do not both create one, and only the first DelegatingHolder(0) is
                // stored.
                if (holder == null) {
                    synchronized(DelegatingHolder::class.java) {
                        holder = DelegatingHolder.instance
                        if (holder == null) {
                            holder = DelegatingHolder(0)
                            DelegatingHolder.instance = holder
                        }
                    }
                }
                // Inside with, this is the set of every LibraryVersion that the container
                // provides.
                DefaultUserAgentPublisher(this, holder)
            }
        }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            11 -> {
                // Kind 11 uses the system bars inset, which includes the navigation bar. The new
                // bottom padding replaces the old value rather than adding to it, so a 48px inset
                // gives paddingBottom 48 whatever it was before.
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());  // Get all the bars (status, navigation, etc)
                view.setPadding(
                    /* left = */ view.paddingLeft,
                    /* top = */ view.paddingTop,
                    /* right = */ view.paddingRight,
                    /* bottom = */ systemBars.bottom
                )

                // The insets are returned unconsumed, so child views still receive them.
                return insets
            }
            else -> {
                // Other kinds pad for the navigation bar alone and leave left, top and right
                // padding unchanged.
                val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                Log.d(
                    "ToneGenieService",
                    "WindowInsets bottom navigation bar height: ${bottomInset}px"
                )
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset)
                return insets
            }
        }
    }
}
