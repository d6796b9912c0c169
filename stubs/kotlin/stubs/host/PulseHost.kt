// Stand-in for the device's part under Robolectric, used by the tests and the launcher: starts the
// API stand-in on the address that BuildConfig.API_BASE_URL names for the runs here, installs the
// AndroidKeyStore stand-in, and sets the boot count that Robolectric leaves at -1.
package stubs.host

import android.content.Context
import android.provider.Settings
import com.dalrilio.pulse.BuildConfig
import java.net.URI
import stubs.api.PulseApiStub
import stubs.keystore.AndroidKeyStoreStandIn

object PulseHost {
    private var running: PulseApiStub? = null

    /** The API stand-in, started on first use. */
    val stub: PulseApiStub
        get() = running ?: PulseApiStub().start(URI(BuildConfig.API_BASE_URL).port).also { running = it }

    fun prepare(context: Context) {
        stub
        AndroidKeyStoreStandIn.install()
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 3)
    }

    /** Takes the server away, as when the device is offline; the next use of [stub] starts it again. */
    fun stopServer() {
        running?.stop()
        running = null
    }
}
