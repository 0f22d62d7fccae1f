/*
 * Opens the sum editor for one sum of the chart and writes a changed result back. The page's
 * fields are copied into a field list, and the dialog receives the chart's sum list and the page's
 * locale and view mode. When the dialog closes, a result that differs from the edited sum replaces
 * it at the same index, and that row of the sum table is redrawn.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.remote.gui.modules.adhoc.components.SumEditDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class SumDialogAction implements ActionListener {

    final SumVO sum;
    final ChartPage.SumCellRenderer parent;

    SumDialogAction( ChartPage.SumCellRenderer o, SumVO s ) {
        parent = o;
        sum = s;
    }

    public void actionPerformed( ActionEvent event ) {

        // Every entry in the page's fields must be a FieldVO, or the cast throws
        // ClassCastException; a null list gives an empty field list.
        List<FieldVO> fields = new ArrayList<>( parent.owner.fields == null ? 0 : parent.owner.fields.size() );
        if( parent.owner.fields != null ) {
            for( Iterator<VO> i = parent.owner.fields.iterator(); i.hasNext(); ) {
                FieldVO vo = (FieldVO)i.next();
                fields.add( vo );
            }
        }

        final SumEditDialog w = new SumEditDialog( sum, parent.owner.messages, parent.owner.getContext().getLocale(), fields, parent.owner.chart.getSums(), parent.owner.getContext().isDataViewMode(), true );
        // The dialog is added to the default window's content so it shows above the page.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( w );
        w.addWindowPaneListener( new WindowPaneListener() {

            public void windowPaneClosing( WindowPaneEvent event ) {
                // A cancelled dialog returns the original sum, which equals itself, so nothing is
                // replaced.
                SumVO result = w.getResult();
                // replace the edited sum only if the dialog changed it
                if( !result.equals( sum ) ) {
                    // indexOf finds the first sum in the chart's list that equals the edited one,
                    // and only that row is replaced and redrawn.
                    int index = parent.owner.chart.getSums().indexOf( sum );
                    parent.owner.chart.getSums().set( index, result );
                    parent.owner.sumTable.getTableModel().fireTableRowsUpdated( index, index );
                }
            }
        } );
    }

}
