/*
 * Checks that startDfu creates the notification channel and launches DfuService with the bundled
 * firmware resource. It also checks that running that service under Robolectric ends in a
 * Bluetooth-disabled failure that reaches the listeners. A custom IntentService shadow captures
 * the foreground notification, so the test can verify which activity the notification opens.
 */
package com.pelvaza.sdk.dfu

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.IntentService
import android.os.Looper
import com.pelvaza.sdk.PelvazaSdkConfig
import com.pelvaza.sdk.ble.data.FirmwareVersion
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIntentService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DfuServiceTest.ForegroundKeepingShadow::class])
class DfuServiceTest {
  /**
   * Captures the notification in the companion field, then keeps the default shadow behaviour by
   * calling super.
   */
  @Implements(IntentService::class)
  class ForegroundKeepingShadow : ShadowIntentService() {
    @Implementation
    override fun startForeground(id: Int, notification: Notification) {
      foreground = notification
      super.startForeground(id, notification)
    }
  }

  /**
   * Used only as the notification target class to compare against.
   */
  class TargetActivity : Activity()

  private val context = RuntimeEnvironment.getApplication()
  private val listener = RecordingListener()
  private lateinit var dfu: PelvazaDfu

  @Before
  fun setUp() {
    resetPelvazaDfu()
    PelvazaDfu.initialize(context, PelvazaSdkConfig(), PelvazaDfu.Config(notificationTarget = TargetActivity::class.java))
    dfu = PelvazaDfu.getInstance()
    dfu.addDfuListener(listener)
    // Starting here leaves one service intent queued for each test to inspect or run.
    dfu.startDfu(ADDRESS)
  }

  @Test
  fun startDfuCreatesChannelAndStartsServiceWithBundledFirmware() {
    val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("dfu")
    assertEquals(context.getString(R.string.pelvaza_dfu_notification_channel_name), channel.name)
    assertEquals(context.getString(R.string.pelvaza_dfu_notification_channel_description), channel.description)
    val intent = shadowOf(context).nextStartedService
    // Resolving the intent through the package manager confirms that it targets the declared
    // DfuService.
    assertEquals(DfuService::class.java.name, context.packageManager.resolveService(intent, 0)?.serviceInfo?.name)
    assertEquals(ADDRESS, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
    assertEquals(R.raw.firmware_v3_41, intent.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0))
    assertEquals(FirmwareVersion(809, "3.41", "00N"), PelvazaDfu.getAvailableVersion())
    assertEquals(DfuState(DfuStatus.INITIATED, ADDRESS), dfu.dfuState)
    // A second start while the first is still INITIATED throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { dfu.startDfu(ADDRESS) }
  }

  @Test
  fun serviceReadsFirmwareAndReportsBluetoothDisabled() {
    // nextStartedService pops the intent queued by setUp. startCommand hands the work to the
    // IntentService's background thread, so the result has to be polled for.
    Robolectric.buildService(DfuService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
    // Idles the main looper every 10 ms, so broadcasts from the worker thread are delivered, until
    // the state leaves progress or 10 seconds pass.
    val deadline = System.currentTimeMillis() + 10_000
    while (dfu.dfuState.isInProgress() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }

    assertEquals(DfuStatus.DFU_FAILED, dfu.dfuState.status)
    assertEquals(DfuBaseService.ERROR_BLUETOOTH_DISABLED, dfu.dfuState.error?.errorCode)
    assertEquals("$ADDRESS failed ${DfuBaseService.ERROR_BLUETOOTH_DISABLED}", listener.events.last())
    // The notification's content intent must open the activity given as notificationTarget in the
    // config.
    val target = shadowOf(foreground!!.contentIntent).savedIntent
    assertEquals(TargetActivity::class.java.name, target.component?.className)
  }

  companion object {
    /**
     * Kept static because Robolectric creates the shadow instance itself, leaving no other handle
     * the test could read.
     */
    var foreground: Notification? = null
  }
}
