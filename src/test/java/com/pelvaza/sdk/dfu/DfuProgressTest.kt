/*
 * Checks how PelvazaDfu turns the DFU library's progress and error broadcasts into its state and
 * listener callbacks. Before each test the singleton is reset, initialized with default configs
 * and given a recording listener. Broadcasts go through LocalBroadcastManager, and the main looper
 * is idled after each one so that delivery finishes before any assertion.
 */
package com.pelvaza.sdk.dfu

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvaza.sdk.PelvazaSdkConfig
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DfuProgressTest {
  private val listener = RecordingListener()
  private lateinit var dfu: PelvazaDfu

  @Before
  fun setUp() {
    // PelvazaDfu keeps its instance and config in static fields, so without this reset the
    // initialize call below would throw "Already initialized".
    resetPelvazaDfu()
    PelvazaDfu.initialize(RuntimeEnvironment.getApplication(), PelvazaSdkConfig(), PelvazaDfu.Config())
    dfu = PelvazaDfu.getInstance()
    dfu.addDfuListener(listener)
  }

  private fun broadcast(action: String, data: Int, part: Int = 0, parts: Int = 0) {
    val intent = Intent(action)
        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
        .putExtra(DfuBaseService.EXTRA_DATA, data)
        .putExtra(DfuBaseService.EXTRA_PART_CURRENT, part)
        .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, parts)
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent)
    // sendBroadcast only queues the receiver on the main looper, so without idling the assertions
    // would still see the previous state.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * The data extra holds either an upload percentage or one of the PROGRESS_ constants.
   */
  private fun progress(data: Int, part: Int = 0, parts: Int = 0) = broadcast(DfuBaseService.BROADCAST_PROGRESS, data, part, parts)

  @Test
  fun progressEventsBecomeStateAndCallbacks() {
    dfu.startDfu(ADDRESS)
    progress(DfuBaseService.PROGRESS_CONNECTING)
    progress(DfuBaseService.PROGRESS_STARTING)
    // The expected events show that some broadcasts produce two statuses: CONNECTED and
    // DFU_STARTED have no broadcast of their own, and the first percentage also emits
    // DFU_UPLOADING before its progress callback.
    progress(0, 1, 2)
    progress(40, 1, 2)
    assertEquals(DfuState(DfuStatus.DFU_UPLOADING, ADDRESS, null, 40), dfu.dfuState)
    progress(DfuBaseService.PROGRESS_VALIDATING)
    progress(DfuBaseService.PROGRESS_DISCONNECTING)
    progress(DfuBaseService.PROGRESS_COMPLETED)
    // A CONNECTING broadcast after completion must change nothing, because the final state and
    // event list end at DFU_COMPLETED.
    progress(DfuBaseService.PROGRESS_CONNECTING)

    // The completed state reports 100 percent even though the last uploaded percentage was 40.
    assertEquals(DfuState(DfuStatus.DFU_COMPLETED, ADDRESS, null, 100), dfu.dfuState)
    assertEquals(
        listOf("INITIATED", "CONNECTING", "CONNECTED", "DFU_STARTING", "DFU_STARTED", "DFU_UPLOADING", "0% 1/2", "40% 1/2",
            "VALIDATING_FIRMWARE", "DISCONNECTING", "DISCONNECTED", "DFU_COMPLETED", "completed").map { "$ADDRESS $it" },
        listener.events,
    )
  }

  @Test
  fun errorFailsAbortEndsAndRemovedListenerHearsNothing() {
    val removed = RecordingListener()
    // This listener delegates to removed but removes itself inside onDfuFailed. As a result it
    // records the failure status but never the "failed" callback, and it hears nothing from the
    // second run.
    dfu.addDfuListener(object : DfuListener by removed {
      override fun onDfuFailed(address: String, error: DfuError) = dfu.removeDfuStatusListener(this)
    })
    dfu.startDfu(ADDRESS)
    // An error broadcast yields DISCONNECTED, then DFU_FAILED, then onDfuFailed carrying the
    // library error code.
    broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_NOT_FOUND)
    assertEquals(DfuStatus.DFU_FAILED, dfu.dfuState.status)
    assertEquals(DfuBaseService.ERROR_FILE_NOT_FOUND, dfu.dfuState.error?.errorCode)
    assertEquals(listOf("INITIATED", "DISCONNECTED", "DFU_FAILED", "failed ${DfuBaseService.ERROR_FILE_NOT_FOUND}").map { "$ADDRESS $it" }, listener.events)

    listener.events.clear()
    // Starting again after a failure is allowed, whereas a second start while INITIATED throws
    // (see DfuServiceTest).
    dfu.startDfu(ADDRESS)
    progress(DfuBaseService.PROGRESS_ABORTED)
    // The aborted state uses DfuState's defaults for error and percentage.
    assertEquals(DfuState(DfuStatus.DFU_ABORTED, ADDRESS), dfu.dfuState)
    assertEquals(listOf("INITIATED", "DISCONNECTED", "DFU_ABORTED", "aborted").map { "$ADDRESS $it" }, listener.events)
    assertEquals(listOf("INITIATED", "DISCONNECTED", "DFU_FAILED").map { "$ADDRESS $it" }, removed.events)
  }

  @Test
  fun extractsDeviceAddressFromNotificationIntent() {
    assertEquals(ADDRESS, PelvazaDfu.extractDfuDeviceAddress(Intent().putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)))
    // A null intent yields null rather than throwing.
    assertNull(PelvazaDfu.extractDfuDeviceAddress(null))
  }
}
