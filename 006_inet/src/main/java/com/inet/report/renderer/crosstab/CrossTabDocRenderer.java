/*
 * Draws one section layout of a crosstab as a table through a document controller. layoutTable
 * opens the table with the layout's column widths and row heights, then walks every grid position
 * row by row and adds the cell found there, then closes the table. Each cell is handled by its
 * runtime type: description cells, spanning cells that are laid out again at their combined size,
 * and plain single cells. The returned height includes the controller's table spacing, except for
 * an empty section.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;

/**
 * Renders the CrossTab to the given controller.
 */
public class CrossTabDocRenderer extends CrossTabRenderer
{
  /**
   * Source of the table style and format, and the key for asking the controller for table spacing.
   */
  private final CrossTab crossTab;

  private final com.inet.report.renderer.doc.controller.DocumentController controller;

  /**
   * Creates a new instance for the given {@link CrossTab}.
   *
   * @param crossTab   the {@link CrossTab} to render
   * @param layout     the {@link CrossTabLayoutContext} containing all settings.
   * @param controller the {@link com.inet.report.renderer.doc.controller.DocumentController} to render to
   */
  public CrossTabDocRenderer( CrossTab crossTab, CrossTabLayoutContext layout, com.inet.report.renderer.doc.controller.DocumentController controller )
  {
    super( layout );
    this.crossTab = crossTab;
    this.controller = controller;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int layoutTable( CrossTabSectionLayout sectionLayout, int startColumn, int startRow ) throws ReportException
  {
    // The controller gets its calls in a fixed order: startTable, then the rows and cells, then
    // endTable.
    setupCells( sectionLayout, startColumn, startRow );
    renderCells( sectionLayout );
    finishLayout();
    int result = sectionLayout.getHeight();
    // A section with no height returns 0, so an empty table adds no spacing below it.
    if(result == 0)
    {
      return 0;
    }
    return result + controller.getTableSpacing( crossTab );
  }

  /**
   * Opens the controller table at the given start column and row, using the section's grid sizes
   * and the crosstab's style and format.
   */
  void setupCells( CrossTabSectionLayout sectionLayout, int startColumn, int startRow )
  {
    // set up the cells
    controller.startTable( startColumn, startRow, sectionLayout.getColumnWidths(), sectionLayout.getRowHeights(), sectionLayout.getDocument(),
                  RendererUtils.getCrossTabStyle( this.crossTab ), RendererUtils.getCrossTabFormat( this.crossTab ) );
  }

  void finishLayout()
  {
    controller.endTable();
  }

  /**
   * Each grid row is wrapped in startRow/endRow, and every column index of that row is visited
   * inside it.
   */
  void renderCells( CrossTabSectionLayout sectionLayout ) throws ReportException
  {
    int[] rowHeights = sectionLayout.getRowHeights();
    int[] columnWidths = sectionLayout.getColumnWidths();

    // Render the table cells and the row groupings
    for(int j = 0; j < rowHeights.length; j++)
    {
      // Start a new row grouping
      controller.startRow();

      // Render the table cells
      for(int i = 0; i < columnWidths.length; i++)
      {
        // Grid positions that have no cell are skipped and add nothing to the controller.
        CrossTabCell cell = sectionLayout.findCell( i, j );
        if(cell != null)
        {
          Adornment adornment = createBorderStyle( cell );
          if(cell instanceof CrossTabDescriptionCell)
          {
            CrossTabDescriptionCell descriptionCell = (CrossTabDescriptionCell)cell;
            // descriptor cell
            CrossTabDescriptionSection section = descriptionCell.getDescriptionSection();
            controller.addDescriptionCell( section,
                          0, 0, descriptionCell.getColumnSpan(), descriptionCell.getRowSpan(), descriptionCell.getHeight(), adornment );
          }
          else if(cell instanceof CrossTabSpanCell)
          {
            // A spanning cell gets its element laid out again at the full size of every row and
            // column it covers.
            CrossTabSpanCell metricCell = (CrossTabSpanCell)cell;

            // Get the number of columns this metric cell should span.
            int span = metricCell.getColumnSpan();
            int rowSpan = metricCell.getRowSpan();
            int width = CrossTabArrays.sum( columnWidths, i, i + span );
            int height = CrossTabArrays.sum( rowHeights, j, j + rowSpan );
            // The last spanned column is i + span - 1; with 3 columns, a cell at i = 1 with span 2
            // ends at column 2, the last one, so its right border width is taken off the width.
            if(i + span - 1 == columnWidths.length - 1)
            {
              width -= metricCell.getRightBorderWidth();
            }
            if(j + rowSpan - 1 == rowHeights.length - 1)
            {
              height -= metricCell.getBottomBorderWidth();
            }
            // The bounds are read before layoutElement and set back afterwards, so the cell keeps
            // its original position.
            Rectangle bounds = metricCell.getBounds();
            Element element = metricCell.layoutElement( bounds.x, bounds.y, width, height );
            controller.addCell( element,
                          i, j, metricCell.getColumnSpan(), metricCell.getRowSpan(), adornment, metricCell.getInsets() );
            metricCell.setBounds( bounds );
          }
          else if(cell instanceof CrossTabCell2)
          {
            // A plain cell always fills exactly one grid position.
            CrossTabCell2 cell2 = (CrossTabCell2)cell;
            // normal cell
            controller.addCell( cell2.getElement(), i, j, 1, 1, adornment, cell2.getInsets() );
          }
        }
      }

      // end the row grouping
      controller.endRow();

    }
  }

}
