/*
 * Holds the configuration of a chart report element: fonts, font colors, title texts, axis,
 * legend, marker and number-format settings, plus up to two x-axis source fields with a Group
 * built for each non-summary field. Settings mostly arrive as text through setProperty, keyed by
 * integer ids that registerPropertyIds maps from property names; setProperty parses the text and
 * routes it to setters that clamp or validate the value. Fonts stay null until configured, and
 * each getter substitutes a default while null. The slot elements for number format 8 are created
 * lazily on first request. addField, getGroup, setGroup and findGroup share the fields and groups
 * lists, and setNeedsReset makes the next addField start both lists over.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class SummaryGrid extends Element implements HyperlinkProperties {

    /**
     * Each font stays null until setProperty fills it, so null means "not configured"; the getters
     * below return a default in that case.
     */
    private Font fontTitle, fontSubTitle, fontFootNote, fontGroupsTitle, fontYAxis, fontXAxis, fontLegend, fontData;

    /**
     * Colors are plain ints addressed by the ids 10440 to 10447 in setFontColor and getFontColor;
     * setProperty parses them with Integer.parseInt, so the text must be a decimal integer.
     */
    private int fontTitleColor = 255; // 0x000000ff: blue
    private int fontSubTitleColor = 16711680; // 0x00ff0000: red
    private int fontFootNoteColor = 0x00000000;
    private int fontGroupsTitleColor = 0x00000000;
    private int fontDataTitleColor = 0x00000000;
    private int fontXAxisColor = 0x00000000;
    private int fontYAxisColor = 0x00000000;
    private int fontLegendColor = 0x00000000;

    /**
     * Only setStyle writes this, so it holds either a value from setStyle's accepted list or 0.
     */
    private int chartStyle = 0;
    private boolean autoTitle;
    private int dataType;
    private boolean dataAxisLeft = true;
    private boolean dataAxisRight = false;
    private boolean descendingDataAxis = false;
    private boolean showDataGridlines = true;
    private boolean drawAdaptedLine = false;
    private double adaptedLineAt;
    private boolean groupAxisTop = false;
    private boolean groupAxisBottom = true;
    private boolean groupInReverseOrder = false;
    private boolean showGroupGridlines = false;
    /**
     * Title texts start as empty strings, so the getters return "" rather than null until a setter
     * stores something else.
     */
    private String title = "";
    private String subTitle = "";
    private String footNote = "";
    private String groupsTitle = "";
    private String yAxisTitle = "";
    private int dataPointsPosition = 0;
    /**
     * All five auto-text flags start true and are switched by the setProperty ids 435 to 439.
     */
    private boolean chartTitleAutoText = true, subtitleAutoText = true, footerAutoText = true,
            groupTitleAutoText = true, dataTitleAutoText = true;
    private boolean doubleGroup;
    /**
     * The flag and the width are set independently by ids 100289 and 100290; the width is never
     * stored negative, because setProperty turns negative input into 0.
     */
    private boolean useDataAxisStepWidth = false;
    private double yStepWidth = 0;
    /**
     * When true, the next non-null addField call discards both the fields and the groups before
     * adding.
     */
    private boolean needsReset = false;

    private boolean showLegend = true;
    private int legendPlacement;
    private int pieLegend;
    private boolean useTransparency = false;
    private boolean useBlackWhite;
    private boolean hasCustomColors = false;
    /**
     * Stays null until id 100415 parses a comma-separated list; hasCustomColors becomes true in
     * the same step.
     */
    private int[] customColors;
    /**
     * Holds only a formula of type 3 given to setFormulaField; any other formula type leaves it
     * null.
     */
    private FormulaField colorFormula = null;

    private boolean useSameXColors = false;
    /**
     * setMarkerSize keeps this within 0..4.
     */
    private int markerSize = 2;
    private int markerShape = -1; // The default marker.

    private boolean nodManual; // Allows the number of divisions for the y-axis division table to be set.
    /**
     * Changes only while nodManual is true, so in setProperty id 413 must be applied before id
     * 414, or the count is ignored and stays 7.
     */
    private int numberOfDivisions = 7;
    private boolean autoScale;
    /**
     * With the range bounds below left at 0.0 until ids 408 and 409 set them.
     */
    private boolean autoRange = true;
    private double dataValuesMin;
    private double dataValuesMax;
    private boolean drawOutOfScale = true;
    private boolean drawConnectedLine = true;
    /**
     * 13 is both the initial value and the fallback that setNumberFormat uses for invalid input
     * that is not for export.
     */
    private int numberFormat = 13;
    /**
     * Starts at 0, but setDataPoints falls back to 2 for invalid input that is not for export.
     */
    private int dataPoints;
    private int dataPointsFormat = 0;
    private int percentOfChartWidthForXLabel = 100;
    private double textRotationXAxis = 0;

    /**
     * Created on demand by getNumberFormatElement and kept afterwards.
     */
    private SummaryGridSlot numberFormatElement;

    /**
     * Value element that holds a string field, used for the number format settings of the chart.
     */
    @SuppressWarnings("serial")
    public class SummaryGridSlot extends AbstractValueElement {

        /**
         * The slot uses element type 42 and no section; the field is attached right after the
         * super call, so the slot always wraps exactly the field passed in.
         */
        SummaryGridSlot( ReportContext<?> renderer, Field field ) {
            super( 42, renderer, null );
            setField( field );
        }

        @Override
        public List<? extends ReportComponent> getSubComponents() {
            // A slot has no child components; callers receive null, not an empty list.
            return null;
        }
    }

    /**
     * Created on demand by getDataPointsFormatElement and cached afterwards.
     */
    private SummaryGridSlot dataPointsFormatElement;

    /**
     * Builds the slot only when the data points format is 8 and the data points mode is 2 or 3; it
     * attaches a new DatabaseField of value type 6 and calls ensureLoaded before caching. Once
     * built it is returned as is, even if the format or mode changes later; before that it returns
     * null.
     */
    public SummaryGridSlot getDataPointsFormatElement() {
        if( dataPointsFormatElement == null && getDataPointsFormat() == 8
                && (getDataPoints() == 2 || getDataPoints() == 3)) {
            DatabaseField dbf;
            dbf = new DatabaseField( renderer );
            dbf.setValueType( 6 );
            dataPointsFormatElement = new SummaryGridSlot( renderer, dbf );
            dataPointsFormatElement.ensureLoaded();
        }
        return dataPointsFormatElement;
    }

    /**
     * Same lazy scheme as getDataPointsFormatElement, but the only condition is axis number format
     * 8; it returns null until that holds, then the cached slot on every later call.
     */
    public SummaryGridSlot getNumberFormatElement() {
        if (numberFormatElement == null && getNumberFormat() == 8) {
            DatabaseField dbf;
            dbf = new DatabaseField( renderer );
            dbf.setValueType( 6 );
            numberFormatElement = new SummaryGridSlot( renderer, dbf );
            numberFormatElement.ensureLoaded();
        }
        return numberFormatElement;
    }

    /*
     * Private fields for OldChart data
     */
    private Engine engine;
    /**
     * addField keeps at most two entries here; a third or later field overwrites index 1.
     */
    private List<Field> fields; // the fields (aliases) list
    private SummaryField[] summaryFields; // the summary fields list
    /**
     * Gets one Group for each non-summary field passed to addField; stays null until the first
     * addField call.
     */
    private ObjectList groups; // list of Group
    private int elementIndex; // the index of element

    /**
     * Creates a new instance of SummaryGrid
     */
    SummaryGrid( Section section, Engine engine ) {
        // Element type 42 is the same type the nested slot elements use.
        super( 42, engine.renderer, section );

        this.engine = engine;
        // 44 is the initial data type; setProperty id 378 replaces it.
        dataType = 44;

        // groups stays null here, so the first addField sees groups == null and recreates this
        // list too.
        fields = new ArrayList<>(); // Can hold two elements
    }

    /**
     * Change style and auto title in one step
     *
     * @param style the graph style
     * @param autoTitle the auto title value
     */
    public void setStyleAndAutoTitle( int style, boolean autoTitle ) {
        // Style is applied first; for style 80 setStyle also changes marker shape and size, and
        // autoTitle is untouched by that.
        setStyle( style );
        setAutoTitle( autoTitle );
    }

    public void setAutoTitle( boolean value ) {
        autoTitle = value;
    }

    public void setTitle( String t ) {
        title = t;
    }

    public void setSubTitle( String sb ) {
        subTitle = sb;
    }

    public void setGroupsTitle( String gt ) {
        groupsTitle = gt;
    }

    public void setYAxisTitle( String yAxis ) {
        yAxisTitle = yAxis;
    }

    public void setFontColor( int which,
                              int color ) {
        // Ids other than 10440 to 10447 are ignored without a warning.
        switch (which) {
            case 10440:
                fontTitleColor = color;
                break;
            case 10441:
                fontSubTitleColor = color;
                break;
            case 10442:
                fontFootNoteColor = color;
                break;
            case 10443:
                fontGroupsTitleColor = color;
                break;
            case 10444:
                fontDataTitleColor = color;
                break;
            case 10445:
                fontXAxisColor = color;
                break;
            case 10446:
                fontYAxisColor = color;
                break;
            case 10447:
                fontLegendColor = color;
                break;
            default:
                break;
        }
    }

    public int getFontColor( int which ) {
        switch (which) {
            case 10440:
                return fontTitleColor;
            case 10441:
                return fontSubTitleColor;
            case 10442:
                return fontFootNoteColor;
            case 10443:
                return fontGroupsTitleColor;
            case 10444:
                return fontDataTitleColor;
            case 10445:
                return fontXAxisColor;
            case 10446:
                return fontYAxisColor;
            case 10447:
                return fontLegendColor;
            default:
                break;
        }
        // -1 marks an unknown id and differs from the 0x00000000 default used by most colors.
        return -1;
    }

    public Font getFontTitle() {
        // The default font is built anew on each call and never stored, so a later setFont for
        // this slot still takes effect.
        if (fontTitle != null) {
            return fontTitle;
        } else {
            // Same family, style and size that setFont uses for id 389, so an unset slot and one
            // set with a blank name render alike.
            return new Font( "SansSerif", Font.ITALIC, 18 );
        }
    }

    public Font getFontSubTitle() {
        if (fontSubTitle != null) {
            return fontSubTitle;
        } else {
            return new Font( "SansSerif", Font.BOLD, 14 );
        }
    }

    public Font getFontFootNote() {
        if (fontFootNote != null) {
            return fontFootNote;
        } else {
            return new Font( "SansSerif", Font.ITALIC, 12 );
        }
    }

    public Font getFontData() {
        if (fontData != null) {
            return fontData;
        } else {
            return new Font( "SansSerif", Font.PLAIN, 12 );
        }
    }

    public Font getFontGroupsTitle() {
        if (fontGroupsTitle != null) {
            return fontGroupsTitle;
        } else {
            return new Font( "SansSerif", Font.BOLD, 14 );
        }
    }

    public Font getFontYAxis() {
        if (fontYAxis != null) {
            return fontYAxis;
        } else {
            return new Font( "SansSerif", Font.BOLD, 14 );
        }
    }

    public Font getFontXAxis() {
        if (fontXAxis != null) {
            return fontXAxis;
        } else {
            return new Font( "SansSerif", Font.PLAIN, 12 );
        }
    }

    public Font getFontLegend() {
        if (fontLegend != null) {
            return fontLegend;
        } else {
            return new Font( "SansSerif", Font.PLAIN, 12 );
        }
    }

    public void setNodManual( boolean value ) {
        nodManual = value;
    }

    /**
     * Example: with nodManual false, setNumberOfDivisions(10) keeps 7; with nodManual true it
     * stores 10; 0 or negative values are ignored either way.
     */
    public void setNumberOfDivisions( int i ) {
        if (i > 0 && nodManual) {
            numberOfDivisions = i; // number >0 and nodManual set
        }
    }

    public void setAutoRange( boolean aValue ) {
        autoRange = aValue;
    }

    /**
     * Package-private; reached through setProperty ids 408 and 409, which parse the text with
     * Double.parseDouble.
     */
    void setDataValuesMin( double min ) {
        dataValuesMin = min;
    }

    void setDataValuesMax( double max ) {
        dataValuesMax = max;
    }

    public double getYStepWidth() {
        return yStepWidth;
    }

    public boolean isUseDataAxisStepWidth() {
        return useDataAxisStepWidth;
    }

    public void setFootNote( String f ) {
        footNote = f;
    }

    public void setShowLegend( boolean value ) {
        showLegend = value;
    }

    public void setLegendPlacement( int value ) {
        legendPlacement = value;
    }

    void setMarkerShape( boolean forExport, int value ) {
        // Only -1, 1, 4, 5 and 8 are accepted. Example: setMarkerShape(true, 3) throws an invalid
        // property error, while setMarkerShape(false, 3) quietly stores -1.
        switch (value) {
            case -1:
            case 1:
            case 4:
            case 5:
            case 8:
                markerShape = value;
                break;
            default:
                if (forExport) {
                    throw ReportErrorFactory.invalidPropertyError( "shape", value, null );
                } else {
                    markerShape = -1; // default setting
                    break;
                }
        }
    }

    // 0..4
    public void setMarkerSize( int value ) {
        // not negative
        if (value < 0)
            value = 0;
        // Limit to 4
        if (value > 4)
            value = 4;
        // Example: 7 is stored as 4, -2 as 0 and 3 unchanged.
        markerSize = value;
    }

    /**
     * Gets dataAxisLeft
     */
    public boolean isDataAxisLeft() {
        return dataAxisLeft;
    }

    /**
     * Gets dataAxisRight
     */
    public boolean isDataAxisRight() {
        return dataAxisRight;
    }

    /**
     * Gets descendingDataAxis
     */
    public boolean isDescendingDataAxis() {
        return descendingDataAxis;
    }

    /**
     * Returns the percentage of the chart width for the X-axis label
     *
     * @return the percentage
     */
    public int getPercentOfChartWidthForXLabel() {
        return percentOfChartWidthForXLabel;
    }


    // limits the rotation to 0..360
    private void setTextRotationXAxis( double d ) {
        // Negative angles are mirrored before the upper clamp: -30 becomes 30, -400 becomes 400
        // and then 360, and 500 becomes 360. Only setProperty id 100291 calls this.
        if (d < 0) {
            d = Math.abs( d );
        }
        if (d > 360) {
            d = 360;
        }
        textRotationXAxis = d;
    }

    /**
     * Returns the rotation of the text on the X-axis
     *
     * @return double The rotation of the text in degrees
     */
    public double getTextRotationXAxis() {
        return textRotationXAxis;
    }

    /**
     * Sets showDataGridlines
     */
    public void setShowDataGridlines( boolean value ) {
        showDataGridlines = value;
    }

    /**
     * Gets showDataGridlines
     */
    public boolean isShowDataGridlines() {
        return showDataGridlines;
    }

    /**
     * Gets drawAdaptedLine
     */
    public boolean isDrawAdaptedLine() {
        return drawAdaptedLine;
    }

    /**
     * Gets adaptedLineAt
     */
    public double getAdaptedLineAt() {
        return adaptedLineAt;
    }

    /**
     * Gets groupAxisTop
     */
    public boolean isGroupAxisTop() {
        return groupAxisTop;
    }

    /**
     * Gets groupAxisBottom
     */
    public boolean isGroupAxisBottom() {
        return groupAxisBottom;
    }

    /**
     * Gets groupInReverseOrder
     */
    public boolean isGroupInReverseOrder() {
        return groupInReverseOrder;
    }

    /**
     * Sets showGroupGridlines
     */
    public void setShowGroupGridlines( boolean value ) {
        showGroupGridlines = value;
    }

    /**
     * Gets showGroupGridlines
     */
    public boolean isShowGroupGridlines() {
        return showGroupGridlines;
    }

    /**
     * Sets dataPointsPosition. Values from 0 to 3; other values throw for export, else they are set to 0.
     */
    void setDataPointsPosition( boolean forExport, int value ) {
        // Example: 5 with forExport true throws; 5 with forExport false stores 0; 2 is stored as
        // given.
        if (value < 0 || value > 3) {
            if (forExport) {
                throw ReportErrorFactory.invalidPropertyError( "data points position", value, null );
            } else {
                dataPointsPosition = 0;
            }
        } else {
            dataPointsPosition = value;
        }
    }

    /**
     * Gets dataPointsPosition
     */
    public int getDataPointsPosition() {
        return dataPointsPosition;
    }

    /**
     * Sets data type
     */
    public void setDataType( int dataType ) {
        this.dataType = dataType;
    }

    /**
     * Gets data type
     */
    public int getDataType() {
        return dataType;
    }

    public int getStyle() {
        return chartStyle;
    }

    public boolean isAutoTitle() {

        return autoTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getFootNote() {
        return footNote;
    }

    public String getGroupsTitle() {
        return groupsTitle;
    }

    public String getYAxisTitle() {
        return yAxisTitle;
    }

    public boolean isNodManual() {
        return nodManual;
    }

    public int getNumberOfDivisions() {
        return numberOfDivisions;
    }

    public boolean isAutoRange() {
        return autoRange;
    }

    public double getDataValuesMax() {
        return dataValuesMax;
    }

    public double getDataValuesMin() {
        return dataValuesMin;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public int getLegendPlacement() {
        return legendPlacement;
    }

    public int getMarkerShape() {
        return markerShape;
    }

    public int getMarkerSize() {
        return markerSize;
    }

    /**
     * Sets the pie legend value
     *
     * @param value the entry value
     */
    void setPieLegend( boolean forExport, int value ) {
        // Accepts 0 to 3; other values throw for export, otherwise they fall back to 0.
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
                pieLegend = value;
                break;
            default:
                if (forExport) {
                    throw ReportErrorFactory.invalidPropertyError( "pie legend", value, null );
                } else {
                    pieLegend = 0;
                    break;
                }
        }
    }

    /**
     * Gets the pie legend value
     *
     * @return The pie legend
     */
    public int getPieLegend() {
        return pieLegend;
    }

    public void setChartTitleAutoText( boolean value ) {

        chartTitleAutoText = value;
    }

    public boolean isChartTitleAutoText() {

        return chartTitleAutoText;
    }

    public void setSubtitleAutoText( boolean value ) {
        subtitleAutoText = value;
    }

    public boolean isSubtitleAutoText() {
        return subtitleAutoText;
    }

    public void setFooterAutoText( boolean value ) {
        footerAutoText = value;
    }

    public boolean isFooterAutoText() {
        return footerAutoText;
    }

    public void setGroupTitleAutoText( boolean value ) {
        groupTitleAutoText = value;
    }

    public boolean isGroupTitleAutoText() {
        return groupTitleAutoText;
    }

    public void setDataTitleAutoText( boolean value ) {
        dataTitleAutoText = value;
    }

    public boolean isDataTitleAutoText() {
        return dataTitleAutoText;
    }

    public boolean isUseTransparency() {
        return useTransparency;
    }

    public boolean isUseSameXColors() {
        return useSameXColors;
    }

    public void setUseBlackWhite( boolean useBlackWhite ) {
        this.useBlackWhite = useBlackWhite;
    }

    public boolean isUseBlackWhite() {
        return useBlackWhite;
    }

    public boolean hasCustomColors() {
        return hasCustomColors;
    }

    public int[] getCustomColors() {
        return customColors;
    }

    public void setAutoScale( boolean value ) {
        autoScale = value;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public boolean isDrawOutOfScale() {
        return drawOutOfScale;
    }

    public boolean isDrawConnectedLine() {
        return drawConnectedLine;
    }

    /**
     * Sets the point value
     *
     * @param value the entry value
     */
    void setDataPoints( boolean forExport, int value ) {
        // Accepts 0 to 3. Example: 5 with forExport false stores 2, not 0, unlike the other
        // validating setters here.
        if (value == 1 || value == 2
                || value == 3 || value == 0) {
            dataPoints = value;
        } else {
            if (forExport) {
                throw ReportErrorFactory.invalidPropertyError( "data points", value, null );
            } else {
                // invalid values fall back to 2
                dataPoints = 2;
            }
        }
    }

    /**
     * Gets the data point value
     *
     * @return the dataPoints
     */
    public int getDataPoints() {
        return dataPoints;
    }

    /**
     * Sets the number format for data points
     *
     * @param value the entry value
     */
    void setDataPointsFormat( boolean forExport, int value ) {
        // Uses the same 0..13 whitelist as the axis number format, but falls back to 0 instead of
        // 13.
        if (isValidNumberFormat( value )) {
            dataPointsFormat = value;
        } else {
            if (forExport) {
                throw ReportErrorFactory.invalidPropertyError( "data points number format", value, null );
            } else {
                dataPointsFormat = 0;
            }
        }
    }

    /**
     * Accepts exactly the integers 0 to 13; both number-format setters rely on it.
     */
    private static boolean isValidNumberFormat(int format) {
        switch(format) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return true;
            default:
                return false;
        }
    }

    /**
     * Gets the number format for data points
     *
     * @return the data point number format
     */
    public int getDataPointsFormat() {
        return dataPointsFormat;
    }

    /**
     * Sets the number format for axis.
     *
     * @param value the entry value
     */
    void setNumberFormat( boolean forExport, int value ) {
        // Example: 20 with forExport false stores 13; with forExport true it throws an invalid
        // property error.
        if (isValidNumberFormat(value)) {
            numberFormat = value;
        } else {
            if (forExport) {
                throw ReportErrorFactory.invalidPropertyError( "number format", value, null );
            } else {
                numberFormat = 13;
            }
        }
    }

    /**
     * Gets the number format.
     *
     * @return the number format
     */
    public int getNumberFormat() {
        return numberFormat;
    }

    /**
     * Is it a double grouped diagram
     *
     * @return true if double grouped
     */
    public boolean isDoubleGroup() {
        return doubleGroup;
    }

    // ----- SET
    /**
     * Sets the double grouped diagram
     *
     * @param d true for double grouped
     */
    public void setDoubleGroup( boolean d ) {
        doubleGroup = d;
    }

    /**
     * Adds the Field to fields list. If exist two Fields in the list, the new Field will be the second (replacing the
     * old second item).<br>
     * If the new Field isn't SummaryField, a Group will be created and added to the groups list (replacing the second
     * group if two Fields exist).
     */
    public void addField( Field f ) {
        // A null field changes nothing, so a pending reset stays pending until a real field
        // arrives.
        if (f == null) {
            return;
        }

        // Both lists are recreated, dropping earlier fields and groups; needsReset is cleared so
        // that later calls add on top of the new lists.
        if (fields == null || groups == null || needsReset) {
            fields = new ArrayList<>();
            groups = new ObjectList( 2 );
            setNeedsReset( false );
        }

        boolean sizeEq2 = false;
        // The size is read before adding, so sizeEq2 decides both the field and the group
        // placement below.
        if (fields.size() == 2) {
            sizeEq2 = true;
        }

        // Example: adding A, B and then C leaves [A, C]; index 0 is never replaced once set.
        if (sizeEq2) { //set the Field on the second place
            BaseUtils.warning( "OldChart cannot show more than two x axis source" );
            fields.set( 1, f );
        } else {
            fields.add( f );
        }

        // Summary fields get no group; every other field gets a group of type 1 that wraps it.
        if (! (f instanceof SummaryField)) {
            Group g = new Group( engine.renderer );
            g.setGroupType( 1 );
            g.setField( f );
            //the Group on the second place is overwritten
            if (sizeEq2) {
                // Mirrors the field replacement above, so a new group also replaces the one at
                // index 1.
                groups.setElementAt( g, 1 );
            } else {
                groups.addElement( g );
            }
        }
    }

    /**
     * Gets the field on the index position. Throws if index is out of bounds.
     *
     * @param index the position
     * @return the Field
     */
    public Field getField3( int index ) {
        // Throws a report error for a negative index, an index at or past the size, or a null
        // list.
        if (fields != null && fields.size() > index && index >= 0) {
            return fields.get( index );
        }
        throw ReportErrorFactory.invalidIntArgument( index, "Index out of bounds", null );
    }

    /**
     * Gets the group on the index position or null.
     *
     * @param index the index of the group to be returned
     * @return the Group, or null if not found
     */
    public Group getGroup( int index ) {
        // Unlike getField3, a bad index or missing list only logs a warning and returns null.
        if (index >= 0 && groups != null && index < groups.size()) {
            return (Group) groups.elementAt( index );
        } else {
            BaseUtils.warning( "Group not exist or index is out of bounds" );
        }
        return null;
    }

    /**
     * Gets the group of the given field.
     *
     * @param field query for the group field
     * @return the Group, or null if not found
     */
    public Group findGroup( Field field ) {
        // Linear search that compares each group's field with equals; the first match wins, and a
        // null field or an empty list gives null.
        if (field != null && groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                if (((Group) groups.elementAt( i )).getField().equals( field )) {
                    return (Group) groups.elementAt( i );
                }
            }
        }
        return null;
    }

    /**
     * Sets a group at index position in groups. The field of the group must be the field at the same position.
     *
     * @param g The group
     * @param index the position for the group
     */
    public void setGroup( Group g, int index ) {
        // The index is checked against fields, not groups; a group whose field does not equal the
        // field at that index is rejected with a warning and nothing changes.
        if (index >= 0 && fields != null && index < fields.size()) {
            // if field is wrong
            if (!g.getField().equals( fields.get( index ) )) {
                BaseUtils.warning( "Wrong DatabaseField in this group" );
                return;
            }

            // The list is created here when no addField call has made it yet.
            if (groups == null) {
                groups = new ObjectList();
            }
            groups.setElementAt( g, index );
        } else {
            BaseUtils.warning( "Index is out of bounds" );
        }
    }

    /**
     * Gets the length of the fields
     *
     * @return the fields length
     */
    public int getFieldCount() {
        // Returns 0 when the list is null.
        if (fields == null) {
            return 0;
        }
        return fields.size();
    }

    /**
     * Gets the length of the summaryFields array
     *
     * @return the summaryFields length
     */
    public int getSummaryFieldCount() {
        // Returns 0 before setSummaryFields has stored an array.
        if (summaryFields == null) {
            return 0;
        }
        return summaryFields.length;
    }

    /**
     * Gets the summary on the index position
     *
     * @param index the index of the SummaryField to be returned
     * @return the SummaryField
     */
    public SummaryField getSummaryField( int index ) {
        // Throws a report error for a bad index or a null array.
        if (summaryFields != null && summaryFields.length > index && index >= 0) {
            return summaryFields[index];
        }
        throw ReportErrorFactory.invalidIntArgument( index, "index", null );
    }

    /**
     * Gets the SummaryField array
     *
     * @return the SummaryField[].
     */
    SummaryField[] getSummaryFields() {
        return summaryFields;
    }

    /**
     * Sets the summaryFields array
     */
    void setSummaryFields( SummaryField[] sf ) {
        // Stores the array reference as given.
        summaryFields = sf;
    }


    /**
     * Gets the color formula
     *
     * @return the ColorFormula
     */
    public FormulaField getColorFormula() {
        return colorFormula;
    }

    /**
     * Parses text by property id and applies it; unknown ids are ignored. Integer.parseInt and
     * Double.parseDouble throw NumberFormatException on malformed text, while Boolean.valueOf
     * gives false for anything but "true" in any case. The validating setters are called with
     * forExport false, so out-of-range values fall back to defaults instead of throwing.
     */
    void setProperty( int formatID, String text ) {
        switch (formatID) {
            case 378:
                setDataType( Integer.parseInt( text ) );
                break;
            case 379:
                setDoubleGroup( Boolean.valueOf( text ).booleanValue() );
                break;
            case 380:
                setStyle( Integer.parseInt( text ) );
                break;

            case 381:
                setTitle( text );
                break;
            case 382:
                setSubTitle( text );
                break;
            case 383:
                setFootNote( text );
                break;
            case 386:
                setGroupsTitle( text );
                break;
            case 387:
                setYAxisTitle( text );
                break;

            case 389:
                // Ids 389 to 395 go through setFont, which fills a slot only while it is null,
                // whereas ids 440 to 447 below overwrite the slot. So if 440 comes first, a later
                // 389 cannot change fontTitle; if 389 comes first, 440 still replaces it.
                setFont( text, 389 );
                break;
            case 390:
                setFont( text, 390 );
                break;
            case 391:
                setFont( text, 391 );
                break;

            case 393:
                setFont( text, 393 );
                break;
            case 394:
                setFont( text, 394 );
                break;
            case 395:
                setFont( text, 395 );
                break;

            case 397:
                setShowLegend( Boolean.valueOf( text ).booleanValue() );
                break;

            case 398:
                setLegendPlacement( Integer.parseInt( text ) );
                break;

            case 399:
                setAutoTitle( Boolean.valueOf( text ).booleanValue() );
                break;

            case 402:
                setMarkerSize( Integer.parseInt( text ) );
                break;

            case 403:
                // Invalid shapes from here become -1 rather than throwing, because forExport is
                // false.
                setMarkerShape( false, Integer.parseInt( text ) );
                break;

            case 408:
                setDataValuesMin( Double.parseDouble( text ) );
                break;

            case 409:
                setDataValuesMax( Double.parseDouble( text ) );
                break;

            case 410:
                setNumberFormat( false, Integer.parseInt( text ) );
                break;

            case 411:
                setAutoRange( Boolean.valueOf( text ).booleanValue() );
                break;

            case 412:
                setAutoScale( Boolean.valueOf( text ).booleanValue() );
                break;

            case 413:
                setNodManual( Boolean.valueOf( text ).booleanValue() );
                break;

            case 414:
                setNumberOfDivisions( Integer.parseInt( text ) );
                break;

            case 415:
                setUseBlackWhite( Boolean.valueOf( text ).booleanValue() );
                break;

            case 416:
                setDataPoints( false, Integer.parseInt( text ) );
                break;

            case 417:
                setDataPointsFormat( false, Integer.parseInt( text ) );
                break;

            case 419:
                setPieLegend( false, Integer.parseInt( text ) );
                break;

            // Axis
            case 421:
                // Assigned directly through auto-unboxing, bypassing any setter.
                dataAxisLeft = Boolean.valueOf( text );
                break;
            case 422:
                dataAxisRight = Boolean.valueOf( text );
                break;
            case 423:
                descendingDataAxis = Boolean.valueOf( text );
                break;
            case 424:
                setShowDataGridlines( Boolean.valueOf( text ).booleanValue() );
                break;
            case 425:
                drawAdaptedLine = Boolean.valueOf( text ).booleanValue();
                break;
            case 426:
                adaptedLineAt = Double.parseDouble( text );
                break;
            case 427:
                groupAxisTop = Boolean.valueOf( text );
                break;
            case 428:
                groupAxisBottom = Boolean.valueOf( text );
                break;
            case 429:
                groupInReverseOrder = Boolean.valueOf( text );
                break;
            case 430:
                setShowGroupGridlines( Boolean.valueOf( text ).booleanValue() );
                break;
            case 431:
                setDataPointsPosition( false, Integer.parseInt( text ) );
                break;

            // ----- AUTOTEXT -----
            case 435:
                setDataTitleAutoText( Boolean.valueOf( text ).booleanValue() );
                break;
            case 436:
                setChartTitleAutoText( Boolean.valueOf( text ).booleanValue() );
                break;
            case 437:
                setSubtitleAutoText( Boolean.valueOf( text ).booleanValue() );
                break;
            case 438:
                setFooterAutoText( Boolean.valueOf( text ).booleanValue() );
                break;
            case 439:
                setGroupTitleAutoText( Boolean.valueOf( text ).booleanValue() );
                break;

            case 440:
                // overwrite font
                fontTitle = Font.decode( text );
                break;
            case 441:
                // overwrite font
                fontSubTitle = Font.decode( text );
                break;
            case 442:
                fontFootNote = Font.decode( text );
                break;

            case 443:
                fontGroupsTitle = Font.decode( text );
                break;
            case 444:
                fontYAxis = Font.decode( text );
                break;
            case 445:
                fontXAxis = Font.decode( text );
                break;
            case 446:
                fontLegend = Font.decode( text );
                break;
            case 447:
                fontData = Font.decode( text );
                break;
            // Font Color
            case 10440:
                // Each color id maps to the same id in setFontColor, so the id doubles as the
                // color slot selector.
                setFontColor( 10440, Integer.parseInt( text ) );
                break;
            case 10441:
                setFontColor( 10441, Integer.parseInt( text ) );
                break;
            case 10442:
                setFontColor( 10442, Integer.parseInt( text ) );
                break;
            case 10443:
                setFontColor( 10443, Integer.parseInt( text ) );
                break;
            case 10444:
                setFontColor( 10444, Integer.parseInt( text ) );
                break;
            case 10445:
                setFontColor( 10445, Integer.parseInt( text ) );
                break;
            case 10446:
                setFontColor( 10446, Integer.parseInt( text ) );
                break;
            case 10447:
                setFontColor( 10447, Integer.parseInt( text ) );
                break;

            case 100286:
                drawOutOfScale = Boolean.valueOf( text ).booleanValue();
                break;
            case 100287:
                drawConnectedLine = Boolean.valueOf( text ).booleanValue();
                break;
            case 100288:
                // Stored without any range check.
                percentOfChartWidthForXLabel = Integer.parseInt( text );
                break;
            case 100289:
                // use the y step width property
                useDataAxisStepWidth = Boolean.valueOf( text ).booleanValue();
                break;
            case 100290:
                // Example: "-5" stores 0, "2.5" stores 2.5 and "abc" throws NumberFormatException.
                double value = Double.parseDouble( text );
                // not negative
                if (value < 0) {
                    yStepWidth = 0;
                } else {
                    yStepWidth = value;
                }
                break;
            case 100291:
                setTextRotationXAxis( Double.parseDouble( text ) );
                break;
            case 100415:
                // comma separated list of colors
                hasCustomColors = true;
                IntList list = new IntList();
                int i2 = 0;
                // i2 marks where the current entry starts and i1 the next comma; each slice is
                // trimmed and parsed. Example: "1, 2,3" gives the slices "1" and " 2" in the loop,
                // then "3" after it, so the result is [1, 2, 3].
                int i1 = text.indexOf( ',' );

                while (i1 >= 0) {
                    String value2 = text.substring( i2, i1 ).trim();
                    list.addElement( Integer.parseInt( value2 ) );
                    i2 = i1 + 1;
                    i1 = text.indexOf( ',', i2 );
                }
                // the last one
                String value2 = text.substring( i2 ).trim();
                list.addElement( Integer.parseInt( value2 ) );
                customColors = list.toArray();
                break;
            case 100416:
                useSameXColors = Boolean.valueOf( text ).booleanValue();
                break;
            case 100417:
                useTransparency = Boolean.valueOf( text ).booleanValue();
                break;
        }
    }

    // ------------------------------------------------------------------------
    //
    // PROPERTY IDs handling
    //
    // ------------------------------------------------------------------------

    static void registerPropertyIds( StringIntMap output ) {
        // Maps property names to the integer ids that setProperty switches on. Several names share
        // one target slot through their id; for example "horiz" resolves to 399, which setProperty
        // applies as the auto-title flag.
        output.put( "SourcesFields", 140 );
        output.put( "XSourceVFields", 141 );
        output.put( "chart type", 377 );

        output.put( "dataType", 378 );
        output.put( "doublegroup", 379 );
        output.put( "chartType", 380 );

        output.put( "title", 381 );
        output.put( "subTitle", 382 );
        output.put( "footNote", 383 );
        output.put( "groupsTitle", 386 );
        output.put( "yAxis", 387 );

        output.put( "font_title", 389 );
        output.put( "font_subTitle", 390 );
        output.put( "font_footNote", 391 );
        output.put( "font_xAxis", 393 );
        output.put( "font_groupsTitle", 394 );
        output.put( "font_yAxis", 395 );

        output.put( "showLegend", 397 );
        output.put( "legendPlacement", 398 );
        output.put( "horiz", 399 );
        output.put( "markerSize", 402 );
        output.put( "markerShape", 403 );
        output.put( "dataValuesMin", 408 );
        output.put( "dataValuesMax", 409 );
        output.put( "numberFormat", 410 );
        output.put( "autoRange", 411 );
        output.put( "autoScale", 412 );
        output.put( "nodManual", 413 );
        output.put( "numberOfDivisions", 414 );
        output.put( "useTransparency", 100417 );
        output.put( "useBlackWhite", 415 );
        output.put( "useSameXColors", 100416 );
        output.put( "customizeColors", 100415 );
        output.put( "dataPoints", 416 );
        output.put( "dataPointsFormat", 417 );
        output.put( "pieLegend", 419 );

        output.put( "dataAxisLeft", 421 );
        output.put( "dataAxisRight", 422 );
        output.put( "descendingDataAxis", 423 );
        output.put( "showDataGridlines", 424 );
        output.put( "drawAdaptedLine", 425 );
        output.put( "adaptedLineAt", 426 );
        output.put( "groupAxisTop", 427 );
        output.put( "groupAxisBottom", 428 );
        output.put( "groupInReverseOrder", 429 );
        output.put( "showGroupGridlines", 430 );
        output.put( "dataPointsPosition", 431 );
        output.put( "sources", 432 );
        output.put( "xSource", 433 );
        output.put( "xsourceV", 434 );
        output.put( "groups", 100434 );
        output.put( "data title auto text", 435 );
        output.put( "chart title auto text", 436 );
        output.put( "subtitle auto text", 437 );
        output.put( "footer auto text", 438 );
        output.put( "group title auto text", 439 );

        output.put( "font title", 440 );
        output.put( "font subtitle", 441 );
        output.put( "font footnote", 442 );
        output.put( "font groupstitle", 443 );
        output.put( "font datatitle", 444 );
        output.put( "font xAxis", 445 );
        output.put( "font yAxis", 446 );
        output.put( "font legend", 447 );

        output.put( "font title color", 10440 );
        output.put( "font subtitle color", 10441 );
        output.put( "font footnote color", 10442 );
        output.put( "font groupstitle color", 10443 );
        output.put( "font datatitle color", 10444 );
        output.put( "font xAxis color", 10445 );
        output.put( "font yAxis color", 10446 );
        output.put( "font legend color", 10447 );
        output.put( "drawOutOfScale", 100286 );
        output.put( "drawConnectedLine", 100287 );
        output.put( "percentOfChartWidthForXLabel", 100288 );
        output.put( "useDataAxisStepWidth", 100289 );
        output.put( "yStepWidth", 100290 );
        output.put( "textRotationXAxis", 100291 );
        output.put( "dataAxisFormatProperties", 100292 );
        output.put( "DataPointItemLabelFormat", 100293 );
    }

    void setFont( String fontName, int which ) {
        // A null or blank name falls back to "SansSerif"; the style and size for each slot are
        // fixed and match the defaults returned by the font getters.
        if (fontName == null || fontName.trim().length() == 0) {
            fontName = "SansSerif";
        }
        // a font is only set if none exists yet
        switch (which) {
            case 389:
                if (fontTitle == null) {
                    fontTitle = new Font( fontName, Font.ITALIC, 18 );
                }
                break;
            case 390:
                if (fontSubTitle == null) {
                    fontSubTitle = new Font( fontName, Font.BOLD, 14 );
                }
                break;
            case 391:
                if (fontFootNote == null) {
                    fontFootNote = new Font( fontName, Font.ITALIC, 12 );
                }
                break;

            case 393:
                // Id 393 also fills fontData when it is unset, and id 395 likewise fills
                // fontLegend, so one call can set two slots.
                if (fontXAxis == null) {
                    fontXAxis = new Font( fontName, Font.PLAIN, 12 );
                }
                if (fontData == null) {
                    fontData = new Font( fontName, Font.PLAIN, 12 );
                }
                break;
            case 394:
                if (fontGroupsTitle == null) {
                    fontGroupsTitle = new Font( fontName, Font.BOLD, 14 );
                }
                break;
            case 395:
                if (fontYAxis == null) {
                    fontYAxis = new Font( fontName, Font.BOLD, 14 );
                }
                if (fontLegend == null) {
                    fontLegend = new Font( fontName, Font.PLAIN, 12 );
                }
            default:
                break;

        }

    }

    /**
     * Sets whether the fields and groups are cleared on the next addField call
     *
     * @param b if true the fields will be cleared
     */
    void setNeedsReset( boolean b ) {
        // Sets the flag that makes the next non-null addField call start over with empty fields
        // and groups lists.
        needsReset = b;
    }

    // set the old marker values
    private void setStyle( int value ) {
        // Style 80 is stored as 269 and also forces marker shape 4 and size 2; forExport is true
        // here, but 4 is an accepted shape, so this call cannot throw.
        if (value == 80) {
            value = 269;
            setMarkerShape( true, 4 );
            setMarkerSize( 2 );
        }

        // handle compatibility!
        if (value == 799) {
            value = 40;
        }

        if (value == 800 || value == 801) {
            value = 800;
        }

        if (value == 1066 || value == 1065 || value == 1064) {
            value = 1064;
        }

        if (value == 1330) {
            value = 160;
        }
        switch (value) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 40:
            case 160:
            case 266:
            case 267:
            case 268:
            case 269:
            case 270:
            case 271:
            case 532:
            case 533:
            case 534:
            case 535:
            case 798:
            case 800:
            case 801:
            case 1063:
            case 1064:
            case 1331:
            case 1332:
            case 1333:
            case 1596:
            case 1597:
            case 1598:
            case 1862:
            case 2128:
            case 2129:
            case 2394:
            case 2660:
            case 2661:
            case 3458:
            case 5000:
            case 5001:
            case 5002:
                break;
            default:
                // Example: setStyle(1065) stores 1064, and setStyle(7) stores 0 because 7 is not
                // in the list.
                value = 0;
                break;
        }
        chartStyle = value;
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The list from super is extended in place with the color formula, when one is set.
        List<FormulaField> formulas = super.getPropertyFormulas();

        if (colorFormula != null) {
            formulas.add( colorFormula );
        }

        return formulas;
    }

    @Override
    void setFormulaField( FormulaField formulaField ) {
        // Token 100291 routes the color formula here; every other token is handled by the
        // superclass.
        switch (formulaField.propertyToken) {
            case 100291:
                // Delete old
                FormulaField.clearFormulaField( colorFormula );
                // Assign a new formula field
                if (formulaField.getFormulaType() != 3) {
                    colorFormula = null;
                } else {
                    colorFormula = formulaField;
                }
                break;
            default:
                super.setFormulaField( formulaField );
                break;
        }
    }

    @Override
    public void resetReferences() {
        // Only groups of type 1 are reset; every summary field is reset when the array exists,
        // after the superclass has reset its own references.
        super.resetReferences();

        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Group group = (Group) groups.elementAt( i );
                if (group.getGroupType() == 1) {
                    group.resetReferences();
                }
            }
        }
        if (summaryFields != null) {
            for (int i = 0; i < summaryFields.length; i++) {
                summaryFields[i].resetReferences();
            }
        }
    }

    void setElementIndex( int i ) {
        // Package-private setter for the index that getElementIndex returns.
        elementIndex = i;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Calling getNumberFormatElement may create the slot as a side effect; the result is a
        // one-element list holding that slot, or null when number format 8 is not set.
        if (getNumberFormatElement() != null) {
            List<SummaryGridSlot> list = new ArrayList<>();
            list.add( getNumberFormatElement() );
            return list;
        }
        return null;
    }

}
