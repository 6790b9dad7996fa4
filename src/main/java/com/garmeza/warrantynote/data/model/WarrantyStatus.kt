/*
 * Four warranty states; WarrantyRiskBucket's expired bucket tests for EXPIRED.
 */
package com.garmeza.warrantynote.data.model

enum class WarrantyStatus {
    ACTIVE,
    EXPIRING_SOON,
    EXPIRED,
    UNKNOWN
}
