/*
 * Updates the selected-SKU draft when one option is toggled, and clears the all-selected flag.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

internal class PharmacySkuToggle(
    private val options: List<AssortmentSku>,
    private val sku: AssortmentSku,
    private val all: MutableState<Boolean>,
    private val draft: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        draft.value =
            if (all.value) {
                options.map(AssortmentSku::sku).toSet() - sku.sku
            } else {
                if (checked) {
                    draft.value + sku.sku
                } else {
                    draft.value - sku.sku
                }
            }
        all.value = false
    }
}
