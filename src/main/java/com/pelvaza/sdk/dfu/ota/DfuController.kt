/*
 * Hides the Nordic DFU library behind a small interface so callers can start an update and receive
 * its progress callbacks. The concrete controller holds a context and a firmware zip resource id.
 * startDfuService creates a notification channel on Android O and later, then starts DfuService
 * for the given address. Progress listeners are attached and detached through the library's
 * listener helper, keyed to the same context.
 */
package com.pelvaza.sdk.dfu.ota

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.pelvaza.sdk.dfu.DfuService
import com.pelvaza.sdk.dfu.R
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

interface DfuController {
    fun startDfuService(address: String)

    fun registerProgressListener(listener: DfuProgressListener, address: String)
    fun unregisterProgressListener(listener: DfuProgressListener)

    class DfuServiceController(private val context: Context, private val zipResId: Int): DfuController {

        override fun startDfuService(address: String) {
            // Notification channels exist only from API 26. The channel is registered under the
            // library's DFU channel id constant and is recreated on every start, which the
            // platform accepts for an existing id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = NotificationChannel(
                    DfuBaseService.NOTIFICATION_CHANNEL_DFU,
                    context.getString(R.string.pelvaza_dfu_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = context.getString(R.string.pelvaza_dfu_notification_channel_description)
                // A null sound keeps this channel silent.
                channel.setSound(null, null)
                notificationManager.createNotificationChannel(channel)
            }

            // Every start uses the same bundled zip resource with forced DFU, bond kept and
            // foreground mode. setDisableNotification(true) turns off the library's own progress
            // notification.
            DfuServiceInitiator(address)
                .setForceDfu(true)
                .setZip(zipResId)
                .setDisableNotification(true)
                .setKeepBond(true)
                .setForeground(true)
                .start(context, DfuService::class.java)
        }

        // The address restricts which device's progress events reach the listener.
        override fun registerProgressListener(listener: DfuProgressListener, address: String) {
            DfuServiceListenerHelper.registerProgressListener(
                context, listener, address
            )
        }

        override fun unregisterProgressListener(listener: DfuProgressListener) {
            DfuServiceListenerHelper.unregisterProgressListener(
                context, listener
            )
        }
    }

}
