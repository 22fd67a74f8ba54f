package com.nortedex.f22share.callbacks;

/**
 * Click on an item of the editor's bottom list.
 * itemType: 102 for an element (background), 103 for a stats option; index: the item's position.
 */
public interface OnViewHolderClickListener {
    int ITEM_TYPE_ELEMENT = 102;
    int ITEM_TYPE_STATS = 103;

    void onViewHolderClick(int itemType, int index);
}
