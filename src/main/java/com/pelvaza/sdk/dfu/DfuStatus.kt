/*
 * Update lifecycle stages; the flag marks NONE and the three final outcomes as not in progress.
 */
package com.pelvaza.sdk.dfu

enum class DfuStatus(val inProgress: Boolean) {
  NONE(false),
  INITIATED(true),
  CONNECTING(true),
  CONNECTED(true),
  DISCONNECTING(true),
  DISCONNECTED(true),
  ENABLING_DFU_MODE(true),
  VALIDATING_FIRMWARE(true),
  DFU_STARTING(true),
  DFU_STARTED(true),
  DFU_UPLOADING(true),
  DFU_COMPLETED(false),
  DFU_FAILED(false),
  DFU_ABORTED(false),
}
