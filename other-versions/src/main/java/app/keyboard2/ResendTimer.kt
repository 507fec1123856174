package app.keyboard2

import android.graphics.Color
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import com.lantator.typepilot.LoginActivity

/**
 * [CountDownTimer] that counts 60 seconds and then restores the resend-code link
 * in [LoginActivity.tvResendCode] to its blue underlined state.
 *
 * While ticking it shows:  "Didn't receive a code? Resend in Ns"
 * On finish it shows:      "Didn't receive a code? Resend"  (colored + underlined)
 */
class ResendTimer(
    private val activity: LoginActivity
) : CountDownTimer(60000L, 1000L) {

    override fun onFinish() {
        // This re-enables the resend link; LoginClickListener ignores resend taps until
        // isVerifying is true.
        activity.isVerifying = true
        val fullText = "Didn't receive a code? Resend"
        val resendLabel = "Resend"
        val spannable = SpannableString(fullText)
        val highlightColor = Color.parseColor("#3B82F6")
        // For this text start is 23 and end is 29, so both spans cover exactly "Resend".
        val start = fullText.indexOf(resendLabel, 0)
        if (start != -1) {
            val end = fullText.length
            spannable.setSpan(ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        activity.tvResendCode.setText(spannable)
        // This color applies to the whole text; the ForegroundColorSpan still overrides it for
        // "Resend".
        activity.tvResendCode.setTextColor(Color.parseColor("#A1A1AA"))
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, e.g. 59,400 ms shows "Resend in 59s".
        val seconds = millisUntilFinished / 1000
        activity.tvResendCode.setText("Didn't receive a code? Resend in ${seconds}s")
        activity.tvResendCode.setTextColor(Color.parseColor("#52525B"))
    }
}
