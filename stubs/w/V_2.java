// Stand-in for the app's notification-manager compat wrapper (published under other names).
package w;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class V_2 {
    public final NotificationManager b;

    public V_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts the notification under the tag and id. */
    public void b(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
