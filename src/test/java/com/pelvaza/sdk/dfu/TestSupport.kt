/*
 * Shared test helpers: a fixed device address, a reset of PelvazaDfu's static state, and a
 * listener that records every callback as text.
 */
package com.pelvaza.sdk.dfu

const val ADDRESS = "C4:7C:8D:6A:12:3F"

fun resetPelvazaDfu() {
  // Nulls the private static fields by reflection, so each test can call initialize again.
  for (name in listOf("instance", "config")) {
    PelvazaDfu::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
  }
}

class RecordingListener : DfuListener {
  val events = ArrayList<String>()

  override fun onDfuStatusChanged(address: String, status: DfuStatus) {
    events += "$address $status"
  }

  override fun onUploadProgress(address: String, percentage: Int, part: Int, totalParts: Int) {
    events += "$address $percentage% $part/$totalParts"
  }

  override fun onDfuCompleted(address: String) {
    events += "$address completed"
  }

  override fun onDfuFailed(address: String, error: DfuError) {
    events += "$address failed ${error.errorCode}"
  }

  override fun onDfuAborted(address: String) {
    events += "$address aborted"
  }
}
