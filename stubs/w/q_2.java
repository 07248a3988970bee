// Stand-in for the app's big-picture style compat class (published under other names).
package w;

import android.app.Notification;
import androidx.core.graphics.drawable.IconCompat;

public class q_2 extends t_2.Style {
    public IconCompat e;

    Notification.Style a() {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(e.a);
        return d ? style.setSummaryText(c) : style;
    }
}
