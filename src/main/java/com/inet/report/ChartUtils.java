package com.inet.report;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import com.inet.jfree.data.xy.XYZSeries;
import com.inet.lib.util.ColorUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.format.Abbreviation;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupNameWrapper;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.XYPlot;
import com.inet.report.i18n.Msg;
import com.inet.jfree.chart.NullComparable;
import com.inet.report.rowsource.OriginalObject;
import com.inet.report.rowsource.SummaryObject;
import com.inet.report.rowsource.WrappedGroupValueForDate;
import com.inet.report.rowsource.WrappedGroupValueForString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jfree.ui.RectangleEdge;
import org.jfree.util.PaintUtilities;

/**
 * {@link ChartRenderer} helper methods.
 * 
 */
public final class ChartUtils {

    /**
     * Axis types in relation to plot-area. Used as axis index in {@link #getAxis(AbstractPlot, int)}. 
     */
	public static final int CATEGORY_AXIS = 0;
	public static final int SERIES_AXIS = 1;   // used by Chart3D
	public static final int DATA_AXIS = 2;
    
    
    /**
     * ChartField-Representation of the radianValue of this dataValue.
     * 
     * @param data The value.
     * @param sumData The accumulated value of all dataValues.
     * 
     * @return a ChartField-Representation of the radianValue of this dataValue.
     */
    static Double getRadianValue(int data, double sumData) {
        // No guard is made against a zero sum. A zero sumData gives Infinity or NaN, not an
        // exception. Example: data 90 with sum 360 gives 90.0 degrees.
        return new Double(((double)data * 360D) / sumData);
    }
    
    /**
     * Return true for the percent style of data chart percent-dataline or percent-datalineAndShape.
     * 
     * @param typ the chart type
     * @return true for the chart type percent-dataline or percent-datalineAndShape.
     */
    public static boolean isPercentLineChart(int typ) {
        if(typ == 268 || typ == 271) return true;
        return false;
    }
    
    /**
     * Return true for the percent style of max chart percent-bar or percent-bartube-barcone-barpyramid.
     * 
     * @param typ the chart type
     * @return true for the chart type percent-bar or percent-bartube-barcone-barpyramid.
     */
    public static boolean isPercentBarChart(int typ) {
        if(typ == 2 || typ == 5) return true;
        return false;
    }

    /**
     * Return true for the percent style of max chart percent-area or percent-area3D.
     * 
     * @param typ the chart type
     * @return true for the chart type percent-area or percent-area3D.
     */
    public static boolean isPercentAreaChart(int typ) {
        if(typ == 533 || typ == 535) return true;
        return false;
    }
    
    /**
     * check if the XYSeries have this xValue.
     * 
     * @param addTo the XYSeries compare with this dataValue.
     * @param dataValue the xValue compare with this XYSeries.
     * 
     * @return a boolean value for true if the dataValue returned.
     */
    static boolean containsXYSeries(XYSeries addTo, Double dataValue) {
        boolean containsValue = false;
        for (int i = 0; i < addTo.getItemCount(); i++) {
            if (addTo.getX(i).equals(dataValue)) {
                containsValue = true;
                break;
            }
        }
        return containsValue;
    }

    /**
     * Transfer the linestyle from report line style to stroke style of chart.
     * 
     * @param lineStyle  the linestyle from report.
     * @param lineWidth the width of the line.
     * 
     * @return the Stroke - stroke of chart.
     */
    public static Stroke getStroke(int lineStyle, int lineWidth) {
        //limit the lineWidth to the range from 10 to 90. 
        lineWidth = Math.max(lineWidth, 10);
        lineWidth = Math.min(lineWidth, 90);
        // Values are clamped to 10..90, the tens digit is kept and the result is halved, e.g. 37
        // -> 30 -> 1.5F and 95 -> 90 -> 4.5F. Inputs from 10 to 19 all give 0.5F.
        float lineWidth2D = (float) (lineWidth - lineWidth % 10.0) / 20;
        Stroke stroke;
        switch (lineStyle) {
            case 0:
                // Style 0 ignores the width and uses a zero-width stroke, which Java2D draws as
                // the thinnest line the device can show.
                stroke = new BasicStroke(0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                break;
            case 1:
                stroke = new BasicStroke(lineWidth2D, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                break;
            case 3:
                // Style 3 uses dashes and gaps of five times the width, e.g. width 1.5F gives a
                // pattern of 7.5F on and 7.5F off.
                float ar3[] = { lineWidth2D * 5F, lineWidth2D * 5F };
                stroke = new BasicStroke(lineWidth2D, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10F, ar3, 0.0F);
                break;
            case 4:
                // Style 4 has a single-entry dash array, so on and off segments are both one width
                // long, which gives a dotted look.
                float ar4[] = { lineWidth2D * 1F };
                stroke = new BasicStroke(lineWidth2D, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10F, ar4, 0.0F);
                break;
            // Any style not handled above falls back to a solid 1.0F stroke. checkLineStyle only
            // accepts 0, 1, 3 and 4, so this branch is reached only by callers that skip that
            // check.
            default:
                stroke = new BasicStroke(1.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                break;
        }
        return stroke;
    }
    
    /**
     * Change three doubles to an int array.
     * 
     * @param d1 the first double.
     * @param d2 the second double.
     * @param d3 the third double.
     * 
     * @return the int array from demand. 
     */
    public static int[] intArray(double d1, double d2, double d3) {
        // The casts truncate toward zero, so -1.7 becomes -1 and 2.9 becomes 2.
        return (new int[] {  (int) d1, (int) d2, (int) d3 });
    }
    
    /**
     * Change four doubles to an int array.
     * 
     * @param d1 the first double.
     * @param d2 the second double.
     * @param d3 the third double.
     * @param d4 the fourth double.
     * 
     * @return the int array from demand. 
     */
    public static int[] intArray(double d1, double d2, double d3, double d4) {
        return (new int[] {  (int) d1, (int) d2, (int) d3, (int) d4 });
    }
    
    /**
     * Return a new IllegalArgumentException with message, if a parameter is null.
     * 
     * @param parameterName the name of parameter.
     * 
     * @return a new IllegalArgumentException with message, if a parameter is null.
     */
    public static IllegalArgumentException createNullParameterException(String parameterName) {
        return new IllegalArgumentException("Parameter '" + parameterName + "' is null.");
    }

    /**
     * @param parameterName the name of parameter.
     * 
     * @return IllegalArgumentException
     */
    public static IllegalArgumentException createNonPermittedColorException(String parameterName) {
        return new IllegalArgumentException("No color is not permitted as parameter '" + parameterName + "'.");
    }

    /**
     * Check the alignment-Parameter of an ItemLabel.
     * 
     * @param align the alignment-Parameter of an ItemLabel.
     */
    public static void checkItemLabelAlignment(int align) {
        if (align != 0 && align != 2 && align != 1) {
            throw new IllegalArgumentException("Alignment is not supported: " + align);
        }
    }

    /**
     * Check the position-Parameter of an ItemLabel.
     * 
     * @param pos the position-Parameter of an ItemLabel.
     */
	public static void checkItemLabelposition(int pos) {
		if (pos != 13 && pos != 12 && pos != 11
				&& pos != 10) {
			throw new IllegalArgumentException("Position not supported: " + pos);
		}
	}
    
    /**
     * Creates a SummaryField which is only used in a chart.
     * Attention: This method does not add the summaryField to
     * the ReferenceHolder!
     * @param chart the dataset of the chart which uses this SummaryField.
     * @param summaryFieldOperation the operation of the new SummaryField.
     * @param field The field of the new SummaryField. For example, in a pie chart the value field.
     * @param field2nd if needed in this SummaryFieldOperation. For example in correlation or variance.
     * @param nthValue if needed in this SummaryFieldOperation. For example in NthLargest.
     * @param showPercentVal indicates whether the summary values are to be displayed as percent
     * @return the newly created SummaryField
     */
    public static SummaryField createChartSummaryField(BaseDataset chart, int summaryFieldOperation, Field field, Field field2nd, int nthValue, boolean showPercentVal) {
        // check the value of type parameter, field and field2nd
        String validateMessage = DChartUtilities.createErrorMessageForCheckSummaryField(
                field, summaryFieldOperation, true, chart.getChart(), showPercentVal);
        // if the above check find some errors, then create an exception with the errors
        if (validateMessage.length() > 0) {
            throw new IllegalArgumentException(validateMessage);
        }
        // now we can create the SummaryField
        SummaryField newSummaryField = new ProxySummaryField(chart.getChart().getEngine().renderer, chart.getChart());
        newSummaryField.setField(field); 
        newSummaryField.setSummaryFieldType(3);
        newSummaryField.setSummaryOperation(summaryFieldOperation);
        // if the summary field type requires the nth value, then add it
        if (DChartUtilities.isNthRequired(summaryFieldOperation)) {
            // the nth value must not be negative
            if (nthValue < 0) {
                BaseUtils.error("This summary field needs nth.");
                throw new IllegalArgumentException("The nth value is less than zero.");
            } else {
                newSummaryField.setSummaryNth(nthValue);
            }
        }
        // if the summary field type requires the second field, then add it
        if (DChartUtilities.isSecondFieldRequired(summaryFieldOperation)) {
            // The second field is checked only when the operation needs it. Otherwise field2nd is
            // ignored and may be null.
            validateMessage = DChartUtilities.createErrorMessageForCheckSummaryField(
                    field2nd, summaryFieldOperation, false, chart.getChart(), showPercentVal);
            // if the above check find some errors, then create an exception with the errors
            if (validateMessage.length() > 0) {
                throw new IllegalArgumentException(validateMessage);
            } else {
                newSummaryField.setField2nd(field2nd);
            }
        }
        return newSummaryField;
    }
    
	/**
	 * Creates a copy of the passed SummaryField but prepends the <code>namePrefix</code> onto the <code>Name</code>
	 * property. If the name can not be set, the naming string
	 * is duplicated and tried to create a sumField with these new name.
	 * 
	 * @param renderer the renderer
	 * @param ref ReferenceHolder, e.g. the chart object
	 * @param sumField The summaryField which should be proxied.
	 * @param namePrefix For example: "previous_"
	 * @return The created proxy SummaryField.
	 */
    public static SummaryField createProxySummaryField(RendererBase renderer, ReferenceHolder ref, SummaryField sumField, String namePrefix) {
		if (sumField == null) {
			throw new IllegalArgumentException("Parameter 'sumField' is null");
		}
		if (namePrefix == null || namePrefix.length() == 0) 
		{
			throw new IllegalArgumentException("Empty 'namePrefix' is not permitted");
		}

		SummaryField newSummaryField = new ProxySummaryField(renderer, ref);
		
		// The name is set first because a rejected name ends this attempt before any other
		// property is copied.
		try {
			newSummaryField.setName(namePrefix + sumField.getName());
		} catch (IllegalArgumentException ex) {
			// name was rejected, duplicate naming string and try again
			return createProxySummaryField(renderer, ref, sumField, namePrefix + namePrefix);
		}
		// The copy is never a running total, whatever the source field is, and it always uses
		// summary field type 3.
		newSummaryField.setRunningTotal(false);
		newSummaryField.setSummaryFieldType(3);
		newSummaryField.setField(sumField.getField());
		newSummaryField.setSummaryOperation(sumField.getSummaryOperation());
		newSummaryField.setSummaryNth(sumField.getSummaryNth());
		newSummaryField.setField2nd(sumField.getField2nd());
		newSummaryField.setGroup(sumField.getGroup());
		return newSummaryField;
	}
    
    /**
     * Checks SummaryField requirements for CategoryChartTypes and NumberAxis related chartTypes (not Gantt and Pie).
     * @param sumField - the SummaryField for the checks
     * @param sumOperation - the Summary Operation for the checks.
     * @param firstOrSecond - true if the sumField is for the first sumfield, else false for the secondField
     * @param chart the chart object.
     * @return supplied errorMessages -if found-, otherwise an empty String.
     */
    static String checkSummaryFieldValueTypeAndOperationForNumberAxis(Field sumField, 
            int sumOperation, boolean firstOrSecond, Chart2 chart) {
        StringBuilder errorMessage = new StringBuilder();
        // now we check the given values
        // check whether the field is not null
        if(sumField == null) {
            // Only the null case tells the first field apart from the second. The later type
            // checks depend on firstOrSecond only to choose which operations are checked.
            if (firstOrSecond == true) {
                errorMessage.append(getMsg("FieldIsNull", chart.getLocalizationResources()));
            }
            else {
                errorMessage.append(getMsg("SecondFieldIsNull", chart.getLocalizationResources()));
            }
            return errorMessage.toString();
        }
        
        // if a not supported field type is used instead, for example a SpecialField or a GroupField,
        // then return an error message
        if (!(sumField instanceof DatabaseField || sumField instanceof FormulaField || sumField instanceof SQLField || sumField instanceof SummaryField)) {
            errorMessage.append(getMsg("UnsupportedFieldType", chart.getLocalizationResources()));
            return errorMessage.toString();
        }
        // check whether the summary field type matches the value type of the given field
        // for the summary field types only numbers are allowed
        if (firstOrSecond == true) {
            // Operations not listed in either group (for example 6 and 9) are accepted here for
            // the first field with no type check at all.
            switch (sumOperation) {
                // This group and the next apply the same number rule (value type 6 or 7) and
                // differ only in the message they report.
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 19:
                    int type = sumField.getValueType();
                    if (type != 6 && type != 7) {
                        errorMessage.append(getMsg("OnlyNumberFieldSupported", 
                                SummaryField.getOperationName(sumOperation), chart.getLocalizationResources()));
                    }
                    break;
                case 4:
                case 5:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                    type = sumField.getValueType();
                    if (type != 6 && type != 7) {
                        errorMessage.append(getMsg("ChartSupportsNumberOnly", chart.getLocalizationResources()));
                     }
                    break;
            }
        }
        else {
            // for the second sumField we only check whether the field is a number
            int type = sumField.getValueType();
            if (type != 6 && type != 7) {
                errorMessage.append(getMsg("OnlyNumberSecondFieldSupported", 
                        SummaryField.getOperationName(sumOperation), chart.getLocalizationResources()));
            }
        }
        return errorMessage.toString();
    }

    /**
     * Checks SummaryField requirements for Gantt chartType and DateAxis related chartTypes.
     * @param sumField  - the SummaryField for the checks
     * @param sumOperation - the Summary Operation for the checks.
     * @param chart the chart object.
     * @return supplied errorMessages -if found-, otherwise an empty String.
     */
    static String checkSummaryFieldValueTypeAndOperationForDateAxis(Field sumField, 
            int sumOperation, Chart2 chart) {
        StringBuilder errorMessage = new StringBuilder();
        // now we check the given values
        // check whether the field is not null
        if(sumField == null) {
            errorMessage.append(getMsg("FieldIsNull", chart.getLocalizationResources()));
            return errorMessage.toString();
        }
        // if a not supported field type is used instead, for example a SpecialField or a GroupField,
        // then return an error message
        if (!(sumField instanceof DatabaseField || sumField instanceof FormulaField || sumField instanceof SQLField || sumField instanceof SummaryField)) {
            errorMessage.append(getMsg("UnsupportedFieldType", chart.getLocalizationResources()));
            return errorMessage.toString();
        }
        // check whether the summary field type matches the value type of the given field
        // for the summary field types only date values are allowed. All other summary types
        // are not allowed in a Gantt chart
        switch (sumOperation) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 19:
                //Only Date
                errorMessage.append(getMsg("ChartSupportsDateOnly", chart.getLocalizationResources()));
                break;
            // Operations not listed in either group add no error and are accepted.
            case 4:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
                int type = sumField.getValueType();
                // Only value types 9, 15 and 10 pass this check; these are the same types that
                // createGroup treats as date and time.
                if (type != 9 && type != 15 && type != 10) {
                    //Only Date
                    errorMessage.append(getMsg("ChartSupportsDateOnly", chart.getLocalizationResources()));
                }
                break;
        }
        return errorMessage.toString();
    }

    /**
     * Creates a new group for a chart which is not exported to the document structure like other groups.
     * @param groupField - The Field of the group
     * @param chart the chart object.
     * @return the newly created group
     */
    public static Group createGroup(Field groupField, Chart2 chart) {
		if (groupField == null) {
			throw new IllegalArgumentException(getMsg("GroupFieldIsNull",chart.getLocalizationResources()));
		}
		ProxyGroup newGroup = null;
		// Summary, special and group fields cannot act as group fields here, so they are rejected
		// before a group is built.
		if ((groupField instanceof SummaryField) || (groupField instanceof SpecialField) || (groupField instanceof GroupField)) {
			throw new IllegalArgumentException(getMsg("NotSupportedGroupFieldType", chart.getLocalizationResources()));
		} else {
			newGroup = new ProxyGroup(chart.getEngine().renderer, chart);
			// set the section mode for time and date group fields
			if (groupField.getValueType() == 10) {
				newGroup.setSectionWillBePrinted(10);
			} 
			else if (groupField.getValueType() == 9 || groupField.getValueType() == 15) {
                newGroup.setSectionWillBePrinted(0);
            }
			newGroup.setField(groupField);
			newGroup.setGroupType(1);
		}
		return newGroup;
	}
    
    /**
     * Initialize default properties to a newly created SummaryField. The generated summary field name 
     * also contains the language dependent number in the [].
     * @param dataset the dataset of the chart.
     * @param summaryField - The SummaryField which properties will be initialized
     */
    public static void initializeDefaultProperties(BaseDataset dataset, SummaryField summaryField) {
        int index;
        String newName;
        index = 0;
        // The index is tried from 0 upward until the dataset has no field with the generated name,
        // so the first free name wins. If the generator ignored the index, this loop would never
        // end.
        do {
            newName = DChartUtilities.generateLocalizedSummaryFieldName(
                    dataset.getChart(), summaryField.getField(),
                    summaryField.getSummaryOperation(), summaryField.getSummaryNth(), index, summaryField.getShowPercentVal());
            index++;
        } while (dataset.getDataField(newName) != null);
        // The name is written straight to the field instead of through setName, so any check that
        // setName applies is skipped.
        summaryField.name = newName;
    }
    
    /**
     * Check if a string is null, if yes a empty String is returned ("").
     * @param origStr the string for checking
     * @return an empty String if the given string was null or otherwise the same string
     */
    public static String getNonNullString(String origStr) {
        if (origStr == null) {
            return "";
        }
        else {
            return origStr;
        }
    }
    
    /**
     * Returns two integer values representing the first and the last row of a sub data. 
     * @param element - the element which is located in one on the five scopes: ReportHeader, ReportFooter, PageHeader, PageFooter, Detail.
     * @return the int array with the two values.
     */
    public static int[] getFirstLastRowOfSubData(Element element) {
        int[] firstLastRowPos = new int[2];
        // At first determine the section which contains the element
        Section section = (Section) element.getParent();
        RendererBase renderer = element.renderer;
        // find out if the element is contained by a group section or not.
        boolean isContainEngineArea = (section.type != 31 && section.type != 32);
        ReportDataHandler rdh = renderer.getDataProvider();
        if (isContainEngineArea) {
            // then the first and last row is simply the first and last row
            firstLastRowPos[0] = 0;
            firstLastRowPos[1] = rdh.getRowCount() - 1;
        }
        else {
            // Now get the current row position for later reset
            int origRowPosition = rdh.getRowPosition();
            int firstRowPos = 0;
            int lastRowPos = 0;
            // determine the group and the group number of the element's section
            Group group = ((Area) section.getParent()).getGroup();
            // In a type-31 section the current row starts the block. The code scans forward for
            // the next group-change mark that lies between 1 and groupNumber.
            if (section.type == 31) {
                // the current row is the first row of the sub data, search forward for the last row
                firstRowPos = lastRowPos = rdh.getRowSource().getRowPosition();
                // get the group number which is parent of the group
                int groupNumber = getCurrentGroupNumber(group, renderer.getAreaPairs());
                // now fill up the row pointer until a GroupChanged.Mark GT 0 and LE groupNumber is found,
                // if this is not the case until the end of the sub data, then filling up will stop there
                for (int i=firstRowPos + 1; i < rdh.getRowCount(); i++) {
                    if (rdh.getRowSource().getGroupChangeMarksElement(i) != 0 && rdh.getRowSource().getGroupChangeMarksElement(i) <= groupNumber) {
                        lastRowPos = i-1;
                        break;
                    } 
                    else {
                        if (i == (rdh.getRowCount() - 1)) {
                            lastRowPos = rdh.getRowCount() - 1;
                        }
                    }
                }
            }
            else {
                // the current row is the last row of the sub data, search backward for the first row
                lastRowPos = firstRowPos = rdh.getRowSource().getRowPosition();
                // get the group number which is parent of the group
                int groupNumber = getCurrentGroupNumber(group, renderer.getAreaPairs());
                // In the other group section the current row ends the block. If that row already
                // carries a qualifying mark, it is also the first row, and the block is that
                // single row.
                byte groupChange = rdh.getRowSource().getGroupChangeMarksElement(rdh.getRowSource().getRowPosition());
                if (groupChange == 0 || groupChange > groupNumber) {
                    // moving the first row back now until the group change equals the group number given
                    for (int i = lastRowPos - 1; i >= 0; i--) {
                        groupChange = rdh.getRowSource().getGroupChangeMarksElement(i);
                        if (groupChange != 0 && groupChange <= groupNumber) {
                            firstRowPos = i;
                            break;
                        } 
                        else {
                            if (i == 0) {
                                firstRowPos = 0;
                            }
                        }
                    }
                }
            }
            firstLastRowPos[0] = firstRowPos;
            firstLastRowPos[1] = lastRowPos;
            // now set the row source row position back to its origin
            renderer.getDataProvider().setRowPosition(origRowPosition);
        }

        return firstLastRowPos;
    }
   
    /**
     * @param chart the chart object.
     * @return PlotOrientation
     */
    public static PlotOrientation getPlotOrientation(Chart2 chart) {
        // The orientation is compared as a string. Any value other than this exact text, including
        // one with different case, gives VERTICAL.
        if (chart.getPlotOrientation().equals("PlotOrientation.HORIZONTAL")) {
            return PlotOrientation.HORIZONTAL;
        }
        return PlotOrientation.VERTICAL;
    }
    
    /**
     * @param legend the legend to get the LegendPlacement String.
     * @return RectangleEdge
     */
    public static RectangleEdge getLegendPosition(Legend legend) {
        // A placement other than BOTTOM, LEFT or RIGHT returns null. Callers must handle null, for
        // example when the placement is top.
        LegendPlacement legendPlacement = legend.getLegendPlacement();
        if (legendPlacement.equals(LegendPlacement.BOTTOM)) {
            return RectangleEdge.BOTTOM;
        }
        if (legendPlacement.equals(LegendPlacement.LEFT)) {
            return RectangleEdge.LEFT;
        }
        if (legendPlacement.equals(LegendPlacement.RIGHT)) {
            return RectangleEdge.RIGHT;
        }
        return null;
    }
    
    /**
     * Copy font, paint and title-string of {@link ChartTitle} 
     * to {@link TextTitle}.
     * @param a {@link ChartTitle} to convert from
     * @param b {@link TextTitle} to convert to
     */
    public static void convertTitle(ChartTitle a, TextTitle b) {
        b.setFont(a.getFont());
        b.setPaint(ColorUtils.toJavaColor(a.getColor()));
        b.setText(ChartRenderer.getTitleResult(a));
    }
	
    /**
     * Returns the axis of the plot for the given axis index.
     * @param chart the Chart plot which axis required.
     * @param axisIndex the index of the axis 0 = CATEGORY_AXIS, 1 = SERIES_AXIS and 2 = DATA_AXIS.
     * @return the axis of the chart or null.
     */
	public static BaseAxis getAxis(AbstractPlot chart, int axisIndex) {
		BaseAxis axis = null;
		if (chart != null) {
			// Checks run from the most specific plot kind to the least. Gantt is tested before
			// StandardPlot, and Chart3DPlot is told apart inside the StandardPlot branch. An
			// unknown index or an unknown plot kind returns null.
			if (chart instanceof GanttPlot) {
				switch (axisIndex) {
				case CATEGORY_AXIS:
					axis = ((GanttPlot) chart).getCategoryAxis();
					break;
				case SERIES_AXIS:
					axis = null; // Gantt has no series axis
					break;
				case DATA_AXIS:
					axis = ((GanttPlot) chart).getDataAxis();
					break;
				}
			} else if (chart instanceof StandardPlot) {
			    // includes 2D and 3D charts
				switch (axisIndex) {
				case CATEGORY_AXIS:
					axis = ((StandardPlot) chart).getCategoryAxis();
					break;
				case SERIES_AXIS:
				    if (chart instanceof Chart3DPlot) {
				        axis = ((Chart3DPlot) chart).getSeriesAxis();
				    }
				    else {
				        axis = null; // 2D has no series axis
				    }
					break;
				case DATA_AXIS:
					axis = ((StandardPlot) chart).getDataAxis();
					break;
				}
			} else if (chart instanceof PiePlot) {
				// A pie plot always yields null, whatever axis index is asked for.
				axis = null; // Pies have no axes
			} else if (chart instanceof StockPlot) {
				switch (axisIndex) {
				case CATEGORY_AXIS:
					axis = ((StockPlot) chart).getCategoryAxis();
					break;
				case SERIES_AXIS:
					axis = null; // Stock has no series axis
					break;
				case DATA_AXIS:
					axis = ((StockPlot) chart).getDataAxis();
					break;
				}
			} else if (chart instanceof XYPlot) {
				switch (axisIndex) {
				case CATEGORY_AXIS:
					axis = ((XYPlot) chart).getCategoryAxis();
					break;
				case SERIES_AXIS:
					axis = null; // XY has no series axis
					break;
				case DATA_AXIS:
					axis = ((XYPlot) chart).getDataAxis();
					break;
				}
			}
		}
		return axis;
	}

    /**
     * Return the outer group of group.
     * 
     * @param group the group which outer group required.
     * @param engine the engine with the groups.
     * 
     * @return the outer group for the group from engine.
     */
    public static Group getOverGroup(Group group, Engine engine) {
        if (group == null) {
            throw new IllegalArgumentException("The SummaryField has no group");
        }
        Group overGroup = null;
        
        // This returns the last group with a field that comes before the given group in the area
        // pairs. The first group gives null, and a group not found gives the last group with a
        // field.
        for (int i = 0; i < engine.renderer.getAreaPairs().length; i++) {
            // skip groups without field
            if (engine.renderer.getAreaPairs()[i].getField() != null) {
                if (group.equals(engine.renderer.getAreaPairs()[i]) == true) {
                    break;
                } else {
                    overGroup = engine.renderer.getAreaPairs()[i];
                }
            }
        }
        
        return (overGroup);
    }

	/**
	 * A missing key is shown as "$key$" instead of throwing, so absent translations remain visible
	 * in the output.
	 */
	public static String getMsg(String msgId, ResourceBundle rb) {
		return getMsg(rb, msgId, null);
	}
	
	public static String getMsg(String msgId, Object msgParameter, ResourceBundle rb) {
		return getMsg(rb, msgId, new Object[] { msgParameter });
	}
	
	private static String getMsg(ResourceBundle rb, String msgId, Object[] msgParams) {
		String msg = null;
		if (msgId == null) {
			throw createNullParameterException("msgID");
		}
		try {
			msg = rb.getString(msgId);
		} catch (MissingResourceException mre) {
			if (msgParams == null) {
				// Without parameters the fallback is just the key in dollar signs. With parameters
				// it is built as "key({0},{1})" so that the values still show up.
				msg = "$" + msgId + "$";
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(msgId);
				sb.append('(');
				for (int i = 0; i < msgParams.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append('{');
					sb.append(i);
					sb.append('}');
				}
				sb.append(')');
				msg = "$" + MessageFormat.format(sb.toString(), msgParams) + "$";
			}
		}
		if (msgParams != null) {
			try {
			// The text is always run through MessageFormat when parameters are given, so a literal
			// quote or brace in a bundle text must be escaped there.
			msg = MessageFormat.format(msg, msgParams);
			} catch (RuntimeException ex) {
			    // If the pattern cannot be formatted, the exception text, the key and the raw
			    // parameters are joined into a "$...$" string instead of failing.
			    StringBuilder sb = new StringBuilder();
			    sb.append('$').append(ex.toString()).append('_').append(msgId).append('(');
			    for (int i=0; i<msgParams.length; i++) {
			        if (i > 0) {
			            sb.append(',');
			        }
			        sb.append(msgParams[i]);
			    }
			    sb.append(')').append('$');
			    msg = sb.toString();
			}
		}
		return msg;
	}

    /**
     * Return the axis of chart, every chart only has two axis.
     * 
     * @param chart to use.
     * 
     * @return List - a List of chart axis.
     */
    public static List getAxis(AbstractPlot chart) {
        // The list has two entries for each plot kind, except a 3D standard plot, which gives only
        // its series axis. Pie and unknown plots give an empty list.
        List axisList = new ArrayList();
        if (chart instanceof GanttPlot) {
            axisList.add(((GanttPlot)chart).getCategoryAxis());
            axisList.add(((GanttPlot)chart).getDataAxis());
        } else if (chart instanceof StockPlot) {
            axisList.add(((StockPlot)chart).getCategoryAxis());
            axisList.add(((StockPlot)chart).getDataAxis());
        } else if (chart instanceof XYPlot) {
            axisList.add(((XYPlot)chart).getCategoryAxis());
            axisList.add(((XYPlot)chart).getDataAxis());
        } else if(chart instanceof StandardPlot) {
            if (chart instanceof Chart3DPlot) {
                axisList.add(((Chart3DPlot)chart).getSeriesAxis());
            }
            else {
                axisList.add(((StandardPlot)chart).getCategoryAxis());
                axisList.add(((StandardPlot)chart).getDataAxis());
            }
        }
        return axisList;
    }

	public static void resetMarkersAlpha(Collection markers) {
		Marker marker;
		for (Iterator iterator = markers.iterator(); iterator.hasNext();) {
			marker = (Marker) iterator.next();
			// Only the marker alpha below 1 is raised. Separately, the fill is made opaque only
			// when it equals the default 0.8 grey at 50 percent alpha, so a custom translucent
			// fill is kept.
			if (marker.getAlpha() < 1) {
                marker.setAlpha(1);
            }
			// fill transparency
			Color col = (Color) marker.getPaint();
			if (col.getAlpha() < 255 && PaintUtilities.equal(col, new Color(0.8F, 0.8F, 0.8F, 0.5F))) {
                marker.setPaint(new Color(col.getRed(), col.getGreen(), col.getBlue()));
            }
			col = (Color) marker.getOutlinePaint();
			// Any translucent outline is made opaque by keeping its RGB and dropping the alpha. A
			// null outline is left as it is.
			if (col != null && col.getAlpha() < 255) {
                marker.setOutlinePaint(new Color(col.getRed(), col.getGreen(), col.getBlue()));
            }
		}
	}

	/**
	 * Used to convert from paint[] to color[].
	 * 
	 * @param colorArray the paints to convert, all must be colors
	 * @return the colors
	 */
	public static Color[] getColorFromPaint(Paint[] colorArray) {

		Color[] colArray = new Color[colorArray.length];
		for (int i = 0; i < colorArray.length; i++) {
			// Each entry is cast, so a non-Color Paint throws ClassCastException. Null entries
			// stay null.
			colArray[i] = (Color) colorArray[i];
		}
		return colArray;
	}

	/**
     * Check if the ChartFormat is in percent format.
     * 
     * @param chartFormat to check.
     * 
     * @return true if chartFormat is percent.
     */
    public static boolean isPercentFormat(ChartFormat chartFormat) {
        // Format type 1 on a FixedNumberFormat counts as percent. Every other format, including
        // null, is not percent.
        if(chartFormat instanceof NumberFormat && chartFormat instanceof FixedNumberFormat) {
            return (((FixedNumberFormat)chartFormat).getType() == 1) ? true : false;
        }
        return false;
    }
    
    /**
     * Get a DefaultCategoryItemLabelGenerator instance. 
     * 
     * @param plot plot
     * @param locale locale
     * @return DefaultCategoryItemLabelGenerator instance
     */
    public static CategoryItemLabelGenerator getDefaultItemLabelGenerator(AbstractPlot plot, Locale locale) {
        
        StandardCategoryItemLabelGenerator itemGenerator = null;
        NumberFormat numberLabelFormat = NumberFormat.getInstance(locale);
        if(plot.getItemLabelFormat() instanceof NumberFormat) {
            ChartFormat labelFormat = plot.getItemLabelFormat();
            labelFormat.setLocale(locale);
            numberLabelFormat = (NumberFormat)labelFormat;
        }
        StringBuilder format = new StringBuilder();
        
        // Placeholder {3} shows the percentage and {2} the value. When the label is shown too,
        // "{0}   " is put in front.
        if (isPercentFormat(plot.getItemLabelFormat()) == true) {
            //the percentage value
            format.append("{3}");
        }
        else {
            //the value
            format.append("{2}");
        }
        if(plot.isShowValue() == true) {
            if(plot.isShowLabel() == true) {
                //add name -name of series, category
                format = (new StringBuilder("{0}   ")).append(format);
            }
            itemGenerator = new StandardCategoryItemLabelGenerator(format.toString(), numberLabelFormat, 
                    numberLabelFormat);
        } 
        else {
            if(plot.isShowLabel() == true) {
                itemGenerator = new StandardCategoryItemLabelGenerator("{0}", numberLabelFormat, numberLabelFormat);
            }
        }
        // When neither value nor label is shown, no generator is built and null is returned.
        return (CategoryItemLabelGenerator)itemGenerator;
    }
    
    /**
     * Get a StackedItemLabelGenerator instance. 
     * 
     * @param plot plot
     * @param percent not used, the percent style depends on the item label format of the plot.
     * @param cumulative if true, a cumulative generator is returned.
     * @param locale locale
     * @return StackedItemLabelGenerator instance
     */
    public static CategoryItemLabelGenerator getStackedItemLabelGenerator(AbstractPlot plot, boolean percent, 
            boolean cumulative, Locale locale) {
        
        CategoryItemLabelGenerator itemGenerator = null;
        NumberFormat numberLabelFormat = NumberFormat.getInstance(locale);
        if(plot.getItemLabelFormat() instanceof NumberFormat) {
            ChartFormat labelFormat = plot.getItemLabelFormat();
            labelFormat.setLocale(locale);
            numberLabelFormat = (NumberFormat)labelFormat;
        }
        boolean showPercent = isPercentFormat(plot.getItemLabelFormat());
        
        if(plot.isShowValue() == true) {
            StringBuilder format = new StringBuilder();
            if(plot.isShowLabel() == true) {
                format.append("{0}   "); //name  -name of series, category
            }
            if (cumulative == true) {
                if (showPercent) {
                    // In every branch the value sits at {2}, because the percent and cumulative
                    // variants compute what {2} holds.
                    itemGenerator = FormattedLabelGenerator.getPercentCumulativeInstance(format.append("{2}").toString(), 
                            numberLabelFormat);
                } else {
                    itemGenerator = FormattedLabelGenerator.getCumulativeInstance(format.append("{2}").toString(), 
                            numberLabelFormat);
                }
            } else {
                if (showPercent) {
                    itemGenerator = FormattedLabelGenerator.getPercentInstance(format.append("{2}").toString(),
                            numberLabelFormat);
                } else {
                    itemGenerator = FormattedLabelGenerator.getInstance(format.append("{2}").toString(),
                            numberLabelFormat);
                }
            }
        } 
        else {
            if(plot.isShowLabel() == true) {
                itemGenerator = FormattedLabelGenerator.getInstance("{0}", numberLabelFormat);
            }
        }
        return itemGenerator;
    }

    /**
     * Creates a collection of standard tick units. These can be used when you just want to use the standard units.
     * 
     * @param locale the locale to use to represent the tick values.
     * 
     * @return The collection of tick units.
     */
    public static TickUnitSource createStandardNumberTickUnits(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("Parameter 'locale' is null.");
        }
        TickUnits units = new TickUnits();
        DecimalFormat f8 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f8.applyPattern("0.00000000");
        DecimalFormat f7 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f7.applyPattern("0.0000000");
        DecimalFormat f6 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f6.applyPattern("0.000000");
        DecimalFormat f5 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f5.applyPattern("0.00000");
        DecimalFormat f4 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f4.applyPattern("0.0000");
        DecimalFormat f3 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f3.applyPattern("0.000");
        DecimalFormat f2 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f2.applyPattern("0.00");
        DecimalFormat f1 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f1.applyPattern("0.0");
        DecimalFormat f0 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f0.applyPattern("#,##0");
        DecimalFormat f0B = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f0B.applyPattern("#,###,##0");
        DecimalFormat f0C = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        f0C.applyPattern("#,###,###,##0");

        units.add(new NumberTickUnit(0.0000001D, f7));
        units.add(new NumberTickUnit(0.000001D, f6));
        units.add(new NumberTickUnit(0.00001D, f5));
        units.add(new NumberTickUnit(0.0001D, f4));
        units.add(new NumberTickUnit(0.001D, f3));
        units.add(new NumberTickUnit(0.01D, f2));
        units.add(new NumberTickUnit(0.1D, f1));
        units.add(new NumberTickUnit(1, f0));
        units.add(new NumberTickUnit(10, f0));
        units.add(new NumberTickUnit(100, f0));
        units.add(new NumberTickUnit(1000, f0));
        units.add(new NumberTickUnit(10000, f0));
        units.add(new NumberTickUnit(100000, f0));
        units.add(new NumberTickUnit(1000000, f0B));
        units.add(new NumberTickUnit(10000000, f0B));
        units.add(new NumberTickUnit(100000000, f0B));
        units.add(new NumberTickUnit(1000000000, f0C));
        units.add(new NumberTickUnit(10000000000D, f0C));
        units.add(new NumberTickUnit(100000000000D, f0C));
        // The 2.5 series uses one more decimal than its size needs, e.g. 0.25 uses "0.00" and
        // 0.00000025 uses eight decimals.
        units.add(new NumberTickUnit(0.00000025D, f8));
        units.add(new NumberTickUnit(0.0000025D, f7));
        units.add(new NumberTickUnit(0.000025D, f6));
        units.add(new NumberTickUnit(0.00025D, f5));
        units.add(new NumberTickUnit(0.0025D, f4));
        units.add(new NumberTickUnit(0.025D, f3));
        units.add(new NumberTickUnit(0.25D, f2));
        units.add(new NumberTickUnit(2.5D, f1));
        units.add(new NumberTickUnit(25, f0));
        units.add(new NumberTickUnit(250, f0));
        units.add(new NumberTickUnit(2500, f0));
        units.add(new NumberTickUnit(25000, f0));
        units.add(new NumberTickUnit(250000, f0));
        units.add(new NumberTickUnit(2500000, f0B));
        units.add(new NumberTickUnit(25000000, f0B));
        units.add(new NumberTickUnit(250000000, f0B));
        units.add(new NumberTickUnit(2500000000D, f0C));
        units.add(new NumberTickUnit(25000000000D, f0C));
        units.add(new NumberTickUnit(250000000000D, f0C));
        units.add(new NumberTickUnit(0.0000005D, f7));
        units.add(new NumberTickUnit(0.000005D, f6));
        units.add(new NumberTickUnit(0.00005D, f5));
        units.add(new NumberTickUnit(0.0005D, f4));
        units.add(new NumberTickUnit(0.005D, f3));
        units.add(new NumberTickUnit(0.05D, f2));
        units.add(new NumberTickUnit(0.5D, f1));
        units.add(new NumberTickUnit(5, f0));
        units.add(new NumberTickUnit(50, f0));
        units.add(new NumberTickUnit(500, f0));
        units.add(new NumberTickUnit(5000, f0));
        units.add(new NumberTickUnit(50000, f0));
        units.add(new NumberTickUnit(500000, f0));
        units.add(new NumberTickUnit(5000000, f0B));
        units.add(new NumberTickUnit(50000000, f0B));
        units.add(new NumberTickUnit(500000000, f0B));
        units.add(new NumberTickUnit(5000000000D, f0C));
        units.add(new NumberTickUnit(50000000000D, f0C));
        units.add(new NumberTickUnit(500000000000D, f0C));
        return units;
    }
    
    /**
     * Creates a collection of number tick units. Their tickunit is not smaller than min value.
     * 
     * @param locale the locale to use to represent the tick values.
     * @param minValue the min value of number.
     * 
     * @return The collection of tick units.
     */
    public static TickUnitSource createNumberTickUnitsBiggerThanParameter(Locale locale, double minValue) {
        if (locale == null) {
            throw new IllegalArgumentException("Parameter 'locale' is null.");
        }
        TickUnits units = new TickUnits();

        // This relies on createStandardNumberTickUnits returning a TickUnits, which the cast
        // requires.
        TickUnits numberUnits = (TickUnits)ChartUtils.createStandardNumberTickUnits(locale);
        
        for (int i = 0; i < numberUnits.size(); i++) {
            // Sizes equal to minValue are kept. A minValue above the largest unit, 5e11, leaves
            // the collection empty.
            if (numberUnits.get(i).getSize() >= minValue) {
                units.add(numberUnits.get(i));
            }
        }
        return units;
    }
    
    /**
     * Get the lower bound of a format.
     * 
     * @param chartFormat to check.
     * 
     * @return double of lower bound of a format.
     */
    public static double getLowerBoundOfFormat(ChartFormat chartFormat) {
        if(chartFormat instanceof FixedNumberFormat) {
            double number = 1;
            FixedNumberFormat format = (FixedNumberFormat)chartFormat;
            Abbreviation abbreviation = format.getAbbreviation();
            // The value starts at 1, or 0.01 for percent, is scaled by the abbreviation and is
            // then divided by ten once per decimal place. Example: percent with millions and 2
            // decimals gives 0.01 x 1000000 / 100 = 100.
            if(format.getType() == 1) {
                number = 0.01; //for percent the value is divided by 100
            }
            if(abbreviation.equals(Abbreviation.ABBREVIATION_BILLIONS)) {
                number *= 1000000000;
            }
            else if(abbreviation.equals(Abbreviation.ABBREVIATION_MILLIONS)) {
                number *= 1000000;
            }
            else if(abbreviation.equals(Abbreviation.ABBREVIATION_THOUSANDS)) {
                number *= 1000;
            }
            
            int decimals = format.getNumberOfDecimalPlaces();
            for(int i = 0; i < decimals; i++) {
                number /= 10;
            }
            return number;
        }
        else {
            // Formats that are not a FixedNumberFormat give 0, which means no lower bound.
            return 0;
        }
    }

    /**
     * Creates a collection of date tick units. These can be used when you just want to use the standard units.
     * 
     * @param chartProperties formatting properties.     
     * 
     * @return The collection of tick units.
     */
    public static TickUnitSource createStandardDateTickUnits(FormatingProperties chartProperties) {
        
        TickUnits units = new TickUnits();

        DateFormat millisecond = new SimpleDateFormat("HH:mm:ss.SSS", chartProperties.getLocale());
        DateFormat second = new SimpleDateFormat("HH:mm:ss", chartProperties.getLocale());
        DateFormat minute = new SimpleDateFormat("HH:mm", chartProperties.getLocale());
        DateFormat hour = new SimpleDateFormat("d-MMM, HH:mm", chartProperties.getLocale());
        DateFormat day = new SimpleDateFormat("d-MMM", chartProperties.getLocale());
        DateFormat month = new SimpleDateFormat("MMM-yyyy", chartProperties.getLocale());
        DateFormat year = new SimpleDateFormat("yyyy", chartProperties.getLocale());

        // Each pattern is cloned and given the report time zone and first weekday, so the ticks do
        // not use the JVM defaults.
        millisecond = getAdaptedDateFormat(millisecond, chartProperties);
        second = getAdaptedDateFormat(second, chartProperties);
        minute = getAdaptedDateFormat(minute, chartProperties);
        hour = getAdaptedDateFormat(hour, chartProperties);
        day = getAdaptedDateFormat(day, chartProperties);
        month = getAdaptedDateFormat(month, chartProperties);
        year = getAdaptedDateFormat(year, chartProperties);

        // In each unit the second part is the minor tick step, e.g. HOUR 4 with MINUTE 30 places
        // minor ticks every half hour.
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 1, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 5, DateTickUnit.MILLISECOND, 1, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 10, DateTickUnit.MILLISECOND, 1, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 25, DateTickUnit.MILLISECOND, 5, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 50, DateTickUnit.MILLISECOND, 10, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 100, DateTickUnit.MILLISECOND, 10, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 250, DateTickUnit.MILLISECOND, 10, millisecond));
        units.add(new DateTickUnit(DateTickUnit.MILLISECOND, 500, DateTickUnit.MILLISECOND, 50, millisecond));
        units.add(new DateTickUnit(DateTickUnit.SECOND, 1, DateTickUnit.MILLISECOND, 50, second));
        units.add(new DateTickUnit(DateTickUnit.SECOND, 5, DateTickUnit.SECOND, 1, second));
        units.add(new DateTickUnit(DateTickUnit.SECOND, 10, DateTickUnit.SECOND, 1, second));
        units.add(new DateTickUnit(DateTickUnit.SECOND, 30, DateTickUnit.SECOND, 5, second));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 1, DateTickUnit.SECOND, 5, minute));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 2, DateTickUnit.SECOND, 10, minute));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 5, DateTickUnit.MINUTE, 1, minute));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 10, DateTickUnit.MINUTE, 1, minute));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 15, DateTickUnit.MINUTE, 5, minute));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 20, DateTickUnit.MINUTE, 5, minute));
        units.add(new DateTickUnit(DateTickUnit.MINUTE, 30, DateTickUnit.MINUTE, 5, minute));
        units.add(new DateTickUnit(DateTickUnit.HOUR, 1, DateTickUnit.MINUTE, 5, minute));
        units.add(new DateTickUnit(DateTickUnit.HOUR, 2, DateTickUnit.MINUTE, 10, minute));
        units.add(new DateTickUnit(DateTickUnit.HOUR, 4, DateTickUnit.MINUTE, 30, minute));
        units.add(new DateTickUnit(DateTickUnit.HOUR, 6, DateTickUnit.HOUR, 1, minute));
        units.add(new DateTickUnit(DateTickUnit.HOUR, 12, DateTickUnit.HOUR, 1, hour));
        units.add(new DateTickUnit(DateTickUnit.DAY, 1, DateTickUnit.HOUR, 1, day));
        units.add(new DateTickUnit(DateTickUnit.DAY, 2, DateTickUnit.HOUR, 1, day));
        units.add(new DateTickUnit(DateTickUnit.DAY, 7, DateTickUnit.DAY, 1, day));
        units.add(new DateTickUnit(DateTickUnit.DAY, 15, DateTickUnit.DAY, 1, day));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 1, DateTickUnit.DAY, 1, month));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 2, DateTickUnit.DAY, 1, month));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 3, DateTickUnit.MONTH, 1, month));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 4, DateTickUnit.MONTH, 1, month));
        units.add(new DateTickUnit(DateTickUnit.MONTH, 6, DateTickUnit.MONTH, 1, month));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 1, DateTickUnit.MONTH, 1, year));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 2, DateTickUnit.MONTH, 3, year));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 5, DateTickUnit.YEAR, 1, year));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 10, DateTickUnit.YEAR, 1, year));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 25, DateTickUnit.YEAR, 5, year));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 50, DateTickUnit.YEAR, 10, year));
        units.add(new DateTickUnit(DateTickUnit.YEAR, 100, DateTickUnit.YEAR, 20, year));
        return units;
    }
    
    /**
     * Check is the ChartStyle is percent style.
     * 
     * @param style to check
     * 
     * @return true if it is percent ChartStyle 
     */
    public static boolean isPercentStyle(ChartStyle style) {
        if(style instanceof BarStyle) {
            return ((BarStyle)style).isPercentBar();
        }
        else if(style instanceof LineStyle) {
            return ((LineStyle)style).isPercentLine();
        }
        else if(style instanceof AreaStyle) {
            return ((AreaStyle)style).isPercentArea();
        }
        return false;
    }

    
     /**
     * Get the steps of the date ticks.
     * 
     * @param dateType from the date axis.     
     * 
     * @return the steps.
     */
    public static int getDateTickUnitStep(int dateType) {
        // Smaller date types give larger steps. Types 6 and 8, and any unknown type, map to 1, the
        // same as type 7.
        switch(dateType) {
        case 1: 
            return 6;
        case 2: 
            return 5;
        case 3: 
            return 4;
        case 4: 
            return 3;
        case 5: 
            return 2;
        case 7: 
            return 1;
        case 9: 
            return 0;
        default:
            return 1;
        }
    }
    
    /**
     * Get the DateFormat by the step of the date ticks.
     * 
     * @param dateStep from the date axis. 
     * @param chartProperties formatting properties.     
     * 
     * @return the DateFormat.
     */
    public static DateFormat getDateFormatByStep(int dateStep, FormatingProperties chartProperties) {
        DateFormat format = null;
        // Steps 0 to 2 are shown as a short date only. Every other step also shows a short time.
        switch(dateStep) {
        case 0: 
        case 1:
        case 2:
            format = DateFormat.getDateInstance(DateFormat.SHORT, chartProperties.getLocale());
            break;
        default:
            format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, chartProperties.getLocale());
            break;
        }
        return getAdaptedDateFormat(format, chartProperties);
    }

    /**
     * Check if the chart and renderer have the same data.
     * For example, if a BarSet function contains sums and groups, then we check this data
     * with the data of the chart and prevent to create the same data again.
     * 
     * @param chart Chart
     * @param renderer RendererBase
     * @return true if have the same data.
     */
    static boolean hasSameData(Chart2 chart, RendererBase renderer) {
        // Combined plots always report false, so their data is always built again.
        if(chart.getPlot() instanceof CombinedPlot) {
            //combined plots are not compared
            return false;
        }
        BaseDataset baseDataset = chart.getPlot().getDataset();
        Group[] groups = DatasetUtilities.getGroupsFromDataset(baseDataset);
        Object[] sums = DatasetUtilities.getSumsFromDataset(baseDataset);
        int groupCount = renderer.getGroupCount();
        if(groups.length > groupCount) {
            return false;
        }
        
        //check the start group. If chart in group header or footer, we omit the areaGroup
        int startPosInGroup = 0;
        //see the chart component what area it is.
        boolean hasAreaGroup = false;
        Area area = (Area)((Section)chart.getParent()).getParent();
        // Area types 5 and 6 are the group header and footer areas. For them, the comparison
        // starts at the group right after the area's own group.
        if(area.getType() == 5 || area.getType() == 6) {
            hasAreaGroup = true;
        }
        if(hasAreaGroup == true) {
            Group areaGroup = area.getGroup();
            //find the position where the areaGroup is in the renderer
            for(int i=0; i<renderer.getGroupCount(); i++) {
                if(equalGroup(areaGroup, renderer.getGroup(i))) {
                    startPosInGroup = i + 1;
                    break;
                }
            }
        }
        
        // Only the first two dataset groups are compared; any further groups are not checked here.
        if(groups.length > 0) {
            if(startPosInGroup >= groupCount) {
                return false;
            }
            else if(!equalGroup(groups[0], renderer.getGroup(startPosInGroup))) {
                return false;
            }
            else if(groups.length > 1) {
                if(++startPosInGroup >= groupCount) {
                    return false;
                }
                else if(!equalGroup(groups[1], renderer.getGroup(startPosInGroup))) {
                    return false;
                }
            }
        }
        SummaryField[] rendererSums = renderer.summaryFields;
        if(rendererSums == null) {
            return false;
        }
        if(sums.length > rendererSums.length) {
            return false;
        }
        for(int i=0; i<sums.length; i++) {
            boolean contain = false;
            for(int j=0; j<rendererSums.length; j++) {
                // Only renderer summaries flagged as used count as matches.
                if(rendererSums[j].isUsed()) {
                    if(equalSum((SummaryField)sums[i], rendererSums[j])) {
                        contain = true;
                        break;
                    }
                }
            }
            if(!contain) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Check if two groups are the same type.
     * 
     * @param group1 first group
     * @param group2 second group
     * @return true if equal
     */
    static boolean equalGroup(Group group1, Group group2) {
        if (group1 == null || group2 == null) {
            return false;
        }
        // When either field is null the result is false.
        if (group1.getField() == null || group2.getField() == null) {
            return false;
        }
        if (group1.getField().getName() == null && group2.getField().getName() == null) {
            return false;
        }
        // Hierarchical groups or a group direction formula on either side always make the groups
        // unequal.
        if (group1.getHierarchicalGrouping() == true || group2.getHierarchicalGrouping() == true) {
            return false;
        }
        if (group1.getGroupDirectionFormula() != null || group2.getGroupDirectionFormula() != null) {
            return false;
        }
        if (group1.getField().getName().equals(group2.getField().getName()) == false) {
            return false;
        }
        if (group1.getSort() !=  group2.getSort()) {
            return false;
        }
        else {
            if (group1.getSectionWillBePrinted() != group2.getSectionWillBePrinted()) {
                return false;
            }
            // Sort 3 also needs equal specified orders and sort 4 needs equal by-summary orders. A
            // null order on either side counts as unequal.
            if (group1.getSort() == 3) {
                if (group1.getSpecifiedOrder() == null || group2.getSpecifiedOrder() == null) {
                    return false;
                }
                if (group1.getSpecifiedOrder().equals(group2.getSpecifiedOrder()) == false) {
                    return false;
                }
            }
            if (group1.getSort() == 4) {
                if (group1.getBySummaryOrder() == null || group2.getBySummaryOrder() == null) {
                    return false;
                }
                if (group1.getBySummaryOrder().equals(group2.getBySummaryOrder()) == false) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Check if the sums are the same type, include the group.
     * 
     * @param sumData the sum of data set.
     * @param rendererSum the sum of renderer.
     * @return true if equal
     */
    static boolean equalSum(SummaryField sumData, SummaryField rendererSum) {
        if(!equalSumWithoutGroup(sumData, rendererSum)) {
            return false;
        }
        else if(sumData.getGroup() == null && rendererSum.getGroup() == null) {
            return true;
        }
        else if(equalGroup(sumData.getGroup(), rendererSum.getGroup())) {
            return true;
        }
        return false;
    }
    
    /**
     * Check if the sums are the same type.
     * 
     * @param sumData the sum of data set.
     * @param rendererSum the sum of renderer.
     * @return true if equal
     */
    static boolean equalSumWithoutGroup(SummaryField sumData, SummaryField rendererSum) {
        if (sumData == null || rendererSum == null) {
            return false;
        }
        if (sumData.getField() == null && rendererSum.getField() == null) {
            return false;
        }
        // Omit the field of WeightedAverage.
        if (sumData.getSummaryOperation() == 20
         && sumData.getField() instanceof SummaryField) {
            sumData = (SummaryField) sumData.getField();
        }
        if (rendererSum.getSummaryOperation() == 20
         && rendererSum.getField() instanceof SummaryField) {
            rendererSum = (SummaryField) rendererSum.getField();
        }
        if (sumData.getField().getName() == null && rendererSum.getField().getName() == null) {
            return false;
        }
        if (!sumData.getField().getName().equals(rendererSum.getField().getName())) {
            return false;
        }
        if (sumData.getSummaryOperation() != rendererSum.getSummaryOperation()) {
            return false;
        }
        if (DChartUtilities.isSecondFieldRequired(sumData.getSummaryOperation()) == true) {
            if (sumData.getField2nd() == null || rendererSum.getField2nd() == null) {
                return false;
            }
            if (!sumData.getField2nd().getName().equals(rendererSum.getField2nd().getName())) {
                return false;
            }
        }
        if(DChartUtilities.isNthRequired(sumData.getSummaryOperation()) == true) {
            if(sumData.getSummaryNth() != rendererSum.getSummaryNth()) {
                return false;
            }
        }
        if (sumData.getShowPercentVal() != rendererSum.getShowPercentVal()) {
            return false;
        }
        return true;
    }
    
    /**
	 * Check the value of lineStyle.
	 * 
	 * @param lineStyle
	 *            of line
	 */
    public static void checkLineStyle(int lineStyle) {
        switch (lineStyle) {
        // Now supported types:
        case 0:
        case 3:
        case 4:
        case 1:
            break;
        // Not supported types
        default:
            throw new IllegalArgumentException("This line style " + lineStyle + " is not supported.");
        }
    }

    /**
	 * Get all formatting properties (TimeZone, Locale and NumeralLanguage).
	 * 
	 * @param chart object
	 * 
	 * @return all formatting properties a POJO to send them across packages in an elegant way.
	 */
	public static FormatingProperties getFormatingProperties(Chart2 chart) {
	    RendererBase renderer = chart.getEngine().renderer;
		return new FormatingProperties(renderer.getTimeZone(), renderer.clientLocale, renderer.getNumeralLanguage());
	}

	/**
	 * clones the dateFormat und sets the formatProperties.
	 * 
	 * @param dateFormat the DateFormat to adapt.
	 * @param formatProperties the FormatingProperties to set.
	 *
	 * @return the DateFormat with fixed values and if dateFormat is a ChartFormat this fixed ChartFormat.
	 */
	public static DateFormat getAdaptedDateFormat(DateFormat dateFormat, FormatingProperties formatProperties) {
		// The format is cloned so the shared instance the caller passed in is never changed.
		DateFormat dateFormatLocal = (DateFormat) dateFormat.clone();
		// A ChartFormat takes the whole properties object. A plain DateFormat only gets the time
		// zone and the first day of the week.
		if (dateFormatLocal instanceof ChartFormat) {
			((ChartFormat) dateFormatLocal).setFormatingProperties(formatProperties);
		} else {
			dateFormatLocal.setTimeZone(formatProperties.getTimeZone());
			dateFormatLocal.getCalendar().setFirstDayOfWeek(formatProperties.getFirstDayOfWeek());
		}
		return dateFormatLocal;
	}

	/**
	 * Convert the object which is used for display labels to String.
	 * 
	 * @param label to convert.
	 * 
     * @param categoryindex The index of category.
     * @param rdb the RowSourceBase object.
     * @return the Comparable which represent the label of category.
     */
    public static Comparable convertLabelToString(Object label, int categoryindex, RowSourceBase rdb) {
        // Wrapper and NullComparable labels are returned as they are, so they keep their own
        // comparison. Everything else becomes a formatted string.
        if (label instanceof GroupNameWrapper) {
            return (GroupNameWrapper) label;
        }
        if (label instanceof SummaryObject) {
            SummaryObject summaryObject = (SummaryObject) label;
            // A summary object standing for the "other" bucket shows its other-name instead of a
            // group value.
            if (summaryObject.getIsOther() == true) {
                label = summaryObject.getOtherName();
            } else {
                label = summaryObject.getGroupValue();
            }
        }
        if (label instanceof OriginalObject) {
            label = ((OriginalObject)label).getGroupValue();
        }
        if (label instanceof NullComparable) {
            return (NullComparable) label;
        }
		return formatElement(label, rdb.getReport());
	}

    /**
     * Format a general value as String.
     * 
     * @param value to format.
     * @param renderer the renderer which knows the locale to use.
     * 
     * @return the formated String representation of value.
     */
    private static String formatElement(Object value, RendererBase renderer) {
        if (value instanceof Object[]) {
            Object[] vals = (Object[]) value;
            // For arrays only the first element is formatted. An empty array gives "".
            value = vals.length > 0 ? vals[0] : "";
        }
        String v;
        if (value == null) {
            return "";
        } else if (value instanceof Number) {
            // Integer and Long skip the locale format, so they show no grouping separators. Other
            // numbers do get grouping.
            if (value instanceof Integer || value instanceof Long) {
                v = value.toString();
            } else {
                NumberFormat df = NumberFormat.getNumberInstance(renderer.ressourceLocale);
                v = df.format(value);
            }
        } else if (value instanceof Time) {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, renderer.ressourceLocale);
            v = df.format(value);
        } else if (value instanceof Date) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, renderer.ressourceLocale);
            v = df.format(value);
        } else if (value instanceof java.util.Date) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, renderer.ressourceLocale);
            v = df.format(value);
        } else if (value instanceof byte[]) {
            // Bytes are decoded with the platform default charset.
            v = new String((byte[])value);
        } else if (value instanceof Boolean) {
            boolean b = ((Boolean) value).booleanValue();
            v = b ? Msg.getMsg(renderer.ressourceLocale, "True") : Msg.getMsg(renderer.ressourceLocale, "False");
        } else if (value instanceof WrappedGroupValueForDate) {
            return formatElement(((WrappedGroupValueForDate)value).getShowValue(), renderer);
        } else if (value instanceof WrappedGroupValueForString) {
            return ((WrappedGroupValueForString)value).toString();
        } else {
            v = String.valueOf(value);
        }
        return v;
    }

    /**
     * @param group the groups to search compared to a group inside this array.
     * @param groups the search array
     * @return 1 if not found, otherwise the number of the compared group, groups without field not counted.
     */
    private static int getCurrentGroupNumber(Group group, Group[] groups) {
        int nullGroupCount = 0;
        for (int j = 0; j < groups.length; j++) {
            if (groups[j].getField() == null) {
                nullGroupCount++;
            } else {
                if (group.equals(groups[j])) {
                    // Groups without a field are not counted, so the number is 1-based among the
                    // groups that have one. Example: [nofield, A, B] gives 2 for B. A group that
                    // is not found also gives 1.
                    return j - nullGroupCount + 1;
                }
            }
        }
        return 1;
    }

    /**
     * Retrieve one double value.
     * 
     * @param value to convert.
     * 
     * @return double
     */
    static double getDoubleValue(Object value) {
        double dval = 0D;
        if (value == null) {
            dval = 0D;
        } else {
            // Null counts as 0. A value that is not a Number throws ClassCastException.
            dval = ((Number) value).doubleValue();
        }
        return dval;
    }

    /**
     * Create a new XYSeries with a certain key.
     * 
     * @param xy - true for an XYSeries and false for a XYZSeries.
     * @param key - The key used to identify and compare the XYSeries
     * @return a new created XYSeries or XYZSeries
     */
    static XYSeries createSeries(boolean xy, Comparable key) {
        XYSeries series = null;
        if (xy == true) {
            series = new XYSeries(key);
        } else {
            series = new XYZSeries(key);
        }
        return series;
    }

    /**
     * Return shape size coefficient.
     * 
     * @param size of ResourceChart.
     * 
     * @return shape size coefficient
     */
    public static double getShapeSizeCoefficient(int size) {
        double result = 0.3;
        // Sizes 0 to 4 map to 0.1 to 0.5. Any other size gets 0.3, the same as size 2.
        switch (size) {
        case 0:
            result = 0.1;
            break;
        case 1:
            result = 0.2;
            break;
        case 2:
            result = 0.3;
            break;
        case 3:
            result = 0.4;
            break;
        case 4:
            result = 0.5;
            break;
        default:
            break;
        }
        return result;
    }
    
	/**
	 * Sizes 0, 1, 3 and 4 map to 0.5, 0.75, 1.5 and 2. Size 2 and any other size give 1.
	 */
	public static double getShapeSize(int size) {
		double result = 1;
		switch (size) {
		case 0:
			result = 0.5;
			break;
		case 1:
			result = 0.75;
			break;
		case 3:
			result = 1.5;
			break;
		case 4:
			result = 2;
			break;
		default:
			break;
		}
		return result;
	}
}
