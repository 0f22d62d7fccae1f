package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.FieldList;
import com.inet.report.list.TypedValueMap;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * This class contains the definition of one chart.
 */
public class Chart extends Element implements HyperlinkProperties {

    private boolean visible=true;
	static private boolean initialized;

	private boolean autoLayout;
	private boolean incompleteYLabels;
	private int chartType;

	/**
	 * Title and font strings start as empty strings rather than null.
	 */
	private String group2 = "";
	private String xAxisTitle = "";
	private String title = "";
	private String footnote = "";
	private String caption = "";
	private String dataTitle = "";
	
	private String fontTitle = "";
	private String fontSubTitle = "";
	private String fontFootNote = "";
	private String fontGroupsTitle = "";
	private String fontSerienTitle = "";
	private String fontXAxis = "";
	private String fontYAxis = "";
	private String fontZAxis = "";

	FieldList seriesList;
	SummaryField[] summaries;
	ObjectList groups;
	private boolean customFormat;
	private boolean transparentBackground;
	private boolean useTransparency;
	private boolean useUm = true;
	private boolean customizeColorsEnabled;
	private int[] customColors;
	private FormulaField customColorFormula;
	private boolean useSpecialMultipleColors;
    private int startAngle;
    private boolean manualNodes;

    int rowCount;
    int columnCount;
    int gap;
    private int valuesPosition2;

    /**
     * Not serialized, and starts true, so a newly created or deserialized chart is marked as
     * needing a refresh.
     */
    transient boolean refreshNeeded = true;

    /**
     * Fifteen bytes, all zero, until they are set.
     */
    byte[] formatBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    int zAxisValuePos = 0;
    int xAxisValuePos = 0;
    private double baseline = 0;

    private static final TypedValueMap defaultValues;

    /**
     * Builds the ChartProperties block. Most properties are written only when they differ from the
     * default stored in defaultValues under the same numeric id that registerPropertyIds maps to
     * the attribute name. Changing an id on one side without the other breaks the default check or
     * the name lookup.
     */
    private void writeChartProperties( PrintWriter w, int indent ) throws ReportException {
        final String spaces = BaseUtils.getSpaces( indent );
        indent++;
        // Attributes are collected here first because they must come after the sources and groups,
        // which writeSourcesAndGroups prints straight to the writer.
        StringBuffer buffer = new StringBuffer();
        // These three are written unconditionally, with no default check, so they are always
        // present in the output.
        XmlWriterUtil.writeAttributeElement( buffer, indent, "chart type", XmlWriterUtil.valueString( subType ) );
        XmlWriterUtil.writeAttributeElement( buffer, indent, "dataType", XmlWriterUtil.valueString( chartType ) );
        XmlWriterUtil.writeAttributeElement( buffer, indent, "doublegroup", XmlWriterUtil.valueString( getIsDoubleGroup() ) );

        // Each property below follows the same pattern. The value is compared with the default for
        // its id and skipped when equal, so a value left at its default leaves no element in the
        // output.
        if( !defaultValues.isDefault( 380, getStyle() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "chartType", XmlWriterUtil.valueString( this.getStyle() ) );
        }

        if( !defaultValues.isDefault( 381, title ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "title", title );
        }
        if( !defaultValues.isDefault( 382, getSubTitle() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "subTitle", getSubTitle() );
        }
        if( !defaultValues.isDefault( 383, footnote ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "footNote", footnote );
        }
        if( !defaultValues.isDefault( 384, caption ) ) {
            // The caption field is serialized under the name "serienTitle".
            XmlWriterUtil.writeAttributeElement( buffer, indent, "serienTitle", caption );
        }
        if( !defaultValues.isDefault( 385, xAxisTitle ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "xAxis", xAxisTitle );
        }
        if( !defaultValues.isDefault( 386, group2 ) ) {
            // The group2 field is serialized as "groupsTitle".
            XmlWriterUtil.writeAttributeElement( buffer, indent, "groupsTitle", group2 );
        }
        if( !defaultValues.isDefault( 387, getYAxisTitle() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "yAxis", getYAxisTitle() );
        }
        if( !defaultValues.isDefault( 388, getZAxisTitle() ) ) {
            // The z-axis title is kept in the dataTitle field.
            XmlWriterUtil.writeAttributeElement( buffer, indent, "zAxis", getZAxisTitle() );
        }

        if( !defaultValues.isDefault( 389, getFontTitle2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_title", getFontTitle2() );
        }
        if( !defaultValues.isDefault( 390, getFontSubTitle2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_subTitle", getFontSubTitle2() );
        }
        if( !defaultValues.isDefault( 391, getFontFootNote2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_footNote", getFontFootNote2() );
        }
        if( !defaultValues.isDefault( 392, getFontSerienTitle() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_serienTitle", getFontSerienTitle() );
        }
        if( !defaultValues.isDefault( 393, getFontXAxis2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_xAxis", getFontXAxis2() );
        }
        if( !defaultValues.isDefault( 394, getFontGroupsTitle2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_groupsTitle", getFontGroupsTitle2() );
        }
        if( !defaultValues.isDefault( 395, getFontYAxis2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_yAxis", getFontYAxis2() );
        }
        if( !defaultValues.isDefault( 396, getFontZAxis() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font_zAxis", getFontZAxis() );
        }

        if( !defaultValues.isDefault( 397, getShowLegend() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "showLegend", XmlWriterUtil.valueString( getShowLegend() ) );
        }
        if( !defaultValues.isDefault( 398, getLegendPosition() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "legendPlacement", XmlWriterUtil.valueString( getLegendPosition() ) );
        }
        if( !defaultValues.isDefault( 399, getHorizontal() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "horiz", XmlWriterUtil.valueString( getHorizontal() ) );
        }
        if( !defaultValues.isDefault( 400, getPieSize() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "pieSize", XmlWriterUtil.valueString( getPieSize() ) );
        }
        if( !defaultValues.isDefault( 401, getPieDetach() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "pieDetach", XmlWriterUtil.valueString( getPieDetach() ) );
        }
        if( !defaultValues.isDefault( 402, getMarkerSize() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "markerSize", XmlWriterUtil.valueString( getMarkerSize() ) );
        }
        if( !defaultValues.isDefault( 403, getMarkerShape() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "markerShape", XmlWriterUtil.valueString( getMarkerShape() ) );
        }

        // rowCount, columnCount and gap are serialized as the grid line settings for the group,
        // series and data axes, in that order.
        if( !defaultValues.isDefault( 405, rowCount ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "gridLineGroupAxis", XmlWriterUtil.valueString( rowCount ) );
        }
        if( !defaultValues.isDefault( 406, columnCount ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "gridLineSeriesAxis", XmlWriterUtil.valueString( columnCount ) );
        }
        if( !defaultValues.isDefault( 407, gap ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "gridLineDataAxis", XmlWriterUtil.valueString( gap ) );
        }

        if( !defaultValues.isDefault( 408, getDataValuesMin() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataValuesMin", XmlWriterUtil.valueString( getDataValuesMin() ) );
        }
        if( !defaultValues.isDefault( 409, getDataValuesMax() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataValuesMax", XmlWriterUtil.valueString( getDataValuesMax() ) );
        }

        if( !defaultValues.isDefault( 410, getNumberFormat() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "numberFormat", XmlWriterUtil.valueString( getNumberFormat() ) );
        }
        if( !defaultValues.isDefault( 411, getAutoRange() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "autoRange", XmlWriterUtil.valueString( getAutoRange() ) );
        }
        if( !defaultValues.isDefault( 412, getAutoScaleDataAxis() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "autoScale", XmlWriterUtil.valueString( getAutoScaleDataAxis() ) );
        }
        if( !defaultValues.isDefault( 413, getNodManual2() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "nodManual", XmlWriterUtil.valueString( getNodManual2() ) );
        }
        if( !defaultValues.isDefault( 414, getNumberOfDivisions() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "numberOfDivisions", XmlWriterUtil.valueString( getNumberOfDivisions() ) );
        }
        // useUm starts true, so it is written only when it has been turned off, unless the
        // registered default says otherwise.
        if( !defaultValues.isDefault( 100420, useUm ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "useDoubleGroupMultiColors", XmlWriterUtil.valueString( useUm ) );
        }

        if (!defaultValues.isDefault(100416, useSpecialMultipleColors)) {
            XmlWriterUtil.writeAttributeElement(buffer, indent, "useSameXColors",
                                                XmlWriterUtil.valueString(useSpecialMultipleColors));
        }
        if (!defaultValues.isDefault(100417, useTransparency)) {
            XmlWriterUtil.writeAttributeElement(buffer, indent, "useTransparency",
                                                XmlWriterUtil.valueString(useTransparency));
        }

        if( !defaultValues.isDefault( 415, getUseBlackWhite() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "useBlackWhite", XmlWriterUtil.valueString( getUseBlackWhite() ) );
        }
        // Custom colors bypass the default check. They are written only while customization is
        // enabled and an array is set, joined by commas, so {255, 65280} becomes "255,65280". An
        // empty array produces an empty attribute value.
        if( customizeColorsEnabled && customColors != null) {
            StringBuffer tmp=new StringBuffer();
            for( int i = 0; i < customColors.length; i++ ) {
                if(i!=0) tmp.append(',');
                
                tmp.append(customColors[i]);
            }
            XmlWriterUtil.writeAttributeElement( buffer, indent, "customizeColors", tmp.toString() );
        }
        if( !defaultValues.isDefault( 416, getDataPoints() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataPoints", XmlWriterUtil.valueString( getDataPoints() ) );
        }
        if( !defaultValues.isDefault( 417, getDataPointsFormat() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataPointsFormat", XmlWriterUtil.valueString( getDataPointsFormat() ) );
        }
        if( !defaultValues.isDefault( 418, getViewingAngle() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "viewingAngle", XmlWriterUtil.valueString( getViewingAngle() ) );
        }
        if( !defaultValues.isDefault( 419, getPieLegend() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "pieLegend", XmlWriterUtil.valueString( getPieLegend() ) );
        }

        if( !defaultValues.isDefault( 420, isTransparentBackground() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "transparentBackground", XmlWriterUtil.valueString( isTransparentBackground() ) );
        }
        if( !defaultValues.isDefault( 421, getDataAxisLeft() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataAxisLeft", XmlWriterUtil.valueString( getDataAxisLeft() ) );
        }
        if( !defaultValues.isDefault( 422, getDataAxisRight() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataAxisRight", XmlWriterUtil.valueString( getDataAxisRight() ) );
        }
        if( !defaultValues.isDefault( 423, getDescendingDataAxis() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "descendingDataAxis", XmlWriterUtil.valueString( getDescendingDataAxis() ) );
        }
        if( !defaultValues.isDefault( 424, getShowDataGridlines() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "showDataGridlines", XmlWriterUtil.valueString( getShowDataGridlines() ) );
        }
        if( !defaultValues.isDefault( 425, getDrawAdaptedLine() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "drawAdaptedLine", XmlWriterUtil.valueString( getDrawAdaptedLine() ) );
        }
        if( !defaultValues.isDefault( 426, getAdaptedLineAt() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "adaptedLineAt", XmlWriterUtil.valueString( getAdaptedLineAt() ) );
        }
        if( !defaultValues.isDefault( 427, getGroupAxisTop() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "groupAxisTop", XmlWriterUtil.valueString( getGroupAxisTop() ) );
        }
        if( !defaultValues.isDefault( 428, getGroupAxisBottom() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "groupAxisBottom", XmlWriterUtil.valueString( getGroupAxisBottom() ) );
        }
        if( !defaultValues.isDefault( 429, getGroupInReverseOrder() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "groupInReverseOrder", XmlWriterUtil.valueString( getGroupInReverseOrder() ) );
        }
        if( !defaultValues.isDefault( 430, getShowGroupGridlines() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "showGroupGridlines", XmlWriterUtil.valueString( getShowGroupGridlines() ) );
        }
        if( !defaultValues.isDefault( 431, getDataPointsPosition() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "dataPointsPosition", XmlWriterUtil.valueString( getDataPointsPosition() ) );
        }
        if( !defaultValues.isDefault( 436, getChartTitleAutoText() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "chart title auto text", XmlWriterUtil.valueString( getChartTitleAutoText() ) );
        }

        if( !defaultValues.isDefault( 437, getSubTitleAutoText() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "subtitle auto text", XmlWriterUtil.valueString( getSubTitleAutoText() ) );
        }
        if( !defaultValues.isDefault( 438, getFooterAutoText() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "footer auto text", XmlWriterUtil.valueString( getFooterAutoText() ) );
        }
        if( !defaultValues.isDefault( 439, getGroupTitleAutoText() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "group title auto text", XmlWriterUtil.valueString( getGroupTitleAutoText() ) );
        }
        if( !defaultValues.isDefault( 435, getDataTitleAutoText() ) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "data title auto text", XmlWriterUtil.valueString( getDataTitleAutoText() ) );
        }

        // Font ids run from 440 to 447, and each color id below is the font id plus 10000, so 440
        // pairs with 10440. The legend font (447) is written between footnote and groupstitle, and
        // the colors keep that same order.
        if( !defaultValues.isDefault(440, fontForKey(440)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font title", XmlWriterUtil.valueString( fontForKey(440) ) );
        }
        if( !defaultValues.isDefault(441, fontForKey(441)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font subtitle", XmlWriterUtil.valueString( fontForKey(441) ) );
        }
        if( !defaultValues.isDefault(442, fontForKey(442)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font footnote", XmlWriterUtil.valueString( fontForKey(442) ) );
        }
        if( !defaultValues.isDefault(447, fontForKey(447)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font legend", XmlWriterUtil.valueString( fontForKey(447) ) );
        }
        
        if( !defaultValues.isDefault(443, fontForKey(443)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font groupstitle", XmlWriterUtil.valueString( fontForKey(443) ) );
        }
        if( !defaultValues.isDefault(444, fontForKey(444)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font datatitle", XmlWriterUtil.valueString( fontForKey(444) ) );
        }
        if( !defaultValues.isDefault(445, fontForKey(445)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font xAxis", XmlWriterUtil.valueString( fontForKey(445) ) );
        }
        if( !defaultValues.isDefault(446, fontForKey(446)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font yAxis", XmlWriterUtil.valueString( fontForKey(446) ) );
        }
        // write chart font colors
        if( !defaultValues.isDefault(10440, getTextFontColor(10440)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font title color", XmlWriterUtil.valueString( getTextFontColor(10440) ) );
        }
        if( !defaultValues.isDefault(10441, getTextFontColor(10441)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font subtitle color", XmlWriterUtil.valueString( getTextFontColor(10441) ) );
        }
        if( !defaultValues.isDefault(10442, getTextFontColor(10442)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font footnote color", XmlWriterUtil.valueString( getTextFontColor(10442) ) );
        }
        if( !defaultValues.isDefault(10447, getTextFontColor(10447)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font legend color", XmlWriterUtil.valueString( getTextFontColor(10447) ) );
        }
        if( !defaultValues.isDefault(10443, getTextFontColor(10443)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font groupstitle color", XmlWriterUtil.valueString( getTextFontColor(10443) ) );
        }
        if( !defaultValues.isDefault(10444, getTextFontColor(10444)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font datatitle color", XmlWriterUtil.valueString( getTextFontColor(10444) ) );
        }
        if( !defaultValues.isDefault(10445, getTextFontColor(10445)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font xAxis color", XmlWriterUtil.valueString( getTextFontColor(10445) ) );
        }
        if( !defaultValues.isDefault(10446, getTextFontColor(10446)) ) {
            XmlWriterUtil.writeAttributeElement( buffer, indent, "font yAxis color", XmlWriterUtil.valueString( getTextFontColor(10446) ) );
        }
        
	      if( !defaultValues.isDefault( 100286, getDrawOutOfScale() ) ) {
		            XmlWriterUtil.writeAttributeElement( buffer, indent, "drawOutOfScale", XmlWriterUtil.valueString( getDrawOutOfScale() ) );
		        }

	      if( !defaultValues.isDefault( 100287, getDrawConnectedLine() ) ) {
	            XmlWriterUtil.writeAttributeElement( buffer, indent, "drawConnectedLine", XmlWriterUtil.valueString( getDrawConnectedLine() ) );
        }
	      if( !defaultValues.isDefault( 100288, getPercentOfChartWidthForXLabel() ) ) {
		            XmlWriterUtil.writeAttributeElement( buffer, indent, "percentOfChartWidthForXLabel", XmlWriterUtil.valueString( getPercentOfChartWidthForXLabel() ) );
		        }
	      if( !defaultValues.isDefault( 100291, getTextRotationXAxis() ) ) {
		            XmlWriterUtil.writeAttributeElement( buffer, indent, "textRotationXAxis", XmlWriterUtil.valueString( getTextRotationXAxis() ) );
		        }
	      if( !defaultValues.isDefault( 100289, getUseDataAxisStepWidth() ) ) {
		            XmlWriterUtil.writeAttributeElement( buffer, indent, "useDataAxisStepWidth", XmlWriterUtil.valueString( getUseDataAxisStepWidth()) );
		        }
	      // The baseline field is serialized as "yStepWidth" under id 100290, the same id
	      // registerPropertyIds gives that name.
	      if (! defaultValues.isDefault(100290, this.baseline)){
	          XmlWriterUtil.writeAttributeElement( buffer, indent, "yStepWidth", XmlWriterUtil.valueString( this.baseline ) );
	      }
        // The color formula writes itself into the same buffer, so it lands among the attributes,
        // after the simple properties.
        if( customColorFormula != null ) {
            customColorFormula.writeXml( buffer, indent, "ColorFormula" );
        }
        // Null entries in the items vector are skipped here. Every non-null entry that is not of
        // field type 12 is cast to FormulaField, so any other field type there throws
        // ClassCastException.
        if( getItems() != null ) {
            for( int i = 0; i < getItems().size(); i++ ) {
                final Field field = (Field)getItems().elementAt( i ); 
                if( field != null ) {
                    // Fields of type 12 are written as a reference under "GroupNameField".
                    if( field.fieldType == 12 ) {
                        XmlWriterUtil.writeFieldReference( buffer, indent, field, "GroupNameField" );
                    } else if( ((FormulaField)field).formulaType == 3 ) {
                        ((FormulaField)field).name="group oder";
                        ((FormulaField)field).token=PropertyConstants.toToken("group oder");
                        ((FormulaField)field).writeXml( buffer, indent, "group oder" ); 
                    } else {
                        // Other formulas are written as a reference only. Formulas of type 3 are
                        // instead renamed to "group oder", given the matching token, and written
                        // out in full. That renaming changes the field itself, not just the
                        // output.
                        XmlWriterUtil.writeFieldReference( buffer, indent, field, "group oder" );
                    }
                }
            }
        }
        
        // Output order inside the element: sources and groups, then the buffered attributes, then
        // the format properties. Unlike writeElement, these tags get no trailing newline.
        w.print( spaces + "<" + "ChartProperties" + ">" );
        writeSourcesAndGroups( w, indent );
        if( buffer.length() > 0 ) {
            w.print( buffer );
        }
        writeFormatProperties( w, indent );

        w.print( spaces + "<" + "/" + "ChartProperties" + ">" );
    }

    /**
     * Maps each XML attribute name to its numeric property id. The ids must match those passed to
     * defaultValues.isDefault in writeChartProperties and the formula tokens handled in
     * addFormula. Each name must map to exactly one id.
     */
    static void registerPropertyIds( StringIntMap map ) {
        map.put( "SourcesFields", 140 );
        map.put( "XSourceVFields", 141 );
        
        map.put( "chart type", 377 );
        map.put( "dataType", 378 );
        map.put( "doublegroup", 379 );
        map.put( "chartType", 380 );
        map.put( "title", 381);
        map.put( "subTitle", 382 );
        map.put( "footNote", 383 );
        map.put( "serienTitle", 384 );

        map.put( "xAxis", 385 );
        map.put( "groupsTitle", 386 );
        map.put( "yAxis", 387 );
        map.put( "zAxis", 388 );
        
        map.put( "font_title", 389 );
        map.put( "font_subTitle", 390 );
        map.put( "font_footNote", 391 );
        map.put( "font_serienTitle", 392 );

        map.put( "font_xAxis", 393 );
        map.put( "font_groupsTitle", 394 );
        map.put( "font_yAxis", 395 );
        map.put( "font_zAxis", 396 );

        map.put( "showLegend", 397 );
        map.put( "legendPlacement", 398 );

        map.put( "horiz", 399 );
        map.put( "pieSize", 400 );
        map.put( "pieDetach", 401 );
        map.put( "markerSize", 402 );
        map.put( "markerShape", 403 );
        
        // The three grid line names correspond to the rowCount, columnCount and gap fields.
        map.put( "gridLineGroupAxis", 405 );
        map.put( "gridLineSeriesAxis", 406 );
        map.put( "gridLineDataAxis", 407 );

        map.put( "dataValuesMin", 408 );
        map.put( "dataValuesMax", 409 );

        map.put( "numberFormat", 410 );
        map.put( "autoRange", 411 );
        map.put( "autoScale", 412 );

        map.put( "nodManual", 413 );
        map.put( "numberOfDivisions", 414 );
        map.put( "useTransparency", 100417 );
        map.put( "useBlackWhite", 415 );
        map.put( "useDoubleGroupMultiColors", 100420 );

        map.put( "useSameXColors", 100416 );
        map.put( "customizeColors", 100415 );
        map.put( "dataPoints", 416 );

        map.put( "dataPointsFormat", 417 );
        map.put( "viewingAngle", 418 );

        map.put( "pieLegend", 419 );
        map.put( "transparentBackground", 420 );
        map.put( "dataAxisLeft", 421 );
        
        map.put( "dataAxisRight", 422 );

        map.put( "descendingDataAxis", 423 );
        map.put( "showDataGridlines", 424 );
        map.put( "drawAdaptedLine", 425 );
        map.put( "adaptedLineAt", 426 );

        map.put( "groupAxisTop", 427 );
        map.put( "groupAxisBottom", 428 );
        map.put( "groupInReverseOrder", 429 );

        map.put( "showGroupGridlines", 430 );
        map.put( "dataPointsPosition", 431 );

        map.put( "sources", 432 );
        map.put( "xSource", 433 );
        map.put( "xsourceV", 434 );
        map.put( "groups", 100434 );
        map.put( "data title auto text", 435 );
        map.put( "chart title auto text", 436 );
        map.put( "subtitle auto text", 437 );
        map.put( "footer auto text", 438 );
        map.put( "group title auto text", 439 );
        map.put( "font title", 440 );
        map.put( "font subtitle", 441 );
        map.put( "font footnote", 442 );
        map.put( "font groupstitle", 443 );
        map.put( "font datatitle", 444 );
        map.put( "font xAxis", 445 );
        map.put( "font yAxis", 446 );
        map.put( "font legend", 447 );
        
        // The color ids are the font ids above plus 10000, for example "font title" 440 and "font
        // title color" 10440.
        map.put( "font title color", 10440 );
        map.put( "font subtitle color", 10441 );
        map.put( "font footnote color", 10442 );
        map.put( "font groupstitle color", 10443 );
        map.put( "font datatitle color", 10444 );
        map.put( "font xAxis color", 10445 );
        map.put( "font yAxis color", 10446 );
        map.put( "font legend color", 10447 );
        map.put( "drawOutOfScale", 100286 );
        map.put( "drawConnectedLine", 100287 );
        map.put( "percentOfChartWidthForXLabel", 100288 );
        map.put( "useDataAxisStepWidth", 100289 );
        map.put( "yStepWidth", 100290 );
        map.put( "textRotationXAxis", 100291 );
        map.put( "dataAxisFormatProperties", 100292 );
        map.put( "DataPointItemLabelFormat", 100293 );
    }

    /**
     * Writes the whole chart element including its chart properties.
     */
    @Override
    void writeElement( PrintWriter w, int indent ) throws ReportException {
        final String spaces = BaseUtils.getSpaces( indent );
        indent++;

        // The chart properties come first inside the element, followed by the base, extended and
        // format properties. Extra data, when present, is printed last before the closing tag.
        w.print( spaces + "<" + "Element" + XmlWriterUtil.attributeString( "type", getTypeAsString() ) + additionalAttributes() + ">\n" );
        writeChartProperties( w, indent );
        writeBaseProperties( w, indent, writeFlags );
        writeExtendedProperties( w, indent, writeFlags );

        writeFormat( w, indent );

        if( extraData != null ) {
            w.print( spaces + XmlWriterUtil.formatExtraData( this.extraData ) );
        }

        // close
        w.print( spaces + "<" + "/" + "Element" + ">\n" );
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    /**
     * Returns true when the relevant summary uses operation 20. With multiple groups only the
     * first summary is examined, whatever i is. Otherwise i must be a valid index into summaries.
     * When summaries is null the result is false.
     */
    private boolean hasSpecialSummary( int i ) {
        if( summaries != null ) {
            if( hasMultipleGroups() ) {
                if( summaries[0].getSummaryOperation() == 20 ) {
                    return true;
                }
            } else {
                if( summaries[i].getSummaryOperation() == 20 ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * overwritten from superclass to also return colorFormula
     */
    @Override
    public List getPropertyFormulas() {
        // The color formula is appended to the list the superclass returns, so callers see it
        // alongside the other property formulas.
        final List list = super.getPropertyFormulas();
        if( customColorFormula != null ) {
            list.add( customColorFormula );
        }
        return list;
    }

    @Override
    public void setReferences() {
        super.setReferences();

        // Null series entries are skipped.
        if( seriesList != null ) {
            for( int i = 0; i < seriesList.size(); i++ ) {
                if( seriesList.get( i ) != null ) {
                    seriesList.get( i ).addReferenceHolder( this );
                }
            }
        }
        // Summaries are not null-checked per entry, so every element of the array must be set.
        // Each one is registered with this chart and then resolves its own references.
        if( summaries != null ) {
            for( int i = 0; i < summaries.length; i++ ) {
                summaries[i].addReferenceHolder( this );
                summaries[i].setReferences();
            }
        }
        // A group formula is registered only when its formulaUsage is nonzero. Every element of
        // groups is cast to Group.
        if( groups != null ) {
            for( int i = 0; i < groups.size(); i++ ) {
                Group group = (Group)groups.elementAt( i );
                if( group.groupFormula != null) {
                    if( group.formulaUsage != 0){
                        group.groupFormula.addReferenceHolder( this );
                        group.groupFormula.setReferences();
                    }
                }
            }
        }
        // Unlike writeChartProperties, this loop does not skip nulls, so every item must be a
        // non-null Field.
        Vector vector = getItems();
        if( vector != null ) {
            for( int i = 0; i < vector.size(); i++ ) {
                ((Field)vector.elementAt(i )).addReferenceHolder( this );
            }
        }
    }

    @Override
    public void resetReferences() {
        // Only groups of type 1 have their references reset here. Series fields and items are left
        // to the superclass.
        super.resetReferences();
        if( groups != null ) {
            for( int i = 0; i < groups.size(); i++ ) {
                Group group = (Group)groups.elementAt( i );
                if( group.getGroupType()==1) {
                	group.resetReferences();
                }
            }
        }
        if( summaries != null ) {
            for( int i = 0; i < summaries.length; i++ ) {
                summaries[i].resetReferences();
            }
        }
    }

    /**
     * Resets all references and sets them again.
     */
    private void refreshReferences() {
        // Resets first and then sets again, so that references are built from the current series,
        // summaries, groups and items.
        resetReferences();
        setReferences();
    }

    private void removeGroup( int num ) {
        // An out-of-range index or a missing group list is a silent no-op rather than an
        // exception.
        if( num < 0 || groups == null || num >= groups.size() ) {
            return;
        }
        groups.removeElementAt( num );
    }

    @Override
    void addFormula( FormulaField formula ) {
        // The token decides where a formula goes. 515 adds it to the items, creating the vector on
        // first use. 100291 replaces the custom color formula. Any other token is handled by the
        // superclass.
        switch( formula.token ) {
        case 515:
            if( getItems() == null ) {
                setItems( new Vector() );
            }
            getItems().addElement( formula );
            break;
        case 100291:
            setColorFormula( formula );
            break;
        default:
            super.addFormula( formula );
            break;
        }
    }

    void setSeriesTitle( String seriesTitle ) {
        caption = seriesTitle;
    }

    void setXAxisTitle( String xAxisTitle ) {
        this.xAxisTitle = xAxisTitle;
    }

    /**
     * Despite the parameter name, this sets the z-axis title, which getZAxisTitle returns and
     * writeChartProperties writes as "zAxis".
     */
    void setZAxisTitle( String dataTitle ) {
        this.dataTitle = dataTitle;
    }

    String getZAxisTitle() {
        return dataTitle;
    }

    void setFontTitle2( String fontTitle ) {
        this.fontTitle = fontTitle;
    }

    private String getFontTitle2() {
        return fontTitle;
    }

    void setFontSubTitle2( String fontSubTitle ) {
        this.fontSubTitle = fontSubTitle;
    }

    private String getFontSubTitle2() {
        return fontSubTitle;
    }

    void setFontFootNote2( String fontFootNote ) {
        this.fontFootNote = fontFootNote;
    }

    private String getFontFootNote2() {
        return fontFootNote;
    }

    void setFontGroupsTitle2( String fontGroupsTitle ) {
        this.fontGroupsTitle = fontGroupsTitle;
    }

    private String getFontGroupsTitle2() {
        return fontGroupsTitle;
    }

    void setFontSerienTitle( String fontSerienTitle ) {
        this.fontSerienTitle = fontSerienTitle;
    }

    private String getFontSerienTitle() {
        return fontSerienTitle;
    }

    void setFontXAxis2( String fontXAxis ) {
        this.fontXAxis = fontXAxis;
    }

    private String getFontXAxis2() {
        return fontXAxis;
    }

    void setFontYAxis2( String fontYAxis ) {
        this.fontYAxis = fontYAxis;
    }

    private String getFontYAxis2() {
        return fontYAxis;
    }

    void setFontZAxis( String fontZAxis ) {
        this.fontZAxis = fontZAxis;
    }

    private String getFontZAxis() {
        return fontZAxis;
    }

    void setCustomFormat( boolean customFormat ) {
        this.customFormat = customFormat;
    }

    private boolean isCustomFormat() {
        return customFormat;
    }

    /**
     * The viewing angle is stored in startAngle, which getViewingAngle returns and
     * writeChartProperties writes under id 418.
     */
    void setViewingAngle( int viewingAngle ) {
        this.startAngle = viewingAngle;
    }

    private int getViewingAngle() {
        return startAngle;
    }

    /**
     * Returns manualNodes, which is written as "nodManual".
     */
    private boolean getNodManual2() {
        return manualNodes;
    }

    /**
     * Stores the value in valuesPosition2.
     */
    private void setPointsPosition( int dataPointsPosition ) {
        this.valuesPosition2 = dataPointsPosition;
    }    
}
