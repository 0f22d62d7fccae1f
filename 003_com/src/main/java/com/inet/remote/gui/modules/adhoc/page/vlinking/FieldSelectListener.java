package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.FieldVO;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class FieldSelectListener implements ActionListener {
    private final FieldVO field;

    private final TableSourceWindow panel;

    private final int row;

    /**
     * Create a listener that selects a field of a panel for linking
     * 
     * @param panel
     *            the panel the field belongs to
     * @param row
     *            the row of the field in the field table
     * @param field
     *            the field to select
     */
    public FieldSelectListener( TableSourceWindow panel, int row, FieldVO field ) {
        this.panel = panel;
        this.row = row;
        this.field = field;
    }

    /**
     * The selection is stored before the refresh so that the refreshed panel can show it.
     */
    public void actionPerformed( ActionEvent ae ) {
        panel.getLinkingPage().getLinkState().setSelection( field, panel );
        panel.refresh();
        // The row is selected after the refresh, so that the refresh cannot drop the selection
        // again.
        panel.getFieldTable().getSelectionModel().setSelectedIndex( row, true );
    }
}
