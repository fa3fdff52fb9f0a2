/*
 * Connects the DFU module to the SDK's initializer mechanism. The factory wraps an optional module
 * config in an initializer. When run, that initializer passes the context, the SDK config and a
 * module config to PelvazaDfu.initialize.
 */
package com.pelvaza.sdk.dfu.internal.init

import android.content.Context
import androidx.annotation.Keep
import com.pelvaza.sdk.PelvazaSdkConfig
import com.pelvaza.sdk.dfu.PelvazaDfu
import com.pelvaza.sdk.init.SdkInitializer
import com.pelvaza.sdk.init.SdkInitializerFactory

@Keep
class PelvazaDfuInitializerFactory: SdkInitializerFactory<PelvazaDfu.Config> {

    override fun createInitializer(config: PelvazaDfu.Config?): SdkInitializer {
        return DfuInitializer(config)
    }

    class DfuInitializer(private val config: PelvazaDfu.Config?): SdkInitializer() {
        override val order: Int = 1000
        override fun initialize(context: Context, sdkConfig: PelvazaSdkConfig) {
            // With no module config, a default one is built that reuses the logger from the
            // SDK-wide config.
            PelvazaDfu.initialize(context, sdkConfig, config ?: PelvazaDfu.Config(
                logger = sdkConfig.logger
            ))
        }
    }
}
