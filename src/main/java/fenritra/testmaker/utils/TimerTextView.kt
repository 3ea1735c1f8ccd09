/*
 * Counts down to a wall-clock end time and shows the time left as MM:SS once a second. setEndTime
 * works out the delay from the current clock, cancels any earlier timer, then either shows 00:00
 * or starts a CountDownTimer. The isRunning flag is set on start and cleared when the timer
 * finishes, is stopped or the view is detached.
 */
package fenritra.testmaker.utils

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale
import java.util.concurrent.TimeUnit

class TimerTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var countDownTimer: CountDownTimer? = null
    private var endTime: Long = 0
    internal var isRunning = false

    private fun startTimer(timeLeftMillis: Long) {
        countDownTimer = object : CountDownTimer(timeLeftMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                // Only seconds wrap at 60 while minutes are uncapped, so 3,725,000 ms shows 62:05.
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                val timeRemaining = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds)
                this@TimerTextView.text = timeRemaining
            }

            override fun onFinish() {
                this@TimerTextView.text = "00:00"
                isRunning = false
            }
        }.start()
    }

    fun isTimerRunning(): Boolean {
        return isRunning
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops ticks from updating a view that has left the window.
        stopTimer()
    }

    fun setEndTime(targetTimeMillis: Long) {
        val currentTimeMillis = System.currentTimeMillis()
        val delayMillis = targetTimeMillis - currentTimeMillis

        // Cancelling first means at most one timer writes to the text.
        stopTimer()
        // A target at or before now shows 00:00 without starting a timer.
        if (delayMillis <= 0) {
            this@TimerTextView.text = "00:00"
            isRunning = false
        } else {
            endTime = targetTimeMillis
            isRunning = true
            startTimer(delayMillis)
        }
    }

    fun stopTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
        isRunning = false
    }

}
