/*
 * Describes a firmware build by integer code, name and variant.
 */
package com.pelvaza.sdk.ble.data

data class FirmwareVersion(
    val versionCode: Int,
    val versionName: String,
    val variant: String,
)
