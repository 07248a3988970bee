// Stand-in for the androidx fragment host activity that the dispatcher's kind 12 is handed.
package androidx.fragment.app;

import android.app.Activity;

public class z_2 extends Activity {
}
