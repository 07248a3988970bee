// Stand-in for the app's notification-action compat class (published under other names).
package w;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import androidx.core.graphics.drawable.IconCompat;

public class m_2 {
    private final Notification.Action.Builder builder;

    public m_2(IconCompat icon, CharSequence title, PendingIntent intent, Bundle extras) {
        builder = new Notification.Action.Builder(icon == null ? null : Icon.createWithBitmap(icon.a), title, intent)
                .addExtras(extras);
    }

    /** The action as t_2.b holds it. */
    public Notification.Action a() {
        return builder.build();
    }
}
