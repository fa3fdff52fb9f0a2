/*
 * Nordic DFU service whose notification target comes from the PelvazaDfu config, so initialize
 * must run first.
 */
package com.pelvaza.sdk.dfu

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

internal class DfuService : DfuBaseService() {
  override fun getNotificationTarget(): Class<out Activity>? = PelvazaDfu.getConfig().notificationTarget

  override fun isDebug(): Boolean = false
}
