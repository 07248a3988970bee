// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the user-feedback dialog.
package io.sentry.android.core;

import android.app.Dialog;
import android.content.Context;

public class B0 extends Dialog {
    public B0(Context context, Object options, Object configurator) {
        super(context);
    }
}
