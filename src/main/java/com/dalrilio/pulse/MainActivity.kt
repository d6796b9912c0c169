/*
 * Hosts the Compose app and reads each launching or new intent for a notice destination and a
 * redirect URI. PulseApp receives the destination from Compose state and clears it through
 * consumeDestination. User touches are reported to localUnlock.
 */
package com.dalrilio.pulse

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    /**
     * Held in mutableStateOf so each change recomposes PulseApp with the new value.
     */
    private var updateDestination by mutableStateOf<String?>(null)

    private fun updateRoute(intent: Intent?) {
        // Only APP_NOTICE or DATA_NOTICE are kept; a missing or other extra sets null, dropping
        // any earlier destination.
        updateDestination = intent?.getStringExtra(NOTICE_DESTINATION)
            .takeIf { it == APP_NOTICE || it == DATA_NOTICE }
        intent?.data?.let { uri ->
            OidcFlow.capture(applicationContext, uri.toString())
            // Cleared after capture so a later updateRoute on this same intent does not capture
            // the URI again.
            intent.data = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        updateRoute(intent)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        localUnlock.interaction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SafeCrashReport.install(applicationContext)
        enableEdgeToEdge()
        updateRoute(intent)
        val preferences = getSharedPreferences("interface_preview", MODE_PRIVATE)
        setContent {
            PulseApp(
                preferences,
                updateDestination,
                consumeDestination = { updateDestination = null },
            )
        }
    }
}
