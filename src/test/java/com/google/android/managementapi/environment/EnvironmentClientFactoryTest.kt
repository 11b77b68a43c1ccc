/*
 * Checks that the Android Management API clients report Android Device Policy as not installed in
 * the Robolectric app. Each of CommandConverter's four converters must also fill the target it is
 * given.
 */
package com.google.android.managementapi.environment

import com.google.android.gms.internal.amapi.DeviceClientImpl
import com.google.android.gms.internal.amapi.CommandConverter
import com.google.android.gms.internal.amapi.zzim
import com.google.android.gms.internal.amapi.zzjo
import com.google.android.managementapi.device.model.GetDeviceRequest
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyAppNotInstalledException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyInstallOrUpdateUnrecoverableException
import com.google.android.managementapi.environment.model.Environment.AndroidDevicePolicyEnvironment
import com.google.android.managementapi.environment.model.GetEnvironmentRequest
import com.google.android.managementapi.environment.model.PrepareEnvironmentRequest
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnvironmentClientFactoryTest {
    @Test
    fun clientReportsAndroidDevicePolicyAsNotInstalled() {
        val client = EnvironmentClientFactory.create(RuntimeEnvironment.getApplication())

        // getEnvironment suspends, so runBlocking waits for it.
        val environment = runBlocking { client.getEnvironment(GetEnvironmentRequest()) }
        assertEquals(AndroidDevicePolicyEnvironment.State.NOT_INSTALLED, environment.androidDevicePolicyEnvironment?.state)

        try {
            // get() wraps the task's failure in ExecutionException, so the test checks the cause
            // for the real exception type.
            client.prepareEnvironmentAsync(PrepareEnvironmentRequest(), null).get()
            fail("prepareEnvironment succeeded without Android Device Policy")
        } catch (e: ExecutionException) {
            assertTrue(e.cause is AndroidDevicePolicyInstallOrUpdateUnrecoverableException)
        }
    }

    @Test
    fun deviceClientReportsAndroidDevicePolicyAsNotInstalled() {
        try {
            // Here the awaiting call throws the exception itself, unwrapped; the empty catch is
            // the expected outcome.
            runBlocking { DeviceClientImpl(RuntimeEnvironment.getApplication()).getDeviceAwait(GetDeviceRequest()) }
            fail("getDevice succeeded without Android Device Policy")
        } catch (e: AndroidDevicePolicyAppNotInstalledException) {
        }
    }

    @Test
    fun commandConverterSetsEachWrappedFieldOnTheTarget() {
        val target = zzjo()
        // Each of the four converter references is called with a fresh zzim and the same zzjo.
        listOf(CommandConverter::zze, CommandConverter::zzf, CommandConverter::zzg, CommandConverter::zzh).forEach { copy -> copy(zzim(), target) }
        // After all four calls, the zzjo must give a non-null value under each of the four names
        // through its get operator.
        listOf("zze", "zzf", "zzg", "zzh").forEach { field -> assertNotNull(field, target[field]) }
    }
}
