/*
 * Provides a Chart subtype that refuses every property accessor it overrides: each method ignores
 * its arguments and throws whatever ErrorFactory.chartUnsupportedException builds from the chart's
 * engine and a text naming the called method. The constructor only passes section and engine to
 * the Chart constructor, and the class declares no fields of its own. So nothing a setter receives
 * is kept, no call order matters, and no getter ever has a value to return. Code that reaches an
 * object of this type through a Chart reference must be ready for that exception from any of these
 * methods, including those that normally hand back a value.
 */
package com.inet.report;

import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.util.Vector;

/**
 * Chart whose properties cannot be read or changed: every accessor throws the exception
 * created by {@link ErrorFactory#chartUnsupportedException} with the called method's signature.
 */
public class ChartProperties extends Chart {

    /**
     * Adds nothing to what the Chart constructor does with the section and engine; the engine
     * later read back through getEngine() is what every exception below is built with.
     */
    public ChartProperties(Section section, Engine engine) {
        super(section, engine);
    }

    /******************************************************************************
    *            Series property functions
    ******************************************************************************/
    @Override
    public void addXAxisSource(Field field) {
        // The exception is created before the field is looked at, so a null Field gives the same
        // exception rather than a NullPointerException. This method declares no checked exception
        // and still compiles, so the value chartUnsupportedException returns must be of an
        // unchecked type.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "addXAxisSource(Field)");
    }

    /**
     * The field is never stored, so a later getXAxisSource call cannot return it and throws as
     * well.
     */
    @Override
    public void setXAxisSource(Field field) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setXAxisSource(Field)");
    }

    /**
     * The index is not range-checked: -1, 0 or a very large value all lead to the same
     * unsupported-chart exception, never an IndexOutOfBoundsException.
     */
    @Override
    public void removeXAxisSource(int index) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "removeXAxisSource(int)");
    }

    /**
     * Declares ReportException, yet what it throws comes from the same factory call as the
     * undeclared overrides, and its message text is removeXAxisSource(int).
     */
    @Override
    public void removeXAxisSouce(int index) throws ReportException {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "removeXAxisSource(int)");
    }

    /**
     * Clearing throws even though nothing is stored, so generic code that resets any Chart cannot
     * call this on this type without catching the exception.
     */
    @Override
    public void clearXAxisSource() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "clearXAxisSource()");
    }

    /**
     * Neither this no-argument form nor the indexed form below returns a source, so callers never
     * see a first source or a null for a missing one.
     */
    @Override
    public Field getXAxisSource() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getXAxisSource()");
    }

    /**
     * The index argument is never evaluated against any list, so every index value throws.
     */
    @Override
    public Field getXAxisSource(int index) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getXAxisSource(int)");
    }

    /**
     * Callers cannot treat this chart as having zero sources, because the count itself throws. A
     * loop bounded by this count fails before it reaches any indexed call.
     */
    @Override
    public int getXAxisSourcesCount() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getXAxisSourcesCount()");
    }

    /**
     * The raw Vector return type is never filled, not even with an empty Vector, so iteration code
     * gets the exception instead of an empty loop.
     */
    @Override
    public Vector getGroupsSource() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroupsSource()");
    }

    /**
     * Neither the group nor the level is examined, so a negative or otherwise invalid level gets
     * the same exception as a valid one.
     */
    @Override
    public void setGroup(Group group, int level) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroup (Group, int)");
    }

    /**
     * Lookup by field here and lookup by level below both throw, so no Group is ever found and no
     * null is returned for a missing one.
     */
    @Override
    public Group getGroup(Field field) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroup (Field)");
    }

    /**
     * The level value is ignored; level 0 and any other level behave alike.
     */
    @Override
    public Group getGroup(int level) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroup (int)");
    }

    /**
     * The ascDsc value is not validated or remembered, so getSort() below reports no default order
     * either.
     */
    @Override
    public void setSort(int ascDsc) throws ReportException {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setSort(int)");
    }

    /**
     * Throws instead of returning an ordering constant, so callers cannot read a sort direction
     * from this chart.
     */
    @Override
    public int getSort() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getSort()");
    }

    /**
     * No flag is kept, so the getter below cannot report false as a default after construction.
     */
    @Override
    public void setIsDoubleGroup(boolean isDoubleG) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setIsDoubleGroup( boolean");
    }

    @Override
    public boolean getIsDoubleGroup() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getIsDoubleGroup()");
    }

    /**
     * Throws before any SummaryField could be created for the field, so the caller receives no
     * summary to configure and no count grows.
     */
    @Override
    public SummaryField addYAxisSource(Field field) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "addYAxisSource(Field)");
    }

    /**
     * As on the X side, the index is never compared with any bound.
     */
    @Override
    public void removeYAxisSource(int index) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "removeYAxisSource(int)");
    }

    /**
     * Throws even when no Y source was ever added.
     */
    @Override
    public void clearYAxisSource() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "clearYAxisSource()");
    }

    /**
     * No SummaryField is returned for any index, including 0.
     */
    @Override
    public SummaryField getYAxisSource(int index) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getYAxisSource(int");
    }

    /**
     * No count, not even zero, is reported for the Y sources.
     */
    @Override
    public int getYAxisSourcesCount() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getYAxisSourcesCount()");
    }

    /******************************************************************************
    *            Chart Data Functions
    ******************************************************************************/
    @Override
    public void setXData(String[] Data) {
        // The label array is neither copied nor kept, and a null array reaches the throw just like
        // a filled one, so getXData has nothing it could hand back.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setXData(String[])");
    }

    @Override
    public String[] getXData() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getXData()");
    }

    /**
     * The two-dimensional values are discarded unread, so rows of unequal length or an empty array
     * raise the same exception as well-formed data.
     */
    @Override
    public void setYData(double[][] Data) {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setYData(double[][])");
    }

    /**
     * Never returns an array, so callers have no empty double[0][0] case to handle, only the
     * exception.
     */
    @Override
    public double[][] getYData() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getYData()");
    }

    @Override
    public void setLegendValue(String[] Data) {
        // The legend texts are dropped. The getter below throws too, so this singular-named setter
        // and the plural-named getter share no stored array.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setLegendValue(String[])");
    }

    @Override
    public String[] getLegendValues() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getLegendValues()");
    }

    /******************************************************************************
    *            Chart Style Funtions 
    ******************************************************************************/
    @Override
    public void setShowLegend(boolean sLegend) {
        // The visual settings from here down to the pie size are all refused in this way. Argument
        // values such as negative positions or sizes reach no validation.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setShowLegend(boolean)");
    }

    @Override
    public boolean getShowLegend() {
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getShowLegend()");
    }

    @Override
    public void setPieLegend(int ldesign) {
        // The legend design int is not checked against any set of allowed values.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setPieLegend(int)");
    }

    @Override
    public int getPieLegend() {
        // No legend design constant is reported.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getPieLegend()");
    }

    @Override
    public void setLegendPosition(int Pos) {
        // Any int position, known or unknown, leads to the same exception.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setLegendPosition(int)");
    }

    @Override
    public void setPlacement(int Pos) {
        // Takes an int position like setLegendPosition but throws with its own text, so only the
        // message shows which of the two was called.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setPlacement(int)");
    }

    @Override
    public int getLegendPosition() {
        // Throws rather than reporting a default position, so layout code cannot read one here.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getLegendPosition()");
    }

    @Override
    public void setLegendX(int LegendX) {
        // The legend bound setters and getters that follow (X, Y, width, height) accept any int,
        // including zero or negative extents, and no rectangle is ever assembled from them.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setLegendX(int)");
    }

    @Override
    public int getLegendX() {
        // Reads back nothing, because setLegendX kept nothing.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getLegendX()");
    }

    @Override
    public void setLegendY(int LegendY) {
        // Accepts any int, including negative ones, without a check.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setLegendY(int)");
    }

    @Override
    public int getLegendY() {
        // No Y coordinate is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getLegendY()");
    }

    @Override
    public void setLegendW(int LegendW) {
        // A zero or negative width is not rejected on its own; it throws like any other value.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setLegendW(int)");
    }

    @Override
    public int getLegendW() {
        // No width is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getLegendW()");
    }

    @Override
    public void setLegendH(int LegendH) {
        // A zero or negative height is treated the same as any other value.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setLegendH(int)");
    }

    @Override
    public int getLegendH() {
        // No height is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getLegendH()");
    }

    @Override
    public void setMarkerShape(int markershape) {
        // The shape code is ignored, so no shape constant is checked.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setMarkerShape(int)");
    }

    @Override
    public int getMarkerShape() {
        // No marker shape is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getMarkerShape()");
    }

    @Override
    public void setMarkerSize(int markersize) {
        // A marker size of zero or below is not singled out.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setMarkerSize(int)");
    }

    @Override
    public int getMarkerSize() {
        // No marker size is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getMarkerSize()");
    }

    @Override
    public void setDataAxisLeft(boolean dataAxisLeft) {
        // The left and right data-axis flags are separate overrides. Because neither is stored,
        // setting one cannot affect the other.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataAxisLeft(boolean)");
    }

    @Override
    public boolean getDataAxisLeft() {
        // No left-axis flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataAxisLeft()");
    }

    @Override
    public void setDataAxisRight(boolean dataAxisRigth) {
        // Refused in the same way as the left flag, and independently of it.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataAxisRight(boolean)");
    }

    @Override
    public boolean getDataAxisRight() {
        // No right-axis flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataAxisRight()");
    }

    @Override
    public void setDescendingDataAxis(boolean Descending) {
        // The descending flag is not kept, so no axis direction can be read back.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDescendingDataAxis(boolean)");
    }

    @Override
    public boolean getDescendingDataAxis() {
        // No direction flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDescendingDataAxis()");
    }

    @Override
    public void setShowDataGridlines(boolean ShowDataGridlines) {
        // The visibility flag for the data gridlines and the int line settings below are all
        // dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setShowDataGridlines(boolean)");
    }

    @Override
    public boolean getShowDataGridlines() {
        // No gridline visibility is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getShowDataGridlines()");
    }

    @Override
    public void setGridLineSeriesAxis(int GridLineSeriesAxis) {
        // Any int line code is accepted without a check and then refused.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGridLineSeriesAxis(int)");
    }

    @Override
    public int getGridLineSeriesAxis() {
        // No series-axis line code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGridLineSeriesAxis()");
    }

    @Override
    public void setGridLineDataAxis(int GridLineDataAxis) {
        // Any int line code for the data axis is accepted without a check and then refused.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGridLineDataAxis(int)");
    }

    @Override
    public int getGridLineDataAxis() {
        // No data-axis line code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGridLineDataAxis()");
    }

    @Override
    public void setDrawAdaptedLine(boolean DrawAdaptedLine) {
        // The on/off flag for the adapted line is not kept, so the position setter below cannot be
        // paired with it.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDrawAdaptedLine(boolean)");
    }

    @Override
    public boolean getDrawAdaptedLine() {
        // No flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDrawAdaptedLine()");
    }

    @Override
    public void setAdaptedLineAt(double AdaptedLineAt) {
        // The double is never compared with an axis range, so NaN or infinity throw the same
        // exception as an ordinary value.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setAdaptedLineAt(double)");
    }

    @Override
    public double getAdaptedLineAt() {
        // No position is returned, not even 0.0.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getAdaptedLineAt()");
    }

    @Override
    public void setGroupAxisTop(boolean Top) {
        // The top and bottom group-axis flags are independent overrides, and neither is stored.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroupAxisTop(boolean)");
    }

    @Override
    public boolean getGroupAxisTop() {
        // No top flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroupAxisTop()");
    }

    @Override
    public void setGroupAxisBottom(boolean Down) {
        // Refused without touching the top flag.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroupAxisBottom(boolean)");
    }

    @Override
    public boolean getGroupAxisBottom() {
        // No bottom flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroupAxisBottom()");
    }

    @Override
    public void setGroupInReverseOrder(boolean InReverseOrder) {
        // Reverse ordering cannot be switched on or off.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroupInReverseOrder(boolean)");
    }

    @Override
    public boolean getGroupInReverseOrder() {
        // No order flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroupInReverseOrder()");
    }

    @Override
    public void setShowGroupGridlines(boolean ShowDataGridlines) {
        // The group gridline flag is dropped, like the data gridline flag above.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setShowGroupGridlines(boolean)");
    }

    @Override
    public boolean getShowGroupGridlines() {
        // No group gridline flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getShowGroupGridlines()");
    }

    @Override
    public void setGridLineGroupAxis(int GridLineGroupAxis) {
        // Any int code for the group-axis line is accepted unchecked and then refused.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGridLineGroupAxis(int)");
    }

    @Override
    public int getGridLineGroupAxis() {
        // No group-axis line code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGridLineGroupAxis()");
    }

    @Override
    public void setPercentOfChartWidthForXLabel(int raw) {
        // A percentage outside 0 to 100 is neither rejected nor clamped, because the value never
        // reaches a range check before the throw.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setPercentOfChartWidthForXLabel(int)");
    }

    @Override
    public int getPercentOfChartWidthForXLabel() {
        // No percentage is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getPercentOfChartWidthForXLabel()");
    }

    @Override
    public void setTextRotationXAxis(double textRotation) {
        // The rotation value is ignored, so neither degrees nor radians are interpreted or
        // normalised.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setTextRotationXAxis(double)");
    }

    @Override
    public double getTextRotationXAxis() {
        // No rotation value is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getTextRotationXAxis()");
    }

    @Override
    public void setSize(int width, int height) {
        // Both dimensions are ignored together. Because this override does not call Chart's
        // version, whatever size Chart holds stays as it was.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setSize(int, int)");
    }

    @Override
    public void setStyle(int value) {
        // The one-argument and two-argument setStyle overloads throw with different texts,
        // setStyle(int) and setStyle(int, boolean), so the message shows which overload was
        // reached.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setStyle(int)");
    }

    @Override
    public int getStyle() {
        // No style value is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getStyle()");
    }

    @Override
    public void setStyle(int value, boolean set) {
        // The boolean that would set or clear the given style is ignored along with the value.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setStyle(int, boolean)");
    }

    @Override
    public void setHorizontal(boolean horizontal) {
        // Orientation cannot be changed.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setHorizontal(boolean)");
    }

    @Override
    public boolean getHorizontal() {
        // No orientation flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getHorizontal()");
    }

    @Override
    public void setDataType(int DataType) {
        // The data type code is not validated against any constants.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataType(int)");
    }

    @Override
    public int getDataType() {
        // No data type code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataType()");
    }

    @Override
    public void setTransparentBackground(boolean backgroundTransParency) {
        // The transparency flag is not stored, so isTransparentBackground below has nothing to
        // report.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setTransparentBackground(boolean)");
    }

    @Override
    public boolean isTransparentBackground() {
        // No transparency flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "isTransparentBackground()");
    }

    @Override
    public Paint[] getDefaultPaintSequence() {
        // No Paint array is supplied, not even an empty one, so callers asking this chart for
        // default series colours get the exception.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDefaultPaintSequence()");
    }

    @Override
    public Image getImage() throws Throwable {
        // Declares Throwable, the widest clause possible, yet like the other accessors it only
        // throws the factory exception and never returns an Image.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getImage()");
    }

    @Override
    public void setPieDetach(int ApplyToAll) {
        // The detach setting is ignored regardless of value.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setPieDetach(int)");
    }

    @Override
    public int getPieDetach() {
        // No detach setting is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getPieDetach()");
    }

    @Override
    public void setPieSize(int size) {
        // A zero or negative pie size is not singled out.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setPieSize(int)");
    }

    @Override
    public int getPieSize() {
        // No pie size is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getPieSize()");
    }

    /****************************************************************************************
    *            Chart Text Functions
    *****************************************************************************************/
    @Override
    public void setChartTitleAutoText(boolean activate) {
        // Each auto-text flag pair below (title, subtitle, footer, group title, data title) keeps
        // nothing, so switching auto text and reading it back both throw.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setChartTitleAutoText(boolean)");
    }

    @Override
    public boolean getChartTitleAutoText() {
        // No title auto-text flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getChartTitleAutoText()");
    }

    @Override
    public void setSubTitleAutoText(boolean activate) {
        // The subtitle auto-text flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setSubTitleAutoText(boolean)");
    }

    @Override
    public boolean getSubTitleAutoText() {
        // No subtitle auto-text flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getSubTitleAutoText()");
    }

    @Override
    public void setFooterAutoText(boolean activate) {
        // The footer auto-text flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFooterAutoText(boolean)");
    }

    @Override
    public boolean getFooterAutoText() {
        // No footer auto-text flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFooterAutoText()");
    }

    @Override
    public void setGroupTitleAutoText(boolean activate) {
        // The group title auto-text flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroupTitleAutoText(boolean)");
    }

    @Override
    public boolean getGroupTitleAutoText() {
        // No group title auto-text flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroupTitleAutoText()");
    }

    @Override
    public void setDataTitleAutoText(boolean activate) {
        // The data title auto-text flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataTitleAutoText(boolean)");
    }

    @Override
    public boolean getDataTitleAutoText() {
        // No data title auto-text flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataTitleAutoText()");
    }

    @Override
    public void setTitle(String title) {
        // Title strings, null or empty ones included, are dropped before any use. getTitle below
        // throws as well, so no text value can make a round trip.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setTitle(String)");
    }

    @Override
    public void setSubTitle(String subtitle) {
        // The subtitle string is dropped unread.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setSubTitle(String)");
    }

    @Override
    public void setGroupsTitle(String grouptitle) {
        // setGroupsTitle here and setGroupTitle below are separate overrides with separate message
        // texts, so a caller can tell from the exception which name was used.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroupsTitle(String)");
    }

    @Override
    public void setGroupTitle(String datatitle) {
        // The text passed here is dropped as well, and getGroupTitle cannot return it.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setGroupTitle(String)");
    }

    @Override
    public void setYAxisTitle(String Ytitle) {
        // The Y axis title is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setYAxisTitle(String)");
    }

    @Override
    public void setFootNote(String footnote) {
        // setFootNote and setFootnoteTitle below differ in name and message; both drop their text.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFootNote(String)");
    }

    @Override
    public void setFootnoteTitle(String footnoteTitle) {
        // The footnote title text is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFootnoteTitle(String)");
    }

    @Override
    public String getTitle() {
        // No title string is returned, not even null.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getTitle()");
    }

    @Override
    public String getSubTitle() {
        // No subtitle string is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getSubTitle()");
    }

    @Override
    public String getFootnoteTitle() {
        // No footnote title is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFootnoteTitle()");
    }

    @Override
    public String getGroupTitle() {
        // No group title is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getGroupTitle()");
    }

    @Override
    public String getYAxisTitle() {
        // No Y axis title is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getYAxisTitle()");
    }

    /*************************************************************************************
    *            Font properties for text
    *************************************************************************************/
    @Override
    public void setFontTitle(Font f) {
        // The java.awt.Font objects given to the setters below are never stored or derived from.
        // Each matching getter throws rather than supplying a default font.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontTitle(Font)");
    }

    @Override
    public void setFontSubTitle(Font f) {
        // The subtitle font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontSubTitle(Font)");
    }

    @Override
    public void setFontFootNote(Font f) {
        // The footnote font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontFootNote(Font)");
    }

    @Override
    public void setFontFootnoteTitle(Font f) {
        // The footnote title font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontFootnoteTitle(Font)");
    }

    @Override
    public void setFontLegend(Font f) {
        // The legend font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontLegend(Font)");
    }

    @Override
    public void setFontGroupsTitle(Font f) {
        // The groups title font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontGroupsTitle(Font)");
    }

    @Override
    public void setFontDataTitle(Font f) {
        // The data title font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontDataTitle(Font)");
    }

    @Override
    public void setFontXAxis(Font f) {
        // The X axis font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontXAxis(Font)");
    }

    @Override
    public void setFontYAxis(Font f) {
        // The Y axis font is discarded.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setFontYAxis(Font)");
    }

    @Override
    public Font getFontTitle() {
        // No Font is returned, so layout code cannot measure title text through this chart.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontTitle()");
    }

    @Override
    public Font getFontSubTitle() {
        // No subtitle Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontSubTitle()");
    }

    @Override
    public Font getFontFootNote() {
        // No footnote Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontFootNote()");
    }

    @Override
    public Font getFontFootnoteTitle() {
        // No footnote title Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontFootnoteTitle()");
    }

    @Override
    public Font getFontLegend() {
        // No legend Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontLegend()");
    }

    @Override
    public Font getFontGroupsTitle() {
        // No groups title Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontGroupsTitle()");
    }

    @Override
    public Font getFontDataTitle() {
        // No data title Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontDataTitle()");
    }

    @Override
    public Font getFontXAxis() {
        // No X axis Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontXAxis()");
    }

    @Override
    public Font getFontYAxis() {
        // No Y axis Font is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getFontYAxis()");
    }

    @Override
    public void setTextFontColor(int idx, int c) {
        // Neither the index that picks a text element nor the colour int is checked, so an
        // out-of-range index throws this same exception.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setTextFontColor(int, int)");
    }

    @Override
    public int getTextFontColor(int idx) {
        // No colour is returned for any index.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getTextFontColor(int)");
    }

    /****************************************************************************************
    *            Axis funktions
    *****************************************************************************************/
    @Override
    public void setNodManual(boolean nodmanual) {
        // Axis settings are refused from here on. This manual-divisions flag and the division
        // count below are not linked, since neither is stored.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setNodManual(boolean)");
    }

    @Override
    public void setNumberOfDivisions(int nod) {
        // A zero or negative number of divisions is not rejected separately.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setNumberOfDivisions(int)");
    }

    @Override
    public void setAutoScaleDataAxis(boolean AutoscaleDataValues) {
        // The autoscale flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setAutoScaleDataAxis(boolean)");
    }

    @Override
    public void setAutoRange(boolean autorange) {
        // The auto-range flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setAutoRange(boolean)");
    }

    @Override
    public void setdataValuesMinMax(double min, double max) {
        // The lower-case and upper-case spellings of this method are separate overrides, each
        // throwing with its own spelling in the message. Neither checks whether min exceeds max.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setdataValuesMinMax(double, double)");
    }

    @Override
    public void setDataValuesMinMax(double min, double max) {
        // The min and max values are ignored here as in the lower-case form.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataValuesMinMax(double, double)");
    }

    @Override
    public boolean getNodManual() {
        // No manual-divisions flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getNodManual()");
    }

    @Override
    public int getNumberOfDivisions() {
        // No division count is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getNumberOfDivisions()");
    }

    @Override
    public boolean getAutoScaleDataAxis() {
        // No autoscale flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getAutoScaleDataAxis()");
    }

    @Override
    public boolean getAutoRange() {
        // No auto-range flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getAutoRange()");
    }

    @Override
    public double getDataValuesMax() {
        // No maximum is returned, because the min/max setters above stored nothing.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataValuesMax()");
    }

    @Override
    public double getDataValuesMin() {
        // No minimum is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataValuesMin()");
    }

    @Override
    public void setDrawOutOfScale(boolean drawOutOfScale) {
        // The out-of-scale flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDrawOutOfScale(boolean)");
    }

    @Override
    public boolean getDrawOutOfScale() {
        // No out-of-scale flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDrawOutOfScale()");
    }

    @Override
    public void setDrawConnectedLine(boolean connectedLine) {
        // The connected-line flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDrawConnectedLine(boolean)");
    }

    @Override
    public boolean getDrawConnectedLine() {
        // No connected-line flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDrawConnectedLine()");
    }

    @Override
    public void setDataAxisStepWidth(double dataWidth) {
        // The step width and the flag below that would enable it are both refused, so a step of 0
        // or below is never checked.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataAxisStepWidth(double)");
    }

    @Override
    public double getDataAxisStepWidth() {
        // No step width is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataAxisStepWidth()");
    }

    @Override
    public void setUseDataAxisStepWidth(boolean useDataWidth) {
        // The flag enabling the step width is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setUseDataAxisStepWidth(boolean)");
    }

    @Override
    public boolean getUseDataAxisStepWidth() {
        // No flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getUseDataAxisStepWidth()");
    }

    @Override
    public void setDataAxisFormatProperties(ChartFormatProperties CF) {
        // The ChartFormatProperties object is not kept or inspected; a null argument throws the
        // same way.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataAxisFormatProperties(ChartFormatProperties)");
    }

    @Override
    public ChartFormatProperties getDataAxisFormatProperties() {
        // No format properties object is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataAxisFormatProperties()");
    }

    @Override
    public void setNumberFormat(int numberFormat) {
        // The number format code is not validated.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setNumberFormat(int)");
    }

    @Override
    public int getNumberFormat() {
        // No number format code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getNumberFormat()");
    }

    /**********************************************************************************
    *                Item Label PROPERTIES
    **********************************************************************************/
    @Override
    public void setDataPoints(int dataPoints) {
        // The item label settings below (points, position, format, format properties) are all
        // refused, and int codes are never checked against allowed values.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataPoints(int)");
    }

    @Override
    public int getDataPoints() {
        // No data points setting is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataPoints()");
    }

    @Override
    public void setDataPointsPosition(int position) {
        // The position code is ignored.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataPointsPosition(int)");
    }

    @Override
    public int getDataPointsPosition() {
        // No position code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataPointsPosition()");
    }

    @Override
    public void setDataPointsFormat(int format) {
        // The format code is ignored.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setDataPointsFormat(int)");
    }

    @Override
    public int getDataPointsFormat() {
        // No format code is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getDataPointsFormat()");
    }

    @Override
    public void setItemLabelFormatProperties(ChartFormatProperties format) {
        // The label format object is dropped, null included.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setItemLabelFormatProperties(ChartFormatProperties)");
    }

    @Override
    public ChartFormatProperties getItemLabelFormatProperties() {
        // No label format object is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getItemLabelFormatProperties()");
    }

    /***************************************************************************
    *                Color PROPERTIES
    ***************************************************************************/
    @Override
    public void setUseBlackWhite(boolean blackWhite) {
        // The colour flags below are independent overrides, so switching black-and-white cannot
        // interact with custom colours here.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setUseBlackWhite(boolean)");
    }

    @Override
    public boolean getUseBlackWhite() {
        // No black-and-white flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getUseBlackWhite()");
    }

    @Override
    public void setUseCustomizeColors(boolean customizeColor) {
        // The custom-colour flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setUseCustomizeColors(boolean)");
    }

    @Override
    public boolean getUseCustomizeColors() {
        // No custom-colour flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getUseCustomizeColors()");
    }

    @Override
    public void setCustomizeColors(int[] colors) {
        // The colour array is neither copied nor inspected, so a null or empty array gives the
        // same result, and the getter below returns no array.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setCustomizeColors(int[])");
    }

    @Override
    public int[] getCustomizeColors() {
        // No colour array is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getCustomizeColors()");
    }

    @Override
    public void setUseSameXColors(boolean sameXColors) {
        // The same-colours flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setUseSameXColors(boolean)");
    }

    @Override
    public boolean getUseSameXColors() {
        // No same-colours flag is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getUseSameXColors()");
    }

    @Override
    public Field getCurrentField() {
        // Reports no current field, not even null, so callers cannot test for the case where no
        // field is set.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getCurrentField()");
    }

    @Override
    public void setColorFormula(String Formula, int ColorType) {
        // No formula is parsed, so a malformed formula string or an unknown ColorType produces
        // this exception and no formula error.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setColorFormula(String, int)");
    }

    @Override
    public void setColorFormula(FormulaField field) {
        // The FormulaField overload is refused just like the text overload above, with its own
        // message text.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setColorFormula(FormulaField)");
    }

    @Override
    public FormulaField getColorFormula() {
        // No formula field is returned.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getColorFormula()");
    }

    @Override
    public void setUseTransparency(boolean transparency) {
        // The transparency flag is dropped.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "setUseTransparency(boolean)");
    }

    @Override
    public boolean getUseTransparency() {
        // No transparency flag is returned, which ends a class in which no getter yields a value.
        throw ErrorFactory.chartUnsupportedException(this.getEngine(), "getUseTransparency()");
    }

}
