/*
 * Tracks one firmware update at a time and fans its progress out to SDK listeners. startDfu
 * registers the session itself as the Nordic progress listener, then starts the service. Each
 * library callback maps to a DfuStatus through updateState, which notifies listeners only when the
 * status changes. Completion, abort and error unregister the session and send a final callback.
 * Public methods and callbacks are synchronized on the session, so state reads and writes do not
 * interleave.
 */
package com.pelvaza.sdk.dfu.ota

import com.pelvaza.sdk.common.SdkLogger
import com.pelvaza.sdk.dfu.PelvazaDfu
import com.pelvaza.sdk.dfu.DfuError
import com.pelvaza.sdk.dfu.DfuListener
import com.pelvaza.sdk.dfu.DfuState
import com.pelvaza.sdk.dfu.DfuStatus
import no.nordicsemi.android.dfu.DfuProgressListener
import java.util.concurrent.CopyOnWriteArrayList

internal class DfuSession(private val dfuController: DfuController, private val logger: SdkLogger): PelvazaDfu(), DfuProgressListener {

    /**
     * The copy-on-write list lets listeners be iterated while another thread adds or removes one,
     * without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<DfuListener>()
    /**
     * Begins as NONE with no address and is replaced as a whole object in updateState.
     */
    private var state: DfuState = DfuState(DfuStatus.NONE)

    override val dfuState: DfuState @Synchronized get() = state

    @Synchronized
    override fun startDfu(address: String) {
        logger.i(SdkLogger.DFU, "[$address] Start DFU")
        // A second start while isInProgress reports true throws instead of queueing.
        if (state.isInProgress()) throw IllegalStateException("DFU already in progress")
        // Registering before starting the service means the earliest callbacks from the service
        // are not missed.
        dfuController.registerProgressListener(this, address)
        dfuController.startDfuService(address)
        // INITIATED is set only after the service launch returns, so if startDfuService throws,
        // the previous state is kept.
        updateState(DfuState(DfuStatus.INITIATED, address))
    }

    @Synchronized
    override fun addDfuListener(listener: DfuListener) {
        listeners.add(listener)
    }

    @Synchronized
    override fun removeDfuStatusListener(listener: DfuListener) {
        listeners.remove(listener)
    }

    //region DfuProgressListener

    @Synchronized
    override fun onDeviceConnecting(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Device connecting...")
        updateState(DfuState(
            DfuStatus.CONNECTING, address
        ))
    }

    @Synchronized
    override fun onDeviceConnected(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Device connected.")
        updateState(DfuState(
            DfuStatus.CONNECTED, address
        ))
    }

    @Synchronized
    override fun onDfuProcessStarting(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Starting DFU...")
        updateState(DfuState(
            DfuStatus.DFU_STARTING, address
        ))
    }

    @Synchronized
    override fun onDfuProcessStarted(address: String) {
        logger.d(SdkLogger.DFU, "[$address] DFU started.")
        updateState(DfuState(
            DfuStatus.DFU_STARTED, address
        ))
    }

    @Synchronized
    override fun onEnablingDfuMode(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Switching to DFU mode...")
        updateState(DfuState(
            DfuStatus.ENABLING_DFU_MODE, address
        ))
    }

    @Synchronized
    override fun onProgressChanged(
        address: String,
        percent: Int,
        speed: Float,
        avgSpeed: Float,
        currentPart: Int,
        partsTotal: Int
    ) {
        logger.v(SdkLogger.DFU, "[$address] Upload progress: $currentPart/$partsTotal, $percent% completed")
        // Percent is stored in the state, but the status stays DFU_UPLOADING. So only the first
        // progress event triggers onDfuStatusChanged, and later percentages reach listeners only
        // through onUploadProgress below.
        updateState(DfuState(
            DfuStatus.DFU_UPLOADING, address, null, percent
        ))
        listeners.forEach {
            it.onUploadProgress(address, percent, currentPart, partsTotal)
        }
    }

    @Synchronized
    override fun onFirmwareValidating(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Validating firmware...")
        updateState(DfuState(
            DfuStatus.VALIDATING_FIRMWARE, address
        ))
    }

    @Synchronized
    override fun onDeviceDisconnecting(address: String?) {
        logger.d(SdkLogger.DFU, "[$address] Disconnecting...")
        updateState(DfuState(
            DfuStatus.DISCONNECTING, address
        ))
    }

    @Synchronized
    override fun onDeviceDisconnected(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Disconnected.")
        updateState(DfuState(
            DfuStatus.DISCONNECTED, address
        ))
    }

    @Synchronized
    override fun onDfuCompleted(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Completed.")
        // Unregistering first stops further library events for this session. The final state
        // always carries 100 percent, whatever progress was last reported.
        dfuController.unregisterProgressListener(this)
        updateState(DfuState(
            DfuStatus.DFU_COMPLETED, address, null, 100
        ))
        listeners.forEach {
            it.onDfuCompleted(address)
        }
    }

    @Synchronized
    override fun onDfuAborted(address: String) {
        logger.d(SdkLogger.DFU, "[$address] Aborted.")
        dfuController.unregisterProgressListener(this)
        updateState(DfuState(
            DfuStatus.DFU_ABORTED, address
        ))
        // Listeners learn of an abort through the abort callback
        listeners.forEach {
            it.onDfuAborted(address)
        }
    }

    @Synchronized
    override fun onError(address: String, errorCode: Int, errorType: Int, message: String?) {
        logger.d(SdkLogger.DFU, "[$address] Error $errorCode (type = $errorType): $message")
        dfuController.unregisterProgressListener(this)
        // A null message is replaced with text built from the code; for example, code 4 becomes
        // "DFU error 4".
        val error = DfuError(errorCode, message ?: "DFU error $errorCode")
        updateState(DfuState(
            DfuStatus.DFU_FAILED, address, error
        ))
        listeners.forEach {
            it.onDfuFailed(address, error)
        }
    }

    //endregion


    //region State utils

    fun updateState(newState: DfuState) {
        // Equal states are dropped. Status listeners fire only when the status differs and the new
        // state has an address. For example, DFU_UPLOADING 40 to DFU_UPLOADING 60 updates the
        // state silently, while DFU_STARTED to DFU_UPLOADING notifies. The method is not
        // synchronized itself; every caller shown here already holds the session lock.
        if (state == newState) return
        val oldStatus = state.status
        state = newState
        val address = newState.address
        val status = newState.status
        // The comparison uses the status captured before state was overwritten.
        if (address != null && oldStatus != status) {
            for (listener in listeners) {
                listener.onDfuStatusChanged(address, status)
            }
        }
    }
    //endregion
}
