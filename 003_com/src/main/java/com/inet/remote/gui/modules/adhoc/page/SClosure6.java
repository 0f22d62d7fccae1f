/*
 * Opens a SumFieldDialog for one crosstab sum when its action fires, and writes the edited sum
 * back when the dialog closes. The dialog gets the page's fields (pageData cast to FieldVO),
 * messages, locale, the crosstab's current sums and the data-view flag. On closing, a result that
 * differs from the original by equals replaces it at the same list index, and the table model is
 * told that this row changed.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.remote.gui.modules.adhoc.components.SumFieldDialog;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Listener to open dialog with user settings if click on the sum operation of an column
 *
 */
class SClosure6 implements ActionListener {

    final SumVO sum;

    final CrosstabPage.SumCellRenderer renderer;

    SClosure6( CrosstabPage.SumCellRenderer renderer, SumVO sum ) {
        this.renderer = renderer;
        this.sum = sum;
    }

    public void actionPerformed( ActionEvent e ) {

        // Sized to pageData; a null pageData gives an empty field list rather than skipping the
        // dialog.
        List<FieldVO> fields =
            new ArrayList<FieldVO>( ( renderer.page.pageData != null ) ? renderer.page.pageData.size() : 0 );
        if( renderer.page.pageData != null ) {
            for( VO fieldVO : renderer.page.pageData ) {
                fields.add( (FieldVO)fieldVO );
            }
        }
        final SumFieldDialog sumDialog =
            new SumFieldDialog( sum, renderer.page.messages, renderer.page.getViewContext().getLocale(), fields,
                                renderer.page.crosstab.getSums(), renderer.page.getViewContext()
                                    .isDataViewMode(), false );
        // The dialog is added to the active window's content, and the listener below acts only
        // when the pane is closing.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( sumDialog );

        sumDialog.addWindowPaneListener( new WindowPaneListener() {

            @Override
            public void windowPaneClosing( WindowPaneEvent event ) {
                SumVO newSum = sumDialog.getResult();
                if( !newSum.equals( sum ) ) {
                    // The original SumVO is looked up with indexOf, so it must still be in the sum
                    // list; its position is also the single table row that gets repainted.
                    int index = renderer.page.crosstab.getSums().indexOf( sum );
                    renderer.page.crosstab.getSums().set( index, newSum );
                    renderer.page.dataTable.getTableModel().fireTableRowsUpdated( index, index );
                }
            }
        } );
    }

}
