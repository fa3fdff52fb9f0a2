/*
 * Sends verbose, debug and info messages to Android Log; open so subclasses can redirect any
 * level.
 */
package com.pelvaza.sdk.common

import android.util.Log

open class SdkLogger {
  open fun v(tag: String, message: String) {
    Log.v(tag, message)
  }

  open fun d(tag: String, message: String) {
    Log.d(tag, message)
  }

  open fun i(tag: String, message: String) {
    Log.i(tag, message)
  }

  companion object {
    const val DFU = "PelvazaDfu"
  }
}
