/*
 * Assembles a whole cross tab from a description section, top and left labels, and body cell
 * arrays. The constructor builds the description, the column axis, the row axis and the body,
 * giving each this model, the same repeat level and the same settings. It then runs initialize to
 * align sizes and applyBackColors to tint body cells. createValueElement turns field elements into
 * cached copies whose value is set per call, after the shared row source is moved to the given
 * row.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.ReportStartup;
import com.inet.report.ValueField;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.od.ValueFormatter;
import com.inet.report.rowsource.RowSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossTabModel
{

	private final CrossTabDescriptionModel descriptionModel;

	private final CrossTabAxis columnModel;

	private final CrossTabAxis rowModel;

	private final CrossTabBodyModel bodyModel;

	private final DocStyle documentStyle;

	private final CrossTabOptions2 settings;

	private final RowSource rowSource;

	private int columnCount;

	private int rowCount;

	/**
	 * Repeat count passed to every part. applyBackColors also uses it to scale body indices to
	 * label indices.
	 */
	private int level;

	private final CrossTabContext options;

	/**
	 * Keyed by the original field element, so each element is unwrapped and given a new ValueField
	 * only once.
	 */
	private final Map<FieldElement, FieldElement> fieldCopies = new HashMap<>();

	public CrossTabModel(CrossTabDescriptionSection descriptionSection, List<CrossTabLabel> topLabels, List<CrossTabLabel> leftLabels, CrossTabCellArray[][] cells, int level, CrossTabOptions2 settings, RowSource rowSource, CrossTabContext options)
	{
		this.settings = settings;
		this.rowSource = rowSource;
		this.options = options;
		documentStyle = settings.getCellStyle();
		this.level = level;
		// Passed to every grid config as its no-line-width flag, which makes all line widths 0.
		boolean opaque = options.isOpaque();
		descriptionModel = CrossTabDescriptionFactory.createDescriptionModel(descriptionSection, level, settings, this, opaque);

		columnModel = CrossTabAxisFactory.createAxis(topLabels, false, level, settings, this, opaque);
		rowModel = CrossTabAxisFactory.createAxis(leftLabels, true, level, settings, this, opaque);
		bodyModel = CrossTabBodyFactory.createBody(cells, level, settings, this, opaque);
		// Both steps need all four parts built: initialize reads their sizes, and applyBackColors
		// reads body cells and axis labels.
		initialize();
		applyBackColors();
	}

	Element createValueElement(Element element, Object value, int rowIndex)
	{
		// Elements other than field elements are returned unchanged.
		if (!(element instanceof FieldElement))
		{
			return element;
		}
		// The seek happens on every call, including when a cached copy is reused.
		rowSource.seek(rowIndex);
		FieldElement fieldElement = (FieldElement)element;
		// first check if a copy of this field were created already for the
		// given element
		FieldElement valueElement = fieldCopies.get(fieldElement);
		if (valueElement == null)
		{
			valueElement = ReportStartup.getUnwrappedElement(fieldElement);
			ValueField field = new ValueField();
			field.setValueType(fieldElement.getField().getValueType());
			// For type 12, the copy also gets the root of the source group, and that group is
			// pointed back at the new field.
			if (fieldElement.getField().getType() == 12)
			{
				Group group = ReportStartup.getGroupRoot(fieldElement.getField().getGroup());
				field.setGroup(group);
				group.setField(field);
				field.setType(fieldElement.getField().getType());
			}
			valueElement.setField(field);
			fieldCopies.put(fieldElement, valueElement);
		}
		((ValueField)valueElement.getField()).setValue(value);
		return valueElement;
	}

	private void initialize()
	{
		int[] columnWidth = columnModel.getColumnWidths();
		columnModel.getRowHeights();
		rowModel.getColumnWidths();
		int[] rowHeight = rowModel.getRowHeights();

		columnCount = columnModel.getColumnCount();
		rowCount = rowModel.getRowCount();

		// if cell width and height are determined by text and content width,
		// then extend description section cell
		// and determine size
		if (columnCount > 0 && rowCount > 0)
		{
			int width = descriptionModel.getWidth();
			int height = descriptionModel.getHeight();
			// determine original width and height of description section
			CrossTabDescriptionCell descriptionCell = descriptionModel.getDescriptionCell(0, 0);
			// Both counts are positive here, so the spans equal the axis counts. The span-1
			// branches run only when an axis has exactly one column or row. In that case the width
			// or height becomes the sum of the whole axis array; for example, a single 300-wide
			// column gives width 300.
			descriptionCell.setColumnSpan(Math.max(columnCount, 1));
			descriptionCell.setRowSpan(Math.max(rowCount, 1));
			if (columnCount > 0 && descriptionCell.getColumnSpan() == 1)
			{
				width = CrossTabArrays.sum(columnWidth, 0, columnWidth.length);
			}
			if (rowCount > 0 && descriptionCell.getRowSpan() == 1)
			{
				height = CrossTabArrays.sum(rowHeight, 0, rowHeight.length);
			}
			descriptionModel.setWidth(width);
			descriptionModel.setHeight(height);
		}

		int[] bodyWidths = bodyModel.getColumnWidths();
		int[] bodyHeights = bodyModel.getRowHeights();
		// When the body has no sizes, the axes keep their own sizes and nothing is merged.
		if (bodyWidths == null || bodyWidths.length == 0 || bodyHeights == null || bodyHeights == null || bodyHeights.length == 0)
		{
			return;
		}

		// determine space by text and content
		CrossTabArrays.maxOfFirst(columnModel.getColumnTextWidths(), bodyModel.getColumnTextWidths());
		CrossTabArrays.maxOfFirst(rowModel.getRowTextHeights(), bodyModel.getRowTextHeights());
		CrossTabArrays.maxOfLast(columnModel.getColumnContentWidths(), bodyModel.getColumnContentWidths());
		CrossTabArrays.maxOfLast(rowModel.getRowContentHeights(), bodyModel.getRowContentHeights());
		// Recalculation must follow the merges above so that the new sizes include the merged text
		// and content measures.
		bodyModel.calculateSizes();
		columnModel.calculateSizes();
		rowModel.calculateSizes();

		// apply size to body, rows and columns
		int[] bodyW = bodyModel.getColumnWidths();
		int[] bodyH = bodyModel.getRowHeights();
		int[] columnW = rowModel.getColumnWidths();
		int[] rowH = columnModel.getRowHeights();
		CrossTabArrays.sumGroups(bodyW, columnW);
		CrossTabArrays.sumGroups(bodyH, rowH);
	}

	private void applyBackColors()
	{
		int cc = columnModel.getColumnCount();
		int rc = rowModel.getRowCount();
		// hs and vs scale body indices to label indices. With summaries horizontal and level 2,
		// body column 3 reads row-axis column 6; otherwise body row r reads column-axis row r * 2.
		int hs = 1;
		int vs = 1;
		if (settings.isSummaryHorizontal())
		{
			vs = level;
		}
		else
		{
			hs = level;
		}
		int backColor = -1;
		// With an opaque background, the style's color becomes the base and is cleared to -1 on
		// the style. After that, getBackColor reports -1.
		if (options.isOpaqueBackground())
		{
			if (documentStyle != null)
			{
				backColor = documentStyle.getBackColor();
				documentStyle.setBackColor(-1);
			}
		}

		boolean isShowInnerBorder = settings.isShowInnerBorder();
		boolean isShowOuterBorder = settings.isShowOuterBorder();

		boolean formatHeaders = !settings.isRepeatHeader();
		boolean formatFooters = !settings.isRepeatFooter();

		CrossTabCellArray[][] cells = bodyModel.getCells();
		if (cells == null)
		{
			return;
		}
		for (int r = 0; r < cells.length; r++)
		{
			// The label in the last column-axis column at the scaled row gives one group index for
			// the whole body row.
			CrossTabLabel columnLabel = (CrossTabLabel)columnModel.getCellForEdit(cc - 1, r * hs);
			int columnGroupIndex = columnLabel.getGroupIndex();

			for (int c = 0; c < cells[0].length; c++)
			{
				CrossTabCellArray cellcell = cells[r][c];

				// The label in the last row-axis row at the scaled column gives the row group
				// index.
				CrossTabLabel rowLabel = (CrossTabLabel)rowModel.getCellForEdit(c * vs, rc - 1);
				int rowGroupIndex = rowLabel.getGroupIndex();

				boolean isHeaderCell = false;
				boolean isFooterCell = false;

				if (formatHeaders)
				{
					// we may have a header
					if ((r == 0 && isShowInnerBorder) || (r == cells.length - 1 && !isShowInnerBorder))
					{
						isHeaderCell = true;
						if (formatFooters)
						{
							if ((c == 0 && isShowOuterBorder) || (c == cells[0].length - 1 && !isShowOuterBorder))
							{
								isFooterCell = true;
							}
						}
					}
				}

				int backColorToUse;
				// The branches differ only in which group index is merged first by the nested
				// getOpaqueColor calls.
				if (isHeaderCell && !isFooterCell)
				{
					backColorToUse = ValueFormatter.getOpaqueColor(ValueFormatter.getOpaqueColor(backColor, rowGroupIndex), columnGroupIndex);
				}
				else
				{
					backColorToUse = ValueFormatter.getOpaqueColor(ValueFormatter.getOpaqueColor(backColor, columnGroupIndex), rowGroupIndex);
				}

				// A result of -1 leaves the cells' own colors. Otherwise every repeated cell in
				// the array gets the same color.
				if (backColorToUse != -1)
				{
					CrossTabCell2[] cells2 = cellcell.getCells();
					for (CrossTabCell2 c2 : cells2)
					{
						c2.setBackColor(backColorToUse);
					}
				}
			}
		}

	}

	CrossTabDescriptionModel getDescriptionModel()
	{
		return descriptionModel;
	}

	DocStyle getDocumentStyle()
	{
		return documentStyle;
	}

	CrossTabAxis getColumnModel()
	{
		return columnModel;
	}

	CrossTabAxis getRowModel()
	{
		return rowModel;
	}

	public CrossTabBodyModel getBodyModel()
	{
		return bodyModel;
	}

	CrossTabOptions2 getSettings()
	{
		return settings;
	}

	boolean isOpaqueBackground()
	{
		return options.isOpaqueBackground();
	}

	/**
	 * Returns -1 when there is no document style, and also after applyBackColors has cleared the
	 * style's color for an opaque background.
	 */
	int getBackColor()
	{
		int backColor = -1;
		if (documentStyle != null)
		{
			backColor = documentStyle.getBackColor();
		}
		return backColor;
	}

	/**
	 * Gets the group value from the context.
	 *
	 * @param field
	 *            the field
	 * @param column
	 *            the column
	 * @return the group value
	 */
	public int getGroupValue(int field, boolean column)
	{
		return options.getGroupValue(field, column);
	}
}
