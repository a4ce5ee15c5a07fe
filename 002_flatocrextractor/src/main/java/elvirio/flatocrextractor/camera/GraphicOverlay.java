/*
 * A TextView laid over the preview; the recognizer replaces its whole text per frame, and clear
 * empties it.
 */
package elvirio.flatocrextractor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows over the preview the text recognized in the last frame.
 */
public class GraphicOverlay extends TextView {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        setText(null);
    }
}
