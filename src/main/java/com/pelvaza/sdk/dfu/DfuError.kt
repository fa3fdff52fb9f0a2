package com.pelvaza.sdk.dfu

public data class DfuError(val errorCode: Int, val message: String)
