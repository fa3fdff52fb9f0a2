/*
 * Builds a module's initializer from its config, which is declared nullable.
 */
package com.pelvaza.sdk.init

import com.pelvaza.sdk.common.SdkConfig

interface SdkInitializerFactory<T : SdkConfig> {
  fun createInitializer(config: T?): SdkInitializer
}
