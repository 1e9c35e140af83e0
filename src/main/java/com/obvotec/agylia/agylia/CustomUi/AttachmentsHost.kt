package com.obvotec.agylia.agylia.CustomUi

/**
 * A screen whose controls are switched off while an item's access or purchase is pending, and on
 * again once the item may be used (CatalogueItem.requestAccess / purchase call it back).
 */
interface AttachmentsHost {
    /**
     * Called with the billing service's paid answer for the item. True switches the controls on.
     */
    fun setControlsEnabled(enabled: Boolean)
}
