package app.core2

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import accessibility.NodeProviderWrapper
import androidx.core.view.accessibility.AccessibilityViewCommand
import analytics.MeasurementListener
import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BadParcelableException
import android.os.BaseBundle
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.d0_2
import androidx.lifecycle.u_2
import androidx.profileinstaller.ProfileInstallReceiver
import authapi.ServiceHolder
import authapi.ServiceRequest
import clientapi.ApiOwner
import clientbase.ClientHandle
import clock.ClockSource
import com.google.android.gms.internal.measurement.e0_2
import com.google.android.gms.internal.measurement.f1_2
import com.google.android.gms.internal.measurement.h1_2
import com.google.android.gms.internal.measurement.i1_2
import com.google.android.material.behavior.SwipeDismissBehavior
import common.BaseServiceClient
import common.ContentInfoHelper
import crypto.EngineFactory
import crypto.EngineWrapper
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreImpl
import di.InstanceProvider
import extensions.CallbackTarget
import kotlinx.coroutines.flow.Flow
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import fragment.MenuProviderEntry
import gmsservice.ServiceBinderHelper
import gmsservice.ServiceCallback
import gmsservice.ServiceEvent
import gmsservice.ServiceEventOther
import gmsservice.ServiceStubOne
import gmsservice.ServiceStubTwo
import holders.InstanceHolder
import javax.inject.Provider
import java.lang.annotation.RetentionPolicy
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import java.util.EnumSet
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.crypto.NoSuchPaddingException
import com.google.gson.JsonIOException
import kotlinx.coroutines.CancellableContinuation
import androidx.appcompat.view.menu.CascadingMenuPopup
import androidx.appcompat.view.menu.CascadingMenuPopup.CascadingMenuInfo
import androidx.appcompat.view.menu.MenuBuilder
import menu.MenuCallback
import menu.MenuItemHolder
import menu.MenuRunnable
import androidx.appcompat.widget.MenuItemHoverListener
import menuwidget.MenuItemClickListener
import androidx.profileinstaller.ProfileInstaller
import providers.EventProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ViewBoundsCheck
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.firebase.sessions.SessionEvent
import sessions.EventCallbacks
import support.CreationContext
import com.google.gson.internal.ObjectConstructor
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import tasks.TaskSuccess
import textsupport.TextViewHelper
import timing.TimeSource
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.Priority
import com.google.android.datatransport.TransportFactory
import com.google.android.datatransport.runtime.TransportFactoryImpl
import transport.EventPayload
import viewsupport.ContentInfoBuilder
import androidx.core.view.ContentInfoCompat
import viewsupport.ViewLayoutHelper
import viewsupport.ViewSupport

/**
 * One class serves many callback roles. The constructor picks the role by storing a delegate and a
 * kind. Every method casts delegate to the type its role expects, so calling a method meant for
 * another role throws ClassCastException.
 */
open class DelegatingHolder : DataStore<Any?>, ObjectConstructor<Any?>, OnSuccessListener<Any?>, OnFailureListener,
    OnCanceledListener, OnCompleteListener<Any?>, AccessibilityViewCommand, d0_2<Any?>, Provider<Any?>,
    MenuItemHoverListener, MenuCallback, MenuItemClickListener, CallbackTarget, ContentInfoBuilder,
    RemoteCall<Any?, Any?>, ProfileInstaller.DiagnosticsCallback, EngineWrapper, ViewBoundsCheck.Callback {
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    companion object {
        @Volatile
        @JvmField
        var instance: DelegatingHolder? = null
    }

    // Selects the behavior of the methods that serve several roles.
    @JvmField
    val kind: Int

    @JvmField
    var delegate: Any? = null

    constructor(owner: ApiOwner, client: ClientHandle, kind: Int) {
        this.kind = kind
        delegate = client
    }

    /**
     * contains() is checked first, so an absent key yields null instead of the "" default.
     */
    fun getString(key: String): String? {
        val prefs = delegate as SharedPreferences
        if (prefs.contains(key)) {
            return prefs.getString(key, "")
        }
        return null
    }

    fun logEvent(event: SessionEvent) {
        val sender = (delegate as EventProvider<*>).get() as TransportFactory
        val encoding = Encoding("json")
        val transform = EventCallbacks(this)
        (sender as TransportFactoryImpl).getTransport("FIREBASE_APPQUALITY_SESSION", encoding, transform)
            .schedule(EventPayload(event, Priority.DEFAULT), EventCallbacks(21))
    }

    fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    fun putString(key: String, value: String) {
        val editor = (delegate as SharedPreferences).edit().putString(key, value)
        // apply() updates memory at once and writes to disk in the background, with no result
        // reported.
        editor.apply()
    }

    /**
     * The duplicate check and the add share one lock on client.e, so two threads cannot register
     * the same listener twice. The service call happens after the lock is released.
     */
    fun registerListener(listener: MeasurementListener) {
        val client = delegate as h1_2
        val wrapper: f1_2
        synchronized(client.e) {
            for (index in 0 until client.e.size) {
                // Duplicates are found by equals on the listener stored as the pair's first
                // element.
                if (listener == (client.e[index] as Pair<*, *>).first) {
                    Log.w(client.a, "OnEventListener already registered.")
                    return
                }
            }
            wrapper = f1_2(listener)
            client.e.add(Pair(listener, wrapper))
        }
        val service = client.h
        if (service != null) {
            try {
                service.registerOnMeasurementEventListener(wrapper)
                return
            } catch (e: Exception) {
                when (e) {
                    is RemoteException, is BadParcelableException, is IllegalArgumentException,
                    is IllegalStateException, is NetworkOnMainThreadException, is NullPointerException,
                    is SecurityException, is UnsupportedOperationException ->
                        Log.w(client.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
                    else -> throw e
                }
            }
        }
        // This runs when there is no service, or when the direct call threw one of the listed
        // exceptions. Any other exception propagates. In both cases the pair stays in client.e.
        client.b(i1_2(client, wrapper, 2))
    }

    fun remove(key: String) {
        val editor = (delegate as SharedPreferences).edit().remove(key)
        editor.apply()
    }

    /**
     * The dismiss happens only when behavior.r(view) allows it. The view moves one full width off
     * screen. It moves left for direction 0 in RTL or direction 1 in LTR, and right otherwise. For
     * example, width 300, direction 0, LTR gives +300.
     */
    override fun perform(view: View): Boolean {
        val behavior = delegate as SwipeDismissBehavior<View>
        val canDismiss = behavior.r(view)
        var isRtl = false
        if (canDismiss) {
            val viewMap: WeakHashMap<*, *> = ViewSupport.viewMap
            if (ViewLayoutHelper.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL) {
                isRtl = true
            }
            val direction = behavior.d
            view.offsetLeftAndRight(
                if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl ||
                    direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl
                ) -view.width else view.width
            )
            view.alpha = 0.0f
            // The listener is told, as after a swipe past the threshold.
            behavior.listener?.onDismiss(view)
            return true
        }
        return false
    }

    /**
     * Kind 21 sends the ServiceRequest through the first stub. Every other kind sends the
     * ServiceHolder through the second stub. The parcel order is interface token, callback binder,
     * then the parcelable, and the receiver reads them in that order.
     */
    override fun accept(client: Any?, result: Any?) {
        when (kind) {
            21 -> {
                val serviceClient: BaseServiceClient = client as ServiceEvent
                val source = result as TaskCompletionSource<*>
                val callback = ServiceCallback(source, 0)
                val stub: e0_2 = serviceClient.getService() as ServiceStubOne
                val request = delegate as ServiceRequest
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(stub.c)
                val marker = ServiceBinderHelper.initMarker
                parcel.writeStrongBinder(callback)
                ServiceBinderHelper.writeParcelable(parcel, request)
                stub.e(parcel, 2)
                return
            }
            else -> {
                val serviceClient: BaseServiceClient = client as ServiceEventOther
                val source = result as TaskCompletionSource<*>
                val callback = ServiceCallback(source, 2)
                val stub: e0_2 = serviceClient.getService() as ServiceStubTwo
                val holder = delegate as ServiceHolder
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(stub.c)
                val marker = ServiceBinderHelper.initMarker
                parcel.writeStrongBinder(callback)
                ServiceBinderHelper.writeParcelable(parcel, holder)
                stub.e(parcel, 3)
                return
            }
        }
    }

    /**
     * Start includes the item decoration and the left margin. For example, left 100, decor 8,
     * margin 4 gives 88.
     */
    override fun getChildStart(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as RecyclerView.LayoutParams
        return view.left - (view.layoutParams as RecyclerView.LayoutParams).decorInsets.left - layoutParams.leftMargin
    }

    override fun build(): ContentInfoCompat {
        return ContentInfoCompat(ContentInfoCompat.Compat31Impl((delegate as ContentInfo.Builder).build()))
    }

    override fun getParentStart(): Int {
        return (delegate as RecyclerView.LayoutManager).getPaddingLeft()
    }

    /**
     * Removes only callbacks posted with this menu as token. Those posted for other menus stay
     * queued.
     */
    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) {
        (delegate as CascadingMenuPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Success, failure and cancel all count down the same latch, so a waiter is released whatever
     * the outcome.
     */
    override fun onSuccess(result: Any?) {
        (delegate as CountDownLatch).countDown()
    }

    override fun setLinkUri(uri: Uri?) {
        ContentInfoHelper.setLinkUri(delegate as ContentInfo.Builder, uri)
    }

    override fun onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Kind 16 builds a CreationContext. Every other kind returns the package name.
     */
    override fun get(): Any? {
        when (kind) {
            16 -> {
                val context = (delegate as InstanceHolder).instance as Context
                val clockSource = ClockSource(27)
                val timeSource = TimeSource(26)
                return CreationContext(context, clockSource, timeSource, 18)
            }
            else -> {
                val packageName = ((delegate as InstanceProvider<*>).get() as Context).packageName
                // A provider must not return null, so a null name fails here rather than later.
                if (packageName == null) {
                    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                }
                return packageName
            }
        }
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        val callback = (delegate as ActionMenuView).E
        if (callback != null) {
            callback.onMenuModeChange(menu)
        }
    }

    /**
     * Codes 6, 7 and 8 are logged as errors, and the payload is attached as the throwable. An
     * unlisted code logs an empty message. The receiver gets the code in every case.
     */
    override fun onResultReceived(code: Int, payload: Any?) {
        val message = when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND && code != ProfileInstaller.RESULT_IO_EXCEPTION &&
            code != ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, payload as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    override val data: Flow<Any?>
        get() = (delegate as DataStoreImpl<Any?>).data

    /**
     * A stored exception takes precedence. A task that is cancelled but has no exception cancels
     * the continuation. Otherwise the continuation resumes with the result.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception = task.getException()
        if (exception == null) {
            if ((task as TaskSuccess<*>).canceled) {
                (delegate as CancellableContinuation<Any?>).cancel(null)
                return
            }
            (delegate as CancellableContinuation<Any?>).resumeWith(Result.success(task.getResult()))
            return
        }
        (delegate as CancellableContinuation<Any?>).resumeWith(Result.failure(exception))
    }

    override fun setFlags(flags: Int) {
        ContentInfoHelper.setFlags(delegate as ContentInfo.Builder, flags)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        val listener = (delegate as ActionMenuView).J
        if (listener != null) {
            // Iteration stops at the first provider that handles the item. CopyOnWriteArrayList
            // iterates a snapshot, so providers added during the loop are not visited.
            for (provider in ((listener as DelegatingHolder).delegate as Toolbar).Q.menuProviders as CopyOnWriteArrayList<MenuProviderEntry>) {
                if (provider.owner.handleMenuItem()) {
                    return true
                }
            }
        }
        return false
    }

    override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        return (delegate as DataStoreImpl<Any?>).updateData { transform(it) }
    }

    /**
     * End excludes the right padding. For example, width 1080 and padding 16 gives 1064.
     */
    override fun getParentEnd(): Int {
        val layout = delegate as RecyclerView.LayoutManager
        return layout.layoutWidth - layout.getPaddingRight()
    }

    override fun onCanceled() {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * All pending hover callbacks are cleared first. If the menu is not among the entries, nothing
     * is posted. Otherwise the runnable gets the following entry, or null when the menu is last,
     * and runs 200 ms later.
     */
    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuItemHolder) {
        val presenter = delegate as CascadingMenuPopup
        val handler = presenter.handler
        handler.removeCallbacksAndMessages(null)
        val entries = presenter.entries
        val size = entries.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (entries[index] as CascadingMenuInfo).menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val nextEntry: CascadingMenuInfo? = if (index < entries.size) entries[index] as CascadingMenuInfo else null
        // The menu is the message token, so onItemHoverExit can cancel exactly this post.
        handler.postAtTime(MenuRunnable(this, nextEntry, item, menu, 0), menu, SystemClock.uptimeMillis() + 200L)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun createEngine(algorithm: String?): Any? {
        return (delegate as EngineFactory).getInstance(algorithm, null)
    }

    override fun getChildAt(index: Int): View? {
        return (delegate as RecyclerView.LayoutManager).getChildAt(index)
    }

    override fun setExtras(bundle: Bundle?) {
        ContentInfoHelper.setExtras(delegate as ContentInfo.Builder, bundle)
    }

    /**
     * End adds the decoration and the right margin. For example, right 500, decor 8, margin 4
     * gives 512.
     */
    override fun getChildEnd(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as RecyclerView.LayoutParams
        return view.right + (view.layoutParams as RecyclerView.LayoutParams).decorInsets.right + layoutParams.rightMargin
    }

    /**
     * The type must be parameterized with a concrete class as its first argument. For example,
     * EnumSet<Foo> yields an empty set of Foo. A wildcard or a type variable throws
     * JsonIOException.
     */
    override fun construct(): Any? {
        val type = delegate as Type
        if (type !is ParameterizedType) {
            throw JsonIOException("Invalid EnumSet type: " + type.toString())
        }
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonIOException("Invalid EnumSet type: " + type.toString())
        }
        // The element class is only known at runtime; the generic argument is erased.
        return EnumSet.noneOf(elementType as Class<RetentionPolicy>)
    }

    override fun onFailure(exception: Exception?) {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * Nothing happens unless an owner arrives and the dialog is enabled. The view must not already
     * have a parent, because a dialog cannot share it with a container.
     */
    override fun w(value: Any?) {
        val owner = value as u_2?
        val fragment = delegate as DialogFragment
        if (owner != null && fragment.dialogEnabled) {
            val view = fragment.requireView()
            if (view.parent != null) {
                throw IllegalStateException("DialogFragment can not be attached to a container view")
            }
            if (fragment.shownDialog != null) {
                if (FragmentManager.isLoggingEnabled(Log.DEBUG)) {
                    Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + fragment.shownDialog)
                }
                fragment.shownDialog.setContentView(view)
                return
            }
        }
    }

    fun createNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    /**
     * Returns null when the key is absent, so callers can tell unset from false.
     */
    fun getSessionsEnabled(): Boolean? {
        val metaData: BaseBundle = delegate as Bundle
        if (metaData.containsKey("firebase_sessions_enabled")) {
            return metaData.getBoolean("firebase_sessions_enabled")
        }
        return null
    }

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        delegate = value
    }

    constructor(context: Context) {
        kind = 27
        // Without PackageManager.GET_META_DATA, metaData would be null.
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // An app without meta-data gets Bundle.EMPTY, so lookups on it never hit null.
        delegate = metaData ?: Bundle.EMPTY
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // A count of 1 means the first countDown releases every waiter.
            4 -> delegate = CountDownLatch(1)
            // Methods that cast delegate fail until it is assigned.
            8 -> {
                // Leaves the delegate unset.
            }
            18 -> delegate = NodeProviderWrapper(this)
            else -> delegate = HashSet<Any?>()
        }
    }

    constructor(function: (Any?) -> Any?) {
        kind = 29
        delegate = function
    }

    constructor(view: TextView) {
        kind = 9
        delegate = TextViewHelper(view)
    }

    constructor(data: ClipData, source: Int) {
        kind = 17
        delegate = ContentInfoHelper.newBuilder(data, source)
    }
}
