package com.inet.gwt.common.client.widgets.filechooser;

import com.google.gwt.view.client.SingleSelectionModel;
import com.inet.gwt.common.client.i18n.CommonMessages;
import com.inet.gwt.common.shared.model.filechooser.DirectoryItem;

/**
 * Only valid nodes should be selected. This overwrite prevents the selection of pseudo entries
 * "LoadingDirectories" and "NoDirectories" which are used as placeholder and special values.
 */
class AClosure extends SingleSelectionModel<DirectoryItem> {

    AClosure() {
        super();
    }

    /**
     * Ignores the item when its path equals the loading text or is blank after trimming. This also
     * applies to deselection. A null item or null path throws.
     */
    public void setSelectedIfReal(DirectoryItem item, boolean selected) {
        if (!item.getPath().equalsIgnoreCase(CommonMessages.INSTANCE.fileChooser_LoadingDirectories())
                && !item.getPath().trim().isEmpty()) {
            super.setSelected(item, selected);
        }
    }

    @Override
    public void setSelected(DirectoryItem item, boolean selected) {
        // All selections, including those from the tree, go through the filter.
        setSelectedIfReal(item, selected);
    }
}
