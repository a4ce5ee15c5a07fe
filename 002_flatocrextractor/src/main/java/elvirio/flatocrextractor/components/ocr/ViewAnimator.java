/*
 * Makes a text view blink: its opacity fades from full to 20 percent over 600 ms, then back,
 * repeating without end.
 */
package elvirio.flatocrextractor.components.ocr;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Animations of the scanner's views.
 */
public class ViewAnimator {

    public void setBlinkAnimation(TextView textView) {
        Animation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(600);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        textView.startAnimation(blink);
    }
}
