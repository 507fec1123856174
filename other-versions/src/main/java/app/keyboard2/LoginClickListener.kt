package app.keyboard2

import android.util.Patterns
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.core.MixedSuspendLambda
import app.core.SuspendWork
import com.lantator.typepilot.LoginActivity
import kotlinx.coroutines.launch

/**
 * Single [View.OnClickListener] for [LoginActivity], parameterised by [mode]:
 *
 *  - mode 0 → primary button
 *     * Email step: validates the email, then launches [SuspendWork] with it.
 *     * Code step: validates the 6-digit code, then launches [MixedSuspendLambda] with email and code.
 *  - other modes → resend-code link: launches [SuspendWork] again only when [LoginActivity.isVerifying] is true.
 */
class LoginClickListener(
    private val activity: LoginActivity,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // isCodeSent selects the step: false runs the email step, true runs the code
                // step.
                if (!activity.isCodeSent) {
                    val email = activity.etEmail.text.toString().trim()
                    // The empty check short-circuits before the matcher runs; an empty string
                    // fails both tests.
                    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        activity.etEmail.error = "Please enter a valid email"
                    } else {
                        activity.lifecycleScope.launch(
                            block = SuspendWork(activity, email, null, 2)
                        )
                    }
                } else {
                    val code = activity.etOtp.text.toString().trim()
                    // Only the length is checked, so any six characters pass, digits or not.
                    if (code.length != 6) {
                        activity.etOtp.error = "Enter 6-digit code"
                    } else {
                        // The email is read again from the field, so editing it after the first
                        // step changes the address sent with the code.
                        val email = activity.etEmail.text.toString().trim()
                        activity.lifecycleScope.launch(
                            block = MixedSuspendLambda(activity, email, code, null, 2)
                        )
                    }
                }
            }
            else -> {
                // While isVerifying is false a tap does nothing; ResendTimer.onFinish is what sets
                // it true.
                if (activity.isVerifying) {
                    val email = activity.etEmail.text.toString().trim()
                    activity.lifecycleScope.launch(
                        block = SuspendWork(activity, email, null, 2)
                    )
                }
            }
        }
    }
}
