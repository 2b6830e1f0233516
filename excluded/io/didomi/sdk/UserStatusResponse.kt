/*
 * Holds a user's purposes and vendors, split into enabled and disabled sets, once for consent and
 * once for LI; as a data class it compares by value.
 */
package io.didomi.sdk

import io.didomi.sdk.models.InternalPurpose
import io.didomi.sdk.models.InternalVendor

data class UserStatusResponse(
    val enabledConsentPurposes: Set<InternalPurpose>,
    val disabledConsentPurposes: Set<InternalPurpose>,

    val enabledLIPurposes: Set<InternalPurpose>,
    val disabledLIPurposes: Set<InternalPurpose>,

    val enabledConsentVendors: Set<InternalVendor>,
    val disabledConsentVendors: Set<InternalVendor>,

    val enabledLIVendors: Set<InternalVendor>,
    val disabledLIVendors: Set<InternalVendor>
)
