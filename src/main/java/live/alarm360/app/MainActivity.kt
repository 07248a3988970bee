package live.alarm360.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/**
 * The launcher. The full app hosts its Flutter UI here; this plain screen stands in for that
 * engine and shows the page, action and data it was opened with.
 */
class MainActivity : Activity() {
    lateinit var screen: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = TextView(this)
        setContentView(screen)
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        screen.text = listOf("alarm360_page", "alarm360_action", "alarm360_data")
            .joinToString("\n") { "${it.removePrefix("alarm360_")}: ${intent.getStringExtra(it) ?: "-"}" }
    }
}
