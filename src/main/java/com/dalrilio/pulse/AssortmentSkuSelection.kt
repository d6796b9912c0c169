package com.dalrilio.pulse

import androidx.compose.runtime.MutableState

/**
 * Checkbox callback that keeps the draft set of selected SKU codes in step.
 */
class AssortmentSkuSelection(
    private val sku: AssortmentSku,
    private val draftDelegate: MutableState<Set<String>>
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        val selected = p1
        // Set semantics make adding a present code or removing an absent one a no-op.
        draftDelegate.value = if (selected) draftDelegate.value + sku.sku else draftDelegate.value - sku.sku
    }

}
