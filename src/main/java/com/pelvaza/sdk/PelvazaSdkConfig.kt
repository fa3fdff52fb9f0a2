/*
 * Holds the SDK-wide logger and the module configs to start.
 */
package com.pelvaza.sdk

import com.pelvaza.sdk.common.SdkConfig
import com.pelvaza.sdk.common.SdkLogger

data class PelvazaSdkConfig(
    val logger: SdkLogger = SdkLogger(),
    val configs: List<SdkConfig> = emptyList(),
)
