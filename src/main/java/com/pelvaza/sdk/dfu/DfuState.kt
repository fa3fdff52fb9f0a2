/*
 * Snapshot of an update: status plus optional address, error and percentage; every check derives
 * from status.
 */
package com.pelvaza.sdk.dfu

data class DfuState(
    val status: DfuStatus,
    val address: String? = null,
    val error: DfuError? = null,
    val progressPercentage: Int = 0,
) {
  fun isInProgress(): Boolean = status.inProgress

  val isSuccessful: Boolean
    get() = status == DfuStatus.DFU_COMPLETED

  val isFailed: Boolean
    get() = status == DfuStatus.DFU_FAILED

  val isAborted: Boolean
    get() = status == DfuStatus.DFU_ABORTED
}
