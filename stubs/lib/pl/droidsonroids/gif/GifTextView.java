// Stand-in for android-gif-drawable's GifTextView (its native library is built for Android only):
// a plain TextView, so GIF backgrounds show as still images.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {
    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
