/*
 * Holds the single field, and its source window, currently picked for linking; setSelection
 * replaces both together, clear resets both to null, and hasField checks only the field.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.FieldVO;

public class LinkSelection {

    private FieldVO field = null;

    private TableSourceWindow panel = null;

    public boolean hasField() {
        return field != null;
    }

    public FieldVO getField() {
        return field;
    }

    public TableSourceWindow getPanel() {
        return this.panel;
    }

    public void setSelection( FieldVO field, TableSourceWindow panel ) {
        this.field = field;
        this.panel = panel;
    }

    public void clear() {
        this.field = null;
        this.panel = null;
    }

}
