/*
 * Opens a modal sum editor for one sum of the chart and writes the result back when the editor
 * closes. The page's VOs become the selectable fields, and the chart's sums are passed in for name
 * checks. On closing, the edited sum replaces the original in the chart's list only if it differs,
 * and then the matching row of the data table is redrawn.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.remote.gui.modules.adhoc.components.SumFieldDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Action listener that opens a dialog to edit a sum.
 */
class AClosure8 implements ActionListener {
    /** The sum being edited. */
    final SumVO              sum;

    final ChartPage.SumCellRenderer    cellRenderer;

    /**
     * Create a dialog creator specifically for the given sum.
     *
     * @param sum
     *            the sum to edit
     */
    AClosure8( ChartPage.SumCellRenderer cellRenderer, SumVO sum ) {
        this.cellRenderer = cellRenderer;
        this.sum = sum;
    }

    /** {@inheritDoc} */
    public void actionPerformed( ActionEvent e ) {
        // The list is sized to the page VOs, and a null page list gives an empty field list.
        List<FieldVO> adhocFields = new ArrayList<FieldVO>(cellRenderer.chartPage.pageVOs != null ? cellRenderer.chartPage.pageVOs.size() : 0);
        if (cellRenderer.chartPage.pageVOs != null) {
            for (Iterator<VO> it = cellRenderer.chartPage.pageVOs.iterator();it.hasNext();) {
              VO fieldVO = it.next();
              // Every page VO must be a FieldVO; the cast fails otherwise.
              adhocFields.add( (FieldVO)fieldVO );
            }
        }
        // The final true shows the name field and its auto-name checkbox in the dialog.
        final SumFieldDialog sumDialog = new SumFieldDialog( this.sum, cellRenderer.chartPage.messages, cellRenderer.chartPage.getViewContext().getLocale(), adhocFields, cellRenderer.chartPage.chartVO.getSums(),
                cellRenderer.chartPage.getViewContext().isDataViewMode(), true );
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( sumDialog );
        sumDialog.addWindowPaneListener( new WindowPaneListener() {
            public void windowPaneClosing( WindowPaneEvent e ) {
              SumVO returnSum = sumDialog.getResult();
              // getResult returns the original sum on cancel, so an unchanged or cancelled edit
              // leaves the chart alone.
              if (!returnSum.equals(AClosure8.this.sum)) {
                int index = AClosure8.this.cellRenderer.chartPage.chartVO.getSums().indexOf(AClosure8.this.sum);
                // Replaces the sum at its original position, so the order of the sums is kept.
                AClosure8.this.cellRenderer.chartPage.chartVO.getSums().set(index, returnSum);
                AClosure8.this.cellRenderer.chartPage.chartDataTable.getDataModel().fireTableRowsUpdated(index, index);
              }
            }
        } );
    }
}
