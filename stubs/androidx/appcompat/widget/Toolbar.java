/*
 * Stand-in for the AndroidX AppCompat Toolbar, which Maven Central does not serve as a plain jar.
 * It is the framework's own android.widget.Toolbar under the AndroidX name.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * AndroidX also has one- and three-argument constructors.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
