package activity

import android.window.OnBackInvokedDispatcher
import androidx.fragment.app.z_2

/** Routes back gestures; [invoker] is the host window's OnBackInvokedDispatcher once linked. */
class BackDispatcher {
    var invoker: OnBackInvokedDispatcher? = null
}

object BackInvokerHost {
    /** Links the host activity's back invoker to [dispatcher]; a null in either does nothing. */
    fun addObserverForBackInvoker(host: z_2?, dispatcher: BackDispatcher?) {
        if (host != null && dispatcher != null) dispatcher.invoker = host.onBackInvokedDispatcher
    }
}
