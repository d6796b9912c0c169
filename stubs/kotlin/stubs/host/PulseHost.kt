// Stand-in for the device's part under Robolectric, used by the tests and the launcher: starts the
// API stand-in on the address that BuildConfig.API_BASE_URL names for the runs here, installs the
// AndroidKeyStore stand-in, sets the boot count that Robolectric leaves at -1 and the free space
// that its StatFs reports as none, and initializes
// WorkManager for each new application, as the merged manifest's startup provider does on a device, and
// gives it the installed app: a build signed with the stand-in's APK key, as its releases are, that may
// ask for installs and post notifications. Each run starts with the stand-in offering no update and
// serving untampered APKs.
package stubs.host

import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.dalrilio.pulse.BuildConfig
import java.io.File
import java.net.URI
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.api.AppRelease
import stubs.api.PulseApiStub
import stubs.keystore.AndroidKeyStoreStandIn

object PulseHost {
    private var running: PulseApiStub? = null
    private val installedApk by lazy {
        val password = PulseApiStub.PASSWORD.toCharArray()
        AppRelease.build(PulseApiStub.keyStore("stub-apk-signing.p12"), "apk-signer", password).bytes
    }

    /** The API stand-in, started on first use. */
    val stub: PulseApiStub
        get() = running ?: PulseApiStub().start(URI(BuildConfig.API_BASE_URL).port).also { running = it }

    fun prepare(context: Context) {
        stub
        AndroidKeyStoreStandIn.install()
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 3)
        listOf(context.filesDir, context.cacheDir, context.dataDir).forEach {
            ShadowStatFs.registerStats(it, 1 shl 20, 1 shl 19, 1 shl 19)
        }
        // Each test is a new process: WorkManager (its default instance would keep the first test's
        // application) and FileProvider's path cache (roots in the first test's cache dir) start afresh.
        staticField(WorkManagerImpl::class.java, "sDefaultInstance").set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(context, Configuration.Builder().build())
        (staticField(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        context.applicationInfo.sourceDir = File(context.filesDir, "installed.apk").apply { writeBytes(installedApk) }.path
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stub.updateAvailable = false
        stub.tamperApk = false
    }

    private fun staticField(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /** Takes the server away, as when the device is offline; the next use of [stub] starts it again. */
    fun stopServer() {
        running?.stop()
        running = null
    }
}
