/*
 * Wraps CountDownTimer, which can't pause on its own. pause saves the time left from the stored
 * elapsed-realtime end, and start builds a new CountDownTimer for that remainder. start moves
 * STOPPED or FINISHED to RUNNING with the full time, pause moves RUNNING to PAUSED, stop moves any
 * state to STOPPED, and onTimerFinish sets FINISHED.
 */
package elvirio.flatocrextractor.utils;

import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. Subclasses extend onTimerFinish.
 */
public class Timer {
    public enum TimerState {
        STOPPED, RUNNING, PAUSED, FINISHED
    }

    private final long mMillisInFuture;
    private final long mCountDownInterval;
    private long mMillisLeft;
    private long mEndTime;
    private TimerState mState = TimerState.STOPPED;
    private CountDownTimer mCountDownTimer;

    public Timer(long millisInFuture, long countDownInterval) {
        this.mMillisInFuture = millisInFuture;
        this.mCountDownInterval = countDownInterval;
    }

    /**
     * Resumes a paused countdown; otherwise starts it afresh.
     */
    public void start() {
        // A second start while running is ignored rather than stacking another countdown.
        if (mState == TimerState.RUNNING) {
            return;
        }
        if (mState != TimerState.PAUSED) {
            // From STOPPED or FINISHED the full time applies again; from PAUSED the saved
            // remainder does, e.g. a 10000 ms timer paused after 6000 ms resumes with 4000 ms.
            mMillisLeft = mMillisInFuture;
        }
        // elapsedRealtime keeps counting during deep sleep, so the saved end measures real time.
        mEndTime = SystemClock.elapsedRealtime() + mMillisLeft;
        mState = TimerState.RUNNING;
        // Ticks are ignored; countDownInterval only sets how often CountDownTimer would call
        // onTick.
        mCountDownTimer = new CountDownTimer(mMillisLeft, mCountDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                onTimerFinish();
            }
        }.start();
    }

    public void pause() {
        if (mState == TimerState.RUNNING) {
            mCountDownTimer.cancel();
            // The remainder comes from the stored end, since onTick records nothing.
            mMillisLeft = mEndTime - SystemClock.elapsedRealtime();
            mState = TimerState.PAUSED;
        }
    }

    public void stop() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // mMillisLeft is left as it is, but the next start overwrites it because the state is no
        // longer PAUSED.
        mState = TimerState.STOPPED;
    }

    public void cancel() {
        stop();
    }

    public TimerState getState() {
        return mState;
    }

    /**
     * A subclass overriding this must call super, or the state stays RUNNING after the countdown
     * ends.
     */
    public void onTimerFinish() {
        mState = TimerState.FINISHED;
    }
}
