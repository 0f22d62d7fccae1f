package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CrosstabWriter;

import java.awt.Rectangle;

/**
 * This class is used to write the {@link CrosstabModelView}s into the page
 */
public class CrosstabModelWriter extends CrosstabModelIterator {

    private final CrosstabWriter tableWriter;

    private final CrossTab crosstab;

    /**
     * Creates a new writer.
     * 
     * @param crosstab the crosstab element
     * @param crosstabModel the targeted crosstab model
     * @param tableWriter the {@link CrosstabWriter} to write the rendered result to
     */
    public CrosstabModelWriter(CrossTab crosstab, CrosstabModel crosstabModel, CrosstabWriter tableWriter) {
        super(crosstabModel);
        this.crosstab = crosstab;
        this.tableWriter = tableWriter;
    }

    @Override
    protected int writeNextTableView(CrosstabModelView view, int destX, int destY) throws ReportException {
        writeTableHeader(view, destX, destY);
        writeTableRows(view);
        writeTableFooter();
        int height = view.getHeight();
        // An empty view, e.g. after a too wide or too high error, must report 0 so the caller
        // treats it as nothing written.
        if (height == 0) {
            return 0;
        }

        // Add the space needed for the bottom border.
        return height + tableWriter.getBottomBorderHeight(crosstab);
    }

    /**
     * Writes the start part of the table.
     * 
     * @param view the view to write
     * @param destX the x position of the table
     * @param destY the y position of the table
     */
    void writeTableHeader(CrosstabModelView view, int destX, int destY) {

        // Write start table
        tableWriter.writeStartTable(destX, destY, view.getColumnWidths(), view.getRowHeights(), view.getAdornment(),
                GeneralPropertiesUtils.evalHyperlinkURL(crosstab), GeneralPropertiesUtils.evalToolTip(crosstab));
    }

    /**
     * Writes the end part of the table.
     */
    void writeTableFooter() {
        // Write end table
        tableWriter.writeEndTable();
    }

    /**
     * Writes the content of the table.
     * 
     * @param view the view to write
     * @throws ReportException
     */
    void writeTableRows(CrosstabModelView view) throws ReportException {
        int[] rowHeights = view.getRowHeights();
        int[] columnWidths = view.getColumnWidths();

        /*
         * This method iterates over all rows and columns within the view and gets the corresponding cell from the
         * crosstab model. The column and row index is always relative to the view. It's mean the view offset for each
         * call of getCellByIndex is always done in the accessed view.
         */
        for (int rowIndex = 0; rowIndex < rowHeights.length; rowIndex++) {
            tableWriter.writeStartRow();
            for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                AbstractCrosstabModelCell cellModel = view.getCellByIndex(columnIndex, rowIndex);
                if (cellModel != null) {
                    CellAdornment cellAdornment = getCellAdornment(cellModel);
                    // we have to check the sub classes of AbstractCrosstabModelCell.
                    if (cellModel instanceof CrosstabModelDescriptionSectionCell) {
                        CrosstabModelDescriptionSectionCell descriptionSectionCell =
                            (CrosstabModelDescriptionSectionCell) cellModel;
                        CrossTabDescriptionSection descriptionSection = descriptionSectionCell.getDescriptionSection();
                        tableWriter.writeDescriptionCell(descriptionSection, 0, 0, descriptionSectionCell
                                .getColumnSpan(), descriptionSectionCell.getRowSpan(), descriptionSectionCell
                                .getHeight(), cellAdornment);
                    } else if (cellModel instanceof CrosstabModelLabel) {
                        // size the element to the spanned cells
                        CrosstabModelLabel label = (CrosstabModelLabel) cellModel;
                        int columnSpan = label.getColumnSpan();
                        int rowSpan = label.getRowSpan();
                        // The label element is sized to the sum of the widths and heights it
                        // spans, e.g. spans over widths 40 and 60 give 100.
                        int columnWidth = CrosstabModelHelper.calculateSum(columnWidths, columnIndex, columnIndex
                            + columnSpan);
                        int rowHeight = CrosstabModelHelper.calculateSum(rowHeights, rowIndex, rowIndex + rowSpan);
                        // A label touching the right or bottom edge of the table gives up its
                        // border size, so the border stays within the table size.
                        if (columnIndex + columnSpan - 1 == columnWidths.length - 1) {
                            columnWidth = columnWidth - label.getRightBorderSize();
                        }
                        if (rowIndex + rowSpan - 1 == rowHeights.length - 1) {
                            rowHeight = rowHeight - label.getBottomBorderSize();
                        }
                        Rectangle elementPosition = label.getElementPosition();
                        // The position is read before the call and restored after writing, because
                        // the label is reused for other views.
                        Element element = label.getUpdatedElement(elementPosition.x, elementPosition.y, columnWidth,
                                rowHeight);
                        tableWriter.writeCell(element, columnIndex, rowIndex, label.getColumnSpan(), label.getRowSpan(),
                                cellAdornment, label.getInsets());
                        label.setElementPosition(elementPosition);
                    } else if (cellModel instanceof CrosstabModelResultValue) {
                        CrosstabModelResultValue resultValueCell = (CrosstabModelResultValue) cellModel;
                        tableWriter.writeCell(resultValueCell.getElement(), columnIndex, rowIndex, 1, 1, cellAdornment,
                                resultValueCell.getInsets());
                    }
                }
            }
            tableWriter.writeEndRow();
        }
    }
}
