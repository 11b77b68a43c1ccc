/*
 * Shows a branded "setup is ready" screen while a coroutine started in onCreate repeatedly calls
 * the seed caching and import helpers until hasUsableManagedState reports true or 30 attempts
 * pass. It then pauses and hands off to the managed surface. Between attempts it waits 500 ms, so
 * the polling adds at most 15 seconds of delay on top of the calls themselves. Both the coroutine
 * and the screen's button end in openAltaniaSetup, whose forwarded flag lets its body run only
 * once.
 */
package com.altania.provisioning

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.lorriRix.ui.theme.AltaniaTheme
import com.altania.AltaniaApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProvisioningSuccessActivity : ComponentActivity() {
    /**
     * Set once so the timed hand-off and the "Open Altania" button cannot both launch the surface
     * and finish the activity.
     */
    private var forwarded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ManagedProvisioningSetup.captureProvisioningExtras(this, intent?.extras)
        ManagedInstallBootstrap.primeLocalProvisioning(this)

        // A safe cast: if the application is another class, app is null and the else branch runs
        // instead of throwing.
        val app = application as? AltaniaApplication
        // The coroutine lives in lifecycleScope, so destroying the activity cancels it before
        // openAltaniaSetup is reached from here.
        lifecycleScope.launch {
            if (app != null) {
                app.repository.beginManagedProvisioningSetup(force = true)
                // Keep fetching and importing the seed until usable managed state appears, up to 30 attempts.
                for (attempt in 0 until 30) {
                    ManagedProvisioningSetup.ensureSeedPayloadCached(this@ProvisioningSuccessActivity)
                    ManagedProvisioningSetup.importSeedIfNeeded(this@ProvisioningSuccessActivity, app.repository)
                    if (ManagedProvisioningSetup.hasUsableManagedState(this@ProvisioningSuccessActivity, app.repository.state.value)) {
                        break
                    }
                    delay(500L)
                }
            } else {
                // Without AltaniaApplication there is no repository to import into, so only the seed
                // payload is cached.
                ManagedProvisioningSetup.ensureSeedPayloadCached(this@ProvisioningSuccessActivity)
            }

            // Both branches reach this pause before the hand-off, including when all 30 attempts
            // failed.
            delay(250L)
            openAltaniaSetup()
        }

        setContent {
            AltaniaTheme {
                ProvisioningBrandedScreen(
                    title = "Altania setup is ready",
                    body = "Preparing the secure child setup now.",
                    secondaryNote = "Altania is caching the secure family handoff first so this child tablet opens on the right setup path.",
                    showProgress = true,
                    primaryActionLabel = "Open Altania",
                    onPrimaryAction = ::openAltaniaSetup
                )
            }
        }
    }

    private fun openAltaniaSetup() {
        if (forwarded) return
        forwarded = true
        ManagedInstallBootstrap.launchManagedSurface(this, finishCurrent = true, source = "provisioning-successful")
        // The result is set after the managed surface is launched, so the caller sees success once
        // this activity finishes.
        setResult(RESULT_OK)
        finish()
    }
}
