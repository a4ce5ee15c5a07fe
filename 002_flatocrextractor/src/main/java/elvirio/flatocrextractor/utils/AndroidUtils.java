/*
 * Static view helpers; the private constructor keeps the class from being instantiated.
 */
package elvirio.flatocrextractor.utils;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * A snackbar that a swipe can't dismiss.
     */
    public static Snackbar createNoDismisableSnackbar(View view, String message, int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        // Replacing the behavior only turns off swipe-to-dismiss; the snackbar still hides after
        // its duration or when dismissed in code.
        snackbar.setBehavior(new BaseTransientBottomBar.Behavior() {
            @Override
            public boolean canSwipeDismissView(@NonNull View child) {
                return false;
            }
        });
        return snackbar;
    }
}
