/*
 * Counts down on the main thread's Handler. start resets the count, shows the view and posts the
 * runnable. The runnable shows and fades one number, lowers the count and reposts itself a second
 * later; once the count reaches zero it hides the view and calls the listener. start and cancel
 * both clear pending posts first, so one instance never runs two chains at once.
 */
package dorlarix.full.screen.dorlarix;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Shows startCount down to 1 in the TextView, one number a second, then hides the view and tells
 * the listener, which is read only at the end.
 */
public class CountDownAnimation
{
    public interface CountDownListener
    {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private final TextView mTextView;
    private final int mStartCount;
    private int mCurrentCount;
    private CountDownListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * With startCount 3 the runs at 0 s, 1 s and 2 s show 3, 2 and 1, and the run at 3 s finds
     * zero and ends. A startCount of zero or less ends on the first run.
     */
    private final Runnable mCountDown = new Runnable()
    {
        @Override
        public void run()
        {
            if (mCurrentCount > 0) {
                mTextView.setText(String.valueOf(mCurrentCount));
                mTextView.setAlpha(1f);
                // The 900 ms fade finishes just before the next run, 1000 ms later, resets alpha
                // to 1.
                mTextView.animate().alpha(0.2f).setDuration(900);
                mCurrentCount--;
                mHandler.postDelayed(this, 1000);
            } else {
                mTextView.setVisibility(View.GONE);
                if (mListener != null)
                    mListener.onCountDownEnd(CountDownAnimation.this);
            }
        }
    };

    public CountDownAnimation(TextView textView, int startCount)
    {
        mTextView = textView;
        mStartCount = startCount;
    }

    public void start()
    {
        // Clearing first stops a restart from leaving a second chain that would also lower the
        // count.
        mHandler.removeCallbacks(mCountDown);
        mCurrentCount = mStartCount;
        mTextView.setVisibility(View.VISIBLE);
        mHandler.post(mCountDown);
    }

    public void cancel()
    {
        // A cancelled countdown never reaches the listener call.
        mHandler.removeCallbacks(mCountDown);
        mTextView.setVisibility(View.GONE);
    }

    public void setCountDownListener(CountDownListener listener)
    {
        mListener = listener;
    }
}
