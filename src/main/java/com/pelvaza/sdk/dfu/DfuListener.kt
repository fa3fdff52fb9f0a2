/*
 * Callbacks for one firmware update, each keyed by device address; progress reports a percentage
 * and part counts.
 */
package com.pelvaza.sdk.dfu

interface DfuListener {
  fun onDfuStatusChanged(address: String, status: DfuStatus)

  fun onUploadProgress(
      address: String,
      percentage: Int,
      part: Int,
      totalParts: Int,
  )

  fun onDfuCompleted(address: String)

  fun onDfuFailed(
      address: String,
      error: DfuError,
  )

  fun onDfuAborted(address: String)
}
