// Stand-in for the app's big-text style compat class (published under other names).
package w;

import android.app.Notification;

public class r_2 extends t_2.Style {
    public CharSequence f;

    public r_2(int unused) {
    }

    Notification.Style a() {
        Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(f);
        return d ? style.setSummaryText(c) : style;
    }
}
