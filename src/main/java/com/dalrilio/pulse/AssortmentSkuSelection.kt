/*
 * Adds or removes one SKU code in a shared draft set according to the selected flag. Each call
 * assigns a new set, so Compose sees the change, and adding a code that is already present leaves
 * the set equal.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

class AssortmentSkuSelection(
    private val sku: AssortmentSku,
    private val draftState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        draftState.value = if (selected) draftState.value + sku.sku else draftState.value - sku.sku
    }

}
