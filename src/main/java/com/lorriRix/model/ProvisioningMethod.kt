/*
 * Lists the two provisioning methods, on the device or by PC link.
 */
package com.lorriRix.model

enum class ProvisioningMethod {
    ON_DEVICE,
    PC_LINK
}
