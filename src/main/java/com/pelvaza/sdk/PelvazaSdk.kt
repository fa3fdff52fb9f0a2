/*
 * Starts every module listed in the config: each config's factory class is built through its
 * no-argument constructor and yields an initializer, and the initializers then run in ascending
 * order.
 */
package com.pelvaza.sdk

import android.content.Context
import com.pelvaza.sdk.common.SdkConfig
import com.pelvaza.sdk.init.SdkInitializerFactory

object PelvazaSdk {
  @JvmStatic
  fun initialize(
      context: Context,
      sdkConfig: PelvazaSdkConfig,
  ) {
    sdkConfig.configs
        .map {
          @Suppress("UNCHECKED_CAST")
          val factory = it.initializerClass.getDeclaredConstructor().newInstance() as SdkInitializerFactory<SdkConfig>
          factory.createInitializer(it)
        }
        .sortedBy { it.order }
        .forEach { it.initialize(context, sdkConfig) }
  }
}
