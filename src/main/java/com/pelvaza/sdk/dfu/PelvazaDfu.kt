/*
 * Entry point for firmware updates: initialize builds one process-wide session from the
 * application context and a bundled firmware resource, and stores the config that getInstance and
 * getConfig return. All three share one lock, and initialize must run once before either getter is
 * called or DfuService reads the config.
 */
package com.pelvaza.sdk.dfu

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pelvaza.sdk.PelvazaSdkConfig
import com.pelvaza.sdk.ble.data.FirmwareVersion
import com.pelvaza.sdk.common.SdkConfig
import com.pelvaza.sdk.common.SdkLogger
import com.pelvaza.sdk.dfu.internal.init.PelvazaDfuInitializerFactory
import com.pelvaza.sdk.dfu.ota.DfuController
import com.pelvaza.sdk.dfu.ota.DfuSession
import com.pelvaza.sdk.init.SdkInitializerFactory
import no.nordicsemi.android.dfu.DfuBaseService

abstract class PelvazaDfu {
  abstract val dfuState: DfuState

  companion object {
    @JvmStatic
    fun getAvailableVersion(): FirmwareVersion {
      // Fixed value, not read from any device.
      return FirmwareVersion(809, "3.41", "00N")
    }

    private val lock = Any()
    private var instance: PelvazaDfu? = null
    private var config: Config? = null

    @JvmStatic
    fun initialize(
        context: Context,
        sdkConfig: PelvazaSdkConfig,
        config: Config,
    ) {
      synchronized(lock) {
        // A second call throws IllegalStateException.
        check(instance == null) { "Already initialized" }
        // The application context keeps a caller's Activity out of this instance; the DFU logger
        // is used first, with the SDK logger as fallback when it is null.
        this.instance =
            DfuSession(
                DfuController.DfuServiceController(
                    context.applicationContext,
                    R.raw.firmware_v3_41,
                ),
                config.logger ?: sdkConfig.logger,
            )
        // Set under the same lock as instance.
        this.config = config
      }
    }

    @JvmStatic
    fun getInstance(): PelvazaDfu = synchronized(lock) { requireNotNull(instance) { "Not initialized" } }

    // Device address extra put into the notification intent by the Nordic DFU library
    @JvmStatic
    fun extractDfuDeviceAddress(intent: Intent?): String? {
      // Null for a null intent or a missing extra.
      return intent?.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)
    }

    @JvmStatic
    internal fun getConfig(): Config = synchronized(lock) { requireNotNull(config) { "Not initialized" } }
  }

  abstract fun addDfuListener(listener: DfuListener)

  abstract fun removeDfuStatusListener(listener: DfuListener)

  abstract fun startDfu(address: String)

  data class Config(
      val notificationTarget: Class<out Activity>? = null,
      val logger: SdkLogger? = null,
  ) : SdkConfig {
    override val initializerClass: Class<out SdkInitializerFactory<*>> = PelvazaDfuInitializerFactory::class.java
  }
}
