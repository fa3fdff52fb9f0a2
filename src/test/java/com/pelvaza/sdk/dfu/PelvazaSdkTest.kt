/*
 * Checks that PelvazaSdk.initialize starts the DFU module and routes its logging. A logger set in
 * the module's config receives the DFU messages; otherwise the SDK logger receives them. Only
 * info-level messages are recorded.
 */
package com.pelvaza.sdk.dfu

import com.pelvaza.sdk.PelvazaSdk
import com.pelvaza.sdk.PelvazaSdkConfig
import com.pelvaza.sdk.common.SdkLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PelvazaSdkTest {
  /**
   * Only i is overridden, so verbose and debug messages still go to Android Log.
   */
  private class RecordingLogger : SdkLogger() {
    val messages = ArrayList<String>()

    override fun i(tag: String, message: String) {
      messages += "$tag $message"
    }
  }

  private val context = RuntimeEnvironment.getApplication()
  private val sdkLogger = RecordingLogger()

  @Before
  fun setUp() = resetPelvazaDfu()

  @Test
  fun sdkStartInitialisesDfuWithModuleLogger() {
    val dfuLogger = RecordingLogger()
    val sdkConfig = PelvazaSdkConfig(sdkLogger, listOf(PelvazaDfu.Config(logger = dfuLogger)))
    PelvazaSdk.initialize(context, sdkConfig)
    PelvazaDfu.getInstance().startDfu(ADDRESS)

    assertEquals(listOf("${SdkLogger.DFU} [$ADDRESS] Start DFU"), dfuLogger.messages)
    assertEquals(emptyList<String>(), sdkLogger.messages)
    // The DFU singleton persists, so initializing again with the same config throws
    // IllegalStateException.
    val error = assertThrows(IllegalStateException::class.java) { PelvazaSdk.initialize(context, sdkConfig) }
    assertEquals("Already initialized", error.message)
  }

  @Test
  fun moduleWithoutLoggerLogsThroughSdkAndNothingBeforeStart() {
    // Before initialize, getInstance throws IllegalArgumentException with "Not initialized", and
    // the SDK logger stays empty until startDfu.
    assertEquals("Not initialized", assertThrows(IllegalArgumentException::class.java) { PelvazaDfu.getInstance() }.message)
    PelvazaSdk.initialize(context, PelvazaSdkConfig(sdkLogger, listOf(PelvazaDfu.Config())))
    PelvazaDfu.getInstance().startDfu(ADDRESS)
    assertEquals(listOf("${SdkLogger.DFU} [$ADDRESS] Start DFU"), sdkLogger.messages)
  }
}
