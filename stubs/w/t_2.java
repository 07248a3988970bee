// Stand-in for the app's notification-builder compat class (published under other names): it
// collects the fields the poster sets and hands all of them to android.app.Notification.Builder.
package w;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import java.util.ArrayList;

public class t_2 {
    /** The common part of q_2 and r_2: the summary text and whether it was set. */
    public abstract static class Style {
        public CharSequence c;
        public boolean d;

        abstract Notification.Style a();
    }

    private final Context context;
    private final String channelId;
    private Style style;
    /** Icon, ticker, vibration, delete intent, lights and flags. */
    public final Notification H = new Notification();
    public final ArrayList<Notification.Action> b = new ArrayList<>();
    public CharSequence e, f, o;
    public PendingIntent g;
    public int k, A, B, p, q;
    public boolean r, t;
    public String y, s, u;

    public t_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence b(CharSequence text) {
        return text;
    }

    public void c(int flag, boolean on) {
        H.flags = on ? H.flags | flag : H.flags & ~flag;
    }

    public void d(Bitmap largeIcon) {
        H.largeIcon = largeIcon;
    }

    public void e(int argb, int onMs, int offMs) {
        H.ledARGB = argb;
        H.ledOnMS = onMs;
        H.ledOffMS = offMs;
    }

    public void g(Style style) {
        this.style = style;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(H.icon).setContentTitle(e).setContentText(f).setTicker(H.tickerText)
                .setSubText(o).setPriority(k).setCategory(y).setVisibility(B).setColor(A)
                .setContentIntent(g).setDeleteIntent(H.deleteIntent).setVibrate(H.vibrate)
                .setLights(H.ledARGB, H.ledOnMS, H.ledOffMS).setLargeIcon(H.largeIcon)
                .setProgress(p, q, r).setGroup(s).setSortKey(u).setGroupSummary(t)
                .setStyle(style == null ? null : style.a());
        for (Notification.Action action : b) builder.addAction(action);
        Notification notification = builder.build();
        notification.flags |= H.flags;
        return notification;
    }
}
