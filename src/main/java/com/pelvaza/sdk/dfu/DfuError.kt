/*
 * Data holder pairing a numeric error code with its message.
 */
package com.pelvaza.sdk.dfu

data class DfuError(val errorCode: Int, val message: String)
