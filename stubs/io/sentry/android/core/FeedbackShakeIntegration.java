// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): shake-to-feedback: a the application, b the detector, c the options,
// d whether shake feedback is on, and the dialog it shows.
package io.sentry.android.core;

import android.app.Activity;
import android.app.Application;
import io.sentry.SentryOptions;

public class FeedbackShakeIntegration {
    public final Application a;
    public final w0_2 b = new w0_2();
    public final SentryOptions c;
    public boolean d;
    public B0 dialog;

    public FeedbackShakeIntegration(Application application, SentryOptions options) {
        a = application;
        c = options;
    }

    /** Whether its dialog is showing. */
    public boolean a(Activity activity) {
        return dialog != null && dialog.isShowing();
    }

    /** Forgets the dialog. */
    public void d(B0 dialog) {
        if (this.dialog == dialog) this.dialog = null;
    }
}
