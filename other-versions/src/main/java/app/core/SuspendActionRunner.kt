/*
 * Runs single background steps for the keyboard and its screens: warming the model and server,
 * reporting server errors, refreshing usage views from a forced handshake, showing a timed
 * placeholder, and collecting flows into ResultCollector instances. The class keeps no state of
 * its own. Each method works on the object passed in and on shared singletons such as
 * HandshakeManager, AiAssistantManager and ApiClient. Both usage-screen methods clear the
 * handshake cache before forcing a refresh. They restore their layouts in finally, so the loading
 * view is hidden whether the steps succeed, fail or return early.
 */
package app.core

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.keyboard2.AiAssistantManager
import app.keyboard2.HandshakeManager
import app.keyboard2.ResultCollector
import app.measurement.MeasurementManager
import app.sessions.SessionDataStores
import com.lantator.typepilot.DashboardActivity
import com.lantator.typepilot.TypePilotService
import com.lantator.typepilot.UsageActivity
import com.lantator.typepilot.network.ApiClient
import com.lantator.typepilot.network.AssistRequest
import io.github.jan.supabase.auth.b_2
import kotlinx.coroutines.delay
import okhttp3.Response

private class SuspendActionRunner {
    private suspend fun warmUpContext(context: Context) {
        ModelWarmer.initialize(context)
    }

    private suspend fun reportServerError(response: Response) {
        // Passes the HTTP status code and a text prefix to b_2.e, then emits the resulting text
        // through AiAssistantManager.
        val errorMessage = b_2.e(response.code, "Server error: ")
        AiAssistantManager.emitErrorMessage(errorMessage)
    }

    /**
     * Sends the request only to warm up the server path and drops the reply. The Int returned is
     * the value of the Log.d call in whichever branch runs, so it says nothing about the server
     * response.
     */
    private suspend fun warmUpPing(request: AssistRequest): Int {
        return try {
            ApiClient.eloqApi.assist(request)
            Log.d("AiAssistantManager", "Warmup successful")
            // Ignore response, just warm up
        } catch (e: Exception) {
            Log.d("AiAssistantManager", "Warmup ping failed (expected if offline): " + e.message)
        }
    }

    private suspend fun refreshDashboard(activity: DashboardActivity) {
        try {
            // Clear cached data and force a fresh handshake
            HandshakeManager.clearCache()
            HandshakeManager.performHandshake(forceRefresh = true)
            
            // Check each action
            HandshakeManager.canPerform("quick_action")
            HandshakeManager.canPerform("advanced_request")
            HandshakeManager.canPerform("image")
            
            // Update upgrade button
            DashboardActivity.updateUpgradeButton(activity)
        } catch (e: Exception) {
            // Show the error
            Toast.makeText(activity, "Error: " + e.message, Toast.LENGTH_SHORT).show()
        } finally {
            // Always hide loading state
            activity.layoutUsageLoading.visibility = View.GONE
            // Running in finally means the stats layout is shown even after an error toast, so the
            // screen never stays stuck on loading.
            activity.layoutUsageStats.visibility = View.VISIBLE
        }
    }

    private suspend fun showImagePlaceholder(view: TextView) {
        view.text = "Image Generation will be available soon!"
        view.visibility = View.VISIBLE
        
        // Waits three seconds by suspending the coroutine rather than blocking the thread.
        delay(3000)
        // Hides the view only if it still shows the placeholder; if other text was set during the
        // wait, the view stays visible.
        if (view.text == "Image Generation will be available soon!") {
            view.visibility = View.GONE
        }
    }

    private suspend fun collectSuggestions(service: TypePilotService) {
        // collect suspends until the flow completes, handing each emitted value to a
        // ResultCollector built with the service and 0.
        AiAssistantManager.flow.collect(ResultCollector(service, 0))
    }

    private suspend fun loadUsage(activity: UsageActivity) {
        try {
            // Force a fresh handshake
            HandshakeManager.clearCache()
            val handshake = HandshakeManager.performHandshake(forceRefresh = true)
            // A null handshake counts as a load failure; the early return still runs the finally
            // block, so loading is hidden either way.
            if (handshake == null) {
                Toast.makeText(activity, "Failed to load usage data", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Check action permissions after the handshake
            HandshakeManager.canPerform("advanced_request")
            HandshakeManager.canPerform("image")
        } catch (e: Exception) {
            Toast.makeText(activity, "Error: " + e.message, Toast.LENGTH_SHORT).show()
        } finally {
            // Always hide loading, show stats
            activity.layoutLoading.visibility = View.GONE
            activity.layoutUsageStats.visibility = View.VISIBLE
        }
    }

    /**
     * Delegates to the nested measurementManager, and the result of collectAll becomes this
     * method's result.
     */
    private suspend fun collectMeasurements(manager: MeasurementManager) = manager.measurementManager.collectAll()

    private suspend fun collectSessionData(store: SessionDataStores) {
        // Follows the same pattern as collectSuggestions, but the collector gets the store and 1;
        // it suspends until the store's flow completes.
        store.flow.collect(ResultCollector(store, 1))
    }
}
