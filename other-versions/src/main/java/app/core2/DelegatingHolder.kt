package app.core2

import accessibility.ContentProvider
import accessibility.NodeProviderWrapper
import accessibility.ViewCommand
import analytics.MeasurementListener
import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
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
import compat.ContentInfoImpl
import crypto.EngineFactory
import crypto.EngineWrapper
import datastore.DataStore
import datastore.DataStoreImpl
import di.InstanceProvider
import extensions.CallbackTarget
import flows.FlowSink
import fragment.DialogFragment
import fragment.FragmentManager
import fragment.MenuProviderEntry
import gmsservice.ServiceBinderHelper
import gmsservice.ServiceCallback
import gmsservice.ServiceEvent
import gmsservice.ServiceEventOther
import gmsservice.ServiceStubOne
import gmsservice.ServiceStubTwo
import holders.InstanceHolder
import inject.Provider
import java.lang.annotation.RetentionPolicy
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import java.util.EnumSet
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.crypto.NoSuchPaddingException
import json.JsonIoException
import kotlinx.coroutines.CancellableContinuation
import menu.MenuBuilder
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuItemHolder
import menu.MenuPresenter
import menu.MenuRunnable
import menuwidget.MenuHoverListener
import menuwidget.MenuItemClickListener
import profiles.InstallDiagnostics
import providers.EventProvider
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.RecyclerLayout
import remote.RemoteCall
import sessionevents.SessionEvent
import sessions.EventCallbacks
import support.CreationContext
import support.ObjectConstructor
import tasks.CancelListener
import tasks.FailureListener
import tasks.ServiceResult
import tasks.SuccessListener
import tasks.TaskResult
import tasks.TaskSource
import tasks.TaskSuccess
import textsupport.TextViewHelper
import timing.TimeSource
import transport.EventEncoding
import transport.EventListenerKey
import transport.EventPayload
import transport.EventSender
import transportimpl.EventSenderImpl
import viewsupport.ContentInfoBuilder
import viewsupport.ContentInfoCompat
import viewsupport.ViewLayoutHelper
import viewsupport.ViewSupport

/**
 * One class serves many callback roles. The constructor picks the role by storing a delegate and a
 * kind. Every method casts delegate to the type its role expects, so calling a method meant for
 * another role throws ClassCastException.
 */
open class DelegatingHolder : DataStore<Any?>, ObjectConstructor<Any?>, SuccessListener<Any?>, FailureListener,
    CancelListener, TaskSource<Any?>, ViewCommand, d0_2<Any?>, Provider<Any?>, MenuHoverListener, MenuCallback,
    MenuItemClickListener, CallbackTarget, ContentInfoBuilder, RemoteCall<Any?, Any?>, InstallDiagnostics,
    EngineWrapper, BoundsCallback {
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
        val sender = (delegate as EventProvider<*>).get() as EventSender
        val key = EventListenerKey("json")
        val transform = EventCallbacks(this)
        (sender as EventSenderImpl).getTransport("FIREBASE_APPQUALITY_SESSION", key, transform)
            .schedule(EventPayload(event, EventEncoding.DEFAULT), EventCallbacks(21))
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
            // 1 is View.LAYOUT_DIRECTION_RTL.
            if (ViewLayoutHelper.getLayoutDirection(view) == 1) {
                isRtl = true
            }
            val direction = behavior.d
            view.offsetLeftAndRight(if (direction == 0 && isRtl || direction == 1 && !isRtl) -view.width else view.width)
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
                val source = result as ServiceResult<*>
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
                val source = result as ServiceResult<*>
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
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return view.left - (view.layoutParams as ItemLayoutParams).decorInsets.left - layoutParams.leftMargin
    }

    override fun build(): ContentInfoCompat {
        return ContentInfoCompat(ContentInfoImpl((delegate as ContentInfo.Builder).build()))
    }

    override fun getParentStart(): Int {
        return (delegate as RecyclerLayout).getPaddingLeft()
    }

    /**
     * Removes only callbacks posted with this menu as token. Those posted for other menus stay
     * queued.
     */
    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) {
        (delegate as MenuPresenter).handler.removeCallbacksAndMessages(menu)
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
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, payload as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    override val data: FlowSink<Any?>
        get() = (delegate as DataStoreImpl<Any?>).data

    /**
     * A stored exception takes precedence. A task that is cancelled but has no exception cancels
     * the continuation. Otherwise the continuation resumes with the result.
     */
    override fun onComplete(task: TaskResult<Any?>) {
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
        val layout = delegate as RecyclerLayout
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
        val presenter = delegate as MenuPresenter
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
            if (menu === (entries[index] as MenuEntry).menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val nextEntry: MenuEntry? = if (index < entries.size) entries[index] as MenuEntry else null
        // The menu is the message token, so onItemHoverExit can cancel exactly this post.
        handler.postAtTime(MenuRunnable(this, nextEntry, item, menu, 0), menu, SystemClock.uptimeMillis() + 200L)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun createEngine(algorithm: String?): Any? {
        return (delegate as EngineFactory).getInstance(algorithm, null)
    }

    override fun getChildAt(index: Int): View? {
        return (delegate as RecyclerLayout).getChildAt(index)
    }

    override fun setExtras(bundle: Bundle?) {
        ContentInfoHelper.setExtras(delegate as ContentInfo.Builder, bundle)
    }

    /**
     * End adds the decoration and the right margin. For example, right 500, decor 8, margin 4
     * gives 512.
     */
    override fun getChildEnd(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return view.right + (view.layoutParams as ItemLayoutParams).decorInsets.right + layoutParams.rightMargin
    }

    /**
     * The type must be parameterized with a concrete class as its first argument. For example,
     * EnumSet<Foo> yields an empty set of Foo. A wildcard or a type variable throws
     * JsonIoException.
     */
    override fun construct(): Any? {
        val type = delegate as Type
        if (type !is ParameterizedType) {
            throw JsonIoException("Invalid EnumSet type: " + type.toString())
        }
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonIoException("Invalid EnumSet type: " + type.toString())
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
                if (FragmentManager.isLoggingEnabled(3)) {
                    Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + fragment.shownDialog)
                }
                fragment.shownDialog.setContentView(view)
                return
            }
        }
    }

    fun createNodeInfo(virtualViewId: Int): ContentProvider? {
        return null
    }

    fun findFocus(focus: Int): ContentProvider? {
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
        // 128 is PackageManager.GET_META_DATA. Without it, metaData would be null.
        val metaData = context.packageManager.getApplicationInfo(context.packageName, 128).metaData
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
