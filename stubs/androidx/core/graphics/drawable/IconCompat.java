// Stand-in for androidx.core's IconCompat: only the bitmap icon the poster makes.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;

public class IconCompat {
    public final Bitmap a;

    private IconCompat(Bitmap bitmap) {
        a = bitmap;
    }

    public static IconCompat d(Bitmap bitmap) {
        return new IconCompat(bitmap);
    }
}
