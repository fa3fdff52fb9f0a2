package com.pelvaza.sdk.dfu

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

internal class DfuService : DfuBaseService() {
  public override fun getNotificationTarget(): Class<out Activity>? = PelvazaDfu.getConfig().notificationTarget

  public override fun isDebug(): Boolean = false
}
