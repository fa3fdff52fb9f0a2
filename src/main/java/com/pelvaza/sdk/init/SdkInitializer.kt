/*
 * PelvazaSdk sorts these by ascending order, then calls initialize on each.
 */
package com.pelvaza.sdk.init

import android.content.Context
import com.pelvaza.sdk.PelvazaSdkConfig

abstract class SdkInitializer {
  abstract val order: Int

  abstract fun initialize(context: Context, sdkConfig: PelvazaSdkConfig)
}
