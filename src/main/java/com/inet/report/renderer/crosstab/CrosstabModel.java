package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.Utils;
import com.inet.report.ValueField;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.od.OdHelper;
import com.inet.report.rowsource.RowSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the model of a cross-tab report.
 * A model consists of four different things: A description section, a left report header, top report 
 * header and the report body.
 * This is needed to get the following parts of the cross-tab layout:
 * <ul>
 * <li> The sizes of the cells: The widths and heights.
 * <li> Insets needed for multi-line strings, the top and bottom orientation and the alignment
 * <li> The index of the cell
 * <li> The format of the border lines
 * <li> The used fonts
 * <li> The frame around several cells.
 * </ul>
 * <p>
 * The coordinate system looks like this:
 * </p>
 * <table  border="1"><caption></caption>
 * <tr><td></td><td></td><td></td><td></td><td></td></tr>
 * <tr><td></td><td>1 / 1</td><td>1 / 2</td><td>1 / 3</td><td></td></tr>
 * <tr><td></td><td>2 / 1</td><td>2 / 2</td><td>2 / 3</td><td></td></tr>
 * <tr><td></td><td>3 / 1</td><td>3 / 2</td><td>3 / 3</td><td></td></tr>
 * <tr><td></td><td></td><td></td><td></td><td></td></tr>
 * </table>
 */

public class CrosstabModel {
	/** Print debug information if true */
	static final boolean PRINT_DEBUG = false;
	/** The description section */
	private final CrosstabModelDescriptionSection descriptionSection;
	/** The left header */
	private final CrosstabModelHeader leftHeader;
	/** The top header */
	private final CrosstabModelHeader topHeader;
	/** The body */
	private final CrosstabModelBody body;
	/** The currently selected adornment */
	private final Adornment adornment;
	/** The properties of the crosstab report */
	private final CrosstabModelProperties modelProperties;
	/** The rowsource */
	private final RowSource rowSource;
	/** The count of columns of the left header */
	private int leftHeaderColumnCount;
	/** The count of rows of the top header */
	private int topHeaderRowCount;
	/** The count of summaries */
	private int summaryCount;
	/** The properties of adornments */
	private final AdornmentProperties adornmentProperties;
	/** The cache of the field elements */
	private final Map<FieldElement, FieldElement> fieldElementCache = new HashMap<FieldElement, FieldElement>();

	/**
	 * Creates the model of an cross-tab report. 
	 * This includes the following phases:
	 * <ol>
	 * <li> Calculate the descriptionSection, leftHeader, topHeader and body </li>
	 * <li> Calculate the properties of every headers (left and top) </li>
	 * <li> Calculate the properties of every labels (for left and top) </li>
	 * <li> Calculate the properties of every results </li>
	 * <li> Calculate the properties of every summaries </li>
	 * <li> Calculate the maximal pre- and postMarginTop, -MarginLeft, -MarginBottom and -MarginLeft for every label </li>
	 * <li> Calculate the grid for the headers and body </li>
	 * <li> Calculate the width for the left header </li>
	 * <li> Calculate the height for the top header </li>
	 * </ol>
	 * 
	 * @param descriptionSection the description section of the cross-tab report
	 * @param leftHeaderLabels the pattern for the model of the left header, needed to calculate
	 * the model. It contains the <code>CrossTabGroup</code>, the order of them and the labels to 
	 * display.
	 * @param topHeaderLabels the pattern for the model of the top header, needed to calculate
	 * the model. It contains the <code>CrossTabGroup</code>, the order of them and the labels to 
	 * display.
	 * @param results pattern for the model of the model body, needed to calculate
	 * the model. Every instance of <code>CrosstabModelResult</code> represents a cell in the body.
	 * @param summaryCount count of summaries to display
	 * @param modelProperties the properties to layout the complete cross-tab report.
	 * @param rowSource the rowSource.
	 * @param adornmentProperties the properties of adornments.
	 */
	public CrosstabModel(
			CrossTabDescriptionSection descriptionSection,
			List<CrosstabModelLabel> leftHeaderLabels,
			List<CrosstabModelLabel> topHeaderLabels,
			CrosstabModelResult[][] results,
			int summaryCount,
			CrosstabModelProperties modelProperties,
			RowSource rowSource,
			AdornmentProperties adornmentProperties
			) {
				
		//Phase 1: Calculate the descriptionSection, leftHeader, topHeader and body
		this.modelProperties = modelProperties;
		// The row source is kept so that getElementWithValue can move it to the row of the value
		// being rendered.
		this.rowSource = rowSource;
		this.adornmentProperties = adornmentProperties;
		// The adornment may be null; calcColors and getBackgroundColor check for that before
		// reading its colour.
		adornment = modelProperties.getAdornment();
		this.summaryCount = summaryCount;
		//cache the flag for ignoring the grid line widths
		boolean ignoreCrosstabGridLineWidth = adornmentProperties.isIgnoreCrosstabGridLineWidth();
		
		// The description section is built first, because CrosstabModelDescriptionSection reads
		// the background colour of the adornment through this model in its constructor, before
		// calcColors resets that colour to -1.
		this.descriptionSection = CrosstabModelDescriptionSectionFactory.create(
				descriptionSection, 
				summaryCount, 
				modelProperties,
				this,
				ignoreCrosstabGridLineWidth
				);
		
	
		// The left header is created with false and the top header with true; the flag is the only
		// difference between the two factory calls.
		leftHeader = CrosstabModelHeaderFactory.create(
				leftHeaderLabels, 
				false, 
				summaryCount, 
				modelProperties,
				this,
				ignoreCrosstabGridLineWidth
				);
		
		topHeader = CrosstabModelHeaderFactory.create(
				topHeaderLabels, 
				true, 
				summaryCount, 
				modelProperties,
				this,
				ignoreCrosstabGridLineWidth
				);
		
		// The body is created after both headers, since initialize() compares its grid arrays with
		// the header arrays.
		body = CrosstabModelBodyFactory.create(
				results, 
				summaryCount,
				modelProperties,
				this,
				ignoreCrosstabGridLineWidth
				);
		
		// initialize() must run before calcColors(): calcColors reads the final header row and
		// column counts that initialize fixes.
		initialize();
		
		// calcColors() may clear the adornment's background colour, so any later read of
		// getBackgroundColor() returns -1 when colour mixing is on.
		calcColors();
	}
	
	/**
	 * Exchanges an element with a field/summary for the given value and index
	 * 
	 * @param element the element to exchange.
	 * @param value the value.
	 * @param index the index.
	 * @return the exchanged element.
	 */
	Element getElementWithValue(Element element, Object value, int index){
		// Elements that are not FieldElements are returned unchanged.
		Element result = element;
		//If the displayed element is a field or a summary, the value has to be changed 
		if (element instanceof FieldElement){
			// The row position is moved before the value is set, so formulas evaluated for the
			// element see the row given by index.
			rowSource.setRowPosition(index);
			FieldElement srcElem = (FieldElement)element;
			// One clone is kept per source element and reused on every call, so only the value
			// changes between cells. A caller that holds the returned element sees it change on
			// the next call with the same source.
			FieldElement fieldElement = fieldElementCache.get(srcElem);
			if (fieldElement == null) {
				fieldElement = (FieldElement) Utils.cloneElement(srcElem);
				ValueField field = new ValueField();
				field.setValueType(((FieldElement)element).getField().getValueType());
				// For field type 12 the group is cloned and linked both ways to the new
				// ValueField, so the clone never shares a Group with the source field.
				if (((FieldElement)element).getField().getType() == 12) {
					Group group = Utils.cloneGroup(((FieldElement) element).getField().getGroup());
					field.setGroup(group);
					group.setField(field);
					field.setType(((FieldElement) element).getField().getType());
				}
				fieldElement.setField(field);
				fieldElementCache.put(srcElem, fieldElement);
			}
			((ValueField) fieldElement.getField()).setValue(value);
			result = fieldElement;
		}
		
	   return result;	
	}
	
	/**
	 * Initializes the model, this includes the following tasks:
	 * <ul>
	 * <li> Getting the arrays from the model objects. 
	 * <li> Setting of the count of columns.
	 * <li> Getting the width of the desciption field.
	 * <li> Getting the height of the description field.
	 * <li> Getting the width of the left header.
	 * <li> Getting the height of the top header.
	 * <li> Updating the maximal pre- and postMargins for the left and top header.
	 * <li> Adjusting the header's widths and heights.
	 * </ul>
	 */
	private void initialize(){
		int[] leftHeaderColumnWidths = leftHeader.getColumnWidths();
		int[] leftHeaderRowHeights = leftHeader.getRowHeights();
		int[] topHeaderColumnWidths = topHeader.getColumnWidths();
		int[] topHeaderRowHeights = topHeader.getRowHeights();
		// These counts are kept in fields because calcColors and the description section rely on
		// the same header dimensions.
		this.leftHeaderColumnCount = leftHeader.getColumnCount();
		this.topHeaderRowCount = topHeader.getRowCount();

		int bodyWidth = 0;
		int bodyHeight = 0;


		
		//Initialize the description section
		if (leftHeaderColumnCount > 0 && topHeaderRowCount > 0){
			//... left header and top header have height and width
			bodyWidth = descriptionSection.getWidth();
			// The description cell spans all left header columns and all top header rows, so its
			// size is replaced by the sum of the header sizes, for example column widths 40 and 60
			// give a width of 100.
			bodyHeight = descriptionSection.getHeight();
			CrosstabModelDescriptionSectionCell cell = descriptionSection.getCellByIndex(0, 0);
			//Check for spanning
			final int newColumnSpan = Math.max(leftHeaderColumnCount, 1);
			cell.setColumnSpan(newColumnSpan);
			final int newRowSpan = Math.max(topHeaderRowCount, 1);
			cell.setRowSpan(newRowSpan);
			
			// This test is always true inside the enclosing if; the result depends only on the
			// span check.
			if (leftHeaderColumnCount > 0){
				if (cell.getColumnSpan() >= 1){
					bodyWidth = CrosstabModelHelper.calculateSum(leftHeaderColumnWidths, 0, leftHeaderColumnWidths.length);
				}
			}
			
			if (topHeaderRowCount > 0){
				if (cell.getRowSpan() >= 1){
					bodyHeight = CrosstabModelHelper.calculateSum(topHeaderRowHeights, 0, topHeaderRowHeights.length);
				}
			}
			// Width and height are written back as the sums of the header sizes.
			descriptionSection.setWidth(bodyWidth);
			descriptionSection.setHeight(bodyHeight);
		}
		
		int[] columnWidths = body.getColumnWidths();
		int[] rowHeights = body.getRowHeights();
		
		//No sizes exceeding the rest of the crosstab, so nothing to draw
		if (columnWidths == null || columnWidths.length == 0 ||
			rowHeights == null || rowHeights == null || rowHeights.length == 0){
			// An empty body leaves the insets and grids of the headers unsynchronized, and
			// calcColors still runs afterwards.
			return;
		}
		
		//Synchronize Cell of body and headers
		//
		//Adjust and get the length of the arrays
		//Initialize the MaxTopElementInsets
		CrosstabModelHelper.updateMaxToFirst(leftHeader.getMaxTopElementInset(), 
				body.getMaxTopElementInset());

		// The top header's left and right insets are merged with the body's column insets, and the
		// left header's top and bottom insets with the body's row insets. This keeps text aligned
		// across the header and body.
		CrosstabModelHelper.updateMaxToFirst(topHeader.getMaxLeftElementInset(), 
				body.getMaxLeftElementInset());

		//Initialize the MaxBottomElementInsets
		CrosstabModelHelper.updateMaxToLast(leftHeader.getMaxBottomElementInset(), 
				body.getMaxBottomElementInset());
		
		CrosstabModelHelper.updateMaxToLast(topHeader.getMaxRightElementInset(), 
				body.getMaxRightElementInset());
		
		// The grids are rebuilt after the insets are merged, so the widths and heights include the
		// merged insets.
		body.updateGrid();
		leftHeader.updateGrid();
		topHeader.updateGrid();
		
		//Adjust the sizes of the elements
		columnWidths = body.getColumnWidths();
		rowHeights = body.getRowHeights();
		topHeaderColumnWidths = topHeader.getColumnWidths();
		leftHeaderRowHeights = leftHeader.getRowHeights();
		
		
		// The arrays are fetched again because updateGrid may replace them. adjustArray then
		// brings each body array and its header array into agreement, one column or row at a time.
		CrosstabModelHelper.adjustArray(columnWidths, topHeaderColumnWidths);
		CrosstabModelHelper.adjustArray(rowHeights, leftHeaderRowHeights);
	}
	
	/**
	 * Calculates all colors of the crosstab, this includes the following tasks:
	 * <ul>
	 * <li> Calculate the colors if <code>AdornmentProperties.isMixBackgroundColor()</code>
	 * returns true
	 * </ul>
	 */
	private void calcColors(){
		//The width of the left header
		int leftHeaderWidth = leftHeader.getColumnCount();
		//The height of the top header
		int topHeaderHeight= topHeader.getRowCount();
		//The step to use together with the i while accessing the left header
		int stepLeft = 1;
		//The step to use together with the j while accessing the top header
		int stepTop = 1;
		//If the summaries are displayed horizontally
		if (modelProperties.isSummaryHorizontal()) {
			// Headers have one label per result, while the body has summaryCount cells per result
			// along one axis. The step turns the result index into the header cell index, for
			// example 3 summaries horizontally make result column j map to top header column 3*j.
			stepTop = summaryCount;
		} else {
			stepLeft = summaryCount;
		}

		int backColor = -1;
		if (adornmentProperties.isMixBackgroundColor()) {
			if (adornment != null) {
				backColor = adornment.getBackColor();
				// The background colour is taken out of the adornment and mixed into each cell
				// instead, so it is not painted twice.
				adornment.setBackColor(-1);
			}
		}
		
		//calculate the colors
		
		//The top total is on top or on the left
		boolean topTotal = modelProperties.isRowTotalOnTop();
		//The left total is left or on the top
		boolean leftTotal = modelProperties.isColumnTotalOnLeft();
		//The results contain a row grand total
		boolean rowGrandTotalAvaiable = !modelProperties.isSuppressRowGrandTotals();
		//The results contain a column grand total
		boolean columnGrandTotalAvaiable = !modelProperties.isSuppressColumnGrandTotals();
		
		//Set the colors of the cells in an efficient way
		CrosstabModelResult[][] results = body.getMatrix();
		
		if (results == null){
			return;
		}
		// results[0].length is used for every row, so all rows must have the same length.
		for (int i = 0; i < results.length; i++){
			//leftTotalColor
			int leftTotalColor = ((CrosstabModelLabel)leftHeader.getCellContainsIndex(
					leftHeaderWidth - 1, i * stepLeft)).getTotalColor();
			for (int j = 0; j < results[0].length; j++){
				CrosstabModelResult result = results[i][j];			
				//topTotalColor
				int topTotalColor = ((CrosstabModelLabel)topHeader.getCellContainsIndex(
						j * stepTop, topHeaderHeight - 1)).getTotalColor();
				//If it is a topTotal or a leftTotal
				boolean topTotalBorder = false;
				boolean leftTotalBorder = false;
				// Only a row grand total can mark a cell as a total border. The column grand total
				// check is nested inside it, so it applies only at the crossing of both grand
				// totals.
				if (rowGrandTotalAvaiable){
					//If it is a row grand total
					if ((i == 0 && topTotal) ||
						(i == results.length - 1 && !topTotal)){
						//If it is a topTotal
						topTotalBorder = true;
						if (columnGrandTotalAvaiable){
							//If it is a column grand total
							if ((j == 0 && leftTotal) ||
								(j == results[0].length - 1 && !leftTotal)){
								//If it is a leftTotal
								leftTotalBorder = true;
							}
						}
					}	
				}
				// The order of mixing decides which total colour ends up on top. The left colour
				// goes first only for a row grand total cell that is not also a column grand total
				// cell.
				int color = backColor; 
				if (topTotalBorder && !leftTotalBorder) {
					color = OdHelper.getOpaqueColor(color, topTotalColor);
					color = OdHelper.getOpaqueColor(color, leftTotalColor);
				} else { //prefere left totals
					color = OdHelper.getOpaqueColor(color, leftTotalColor);
					color = OdHelper.getOpaqueColor(color, topTotalColor);
				}
				//Only set the background color of all results if more than background is used
				if (color != -1){
					CrosstabModelResultValue[] resultValues = result.getResultValues();
					for (CrosstabModelResultValue resultValue : resultValues) {
						resultValue.setBackColor(color);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the description section.
	 * 
	 * @return the description section.
	 */
	CrosstabModelDescriptionSection getDescriptionSection(){
		return descriptionSection;
	}

	/**
	 * Returns the adornment.
	 * 
	 * @return the adornment.
	 */
	Adornment getAdornment() {
		return adornment;
	}
	
	/**
	 * Returns the left header.
	 * 
	 * @return the left header.
	 */
	CrosstabModelHeader getLeftHeader(){
		return leftHeader;
	}

	/**
	 * Returns the top header.
	 * 
	 * @return the top header.
	 */
	CrosstabModelHeader getTopHeader(){
		return topHeader;
	}
	
	/**
	 * Returns the body.
	 * 
	 * @return the body.
	 */
	public CrosstabModelBody getBody(){
		return body;
	}
	
	/**
	 * Returns the model properties.
	 * 
	 * @return the model properties.
	 */
	CrosstabModelProperties getModelProperties() {
		return modelProperties;
	}

	/**
	 * @see AdornmentProperties#isIgnoreCrosstabGridLineWidth()
	 */
	public boolean isIgnoreCrosstabGridLineWidth() {
		return adornmentProperties.isIgnoreCrosstabGridLineWidth();
	}

	/**
	 * @see AdornmentProperties#isMixBackgroundColor()
	 */
	boolean isMixBackgroundColor() {
		return adornmentProperties.isMixBackgroundColor();
	}

	/**
	 * @see Adornment#getBackColor()
	 */
	int getBackgroundColor() {
		// After calcColors this returns -1 when colour mixing is on, because the adornment colour
		// was reset there.
		int backColor = -1;
		if (adornment != null) {
			backColor = adornment.getBackColor();
		}
		return backColor;
	}

	/**
	 * @see AdornmentProperties#getBorderThickness(int, boolean)
	 */
	public int getElementBorderThickness(int borderSide, boolean useDefault) {
		return adornmentProperties.getBorderThickness(borderSide, useDefault);
	}
}
