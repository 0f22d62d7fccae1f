/*
 * Builds an ad-hoc report whose only visible content is a cross-tab, and returns its single
 * rendered page as text. The constructor reads the data fields, the column, row and outer groups,
 * and the per-axis options from the renderer properties. render and createEngine both call
 * buildEngine, which suppresses the detail, report and page header and footer areas, then places
 * the cross-tab in the report footer or in the header of the innermost outer group. buildCrossTab
 * fills dataFieldAlign and headerAlign as a side effect. render hands these values, the group
 * counts, the options and a shared counter to the engine as user properties before executing it.
 */
package com.inet.report.adhoc.server.renderer.crosstab;

import com.inet.error.ErrorCode;
import com.inet.report.Area;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractRenderer;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.CellStyle;
import com.inet.report.adhoc.server.theming.RowHeightCalculator;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.util.UnitUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Renderer to generate a cross-tab based output.
 */
public class CrossTabRenderer extends AbstractRenderer {

    /**
     * The data fields for the data section of the cross-tab.
     */
    @Nonnull
    private DataField[] dataFields;

    /**
     * The group data for the columns.
     */
    @Nonnull
    private GroupData[] colGroups;

    /**
     * The group data for the rows.
     */
    @Nonnull
    private GroupData[] rowGroups;

    /**
     * The group data for a standard group.
     */
    @Nonnull
    private GroupData[] groups;

    /**
     * Options for the columns.
     */
    @Nonnull
    private CrossTabOptions2 colOptions;

    /**
     * Options for the rows.
     */
    @Nonnull
    private CrossTabOptions2 rowOptions;

    /**
     * Zero-length fallback passed to readProperty for the data-field property, so dataFields is an
     * empty array rather than null when nothing is configured.
     */
    private static final DataField[] EMPTY_DATA_FIELDS = new DataField[0];

    private static final GroupData[] EMPTY_GROUP_DATA = new GroupData[0];

    private static final GroupData[] EMPTY_GROUPS = new GroupData[0];

    /**
     * Horizontal alignment of each data field: 1 for text, 3 for numeric values.
     */
    private int[] dataFieldAlign;

    /** Horizontal alignment of the header cells based on the alignment of the data fields: 1 if all data fields
     * are text, 3 if all are numeric, else 2. */
    private int headerAlign;

    /** Whether the summaries of the cross-tab are calculated horizontally. */
    private boolean summaryHorizontal;

    /**
     * Reads every layout setting once. A missing boolean property parses as false, because
     * Boolean.parseBoolean returns false for null. dataFieldAlign is sized to the data fields
     * here, but its entries stay 0 until buildCrossTab assigns them.
     */
    public CrossTabRenderer( @Nonnull  Map<RendererPropertyKey<?>, String> properties) {
        super( properties);
        dataFields = RendererMessages.readProperty(properties, CrossTabConstants.DATA_FIELDS, DataField[].class, EMPTY_DATA_FIELDS);
        colGroups = RendererMessages.readProperty(properties, CrossTabConstants.COLUMN_GROUPS, GroupData[].class, EMPTY_GROUP_DATA);
        rowGroups = RendererMessages.readProperty(properties, CrossTabConstants.ROW_GROUPS, GroupData[].class, EMPTY_GROUP_DATA);
        groups = RendererMessages.readProperty(properties, CrossTabConstants.GROUPS, GroupData[].class, EMPTY_GROUPS);
        // Each options object carries suppress-empty-lines, suppress-total and total-on-start for
        // one axis, in that constructor order.
        colOptions = new CrossTabOptions2(
            Boolean.parseBoolean( properties.get( CrossTabConstants.COLUMN_SUPPRESS_EMPTY_LINES ) ),
            Boolean.parseBoolean( properties.get( CrossTabConstants.COLUMN_SUPPRESS_TOTAL ) ),
            Boolean.parseBoolean( properties.get( CrossTabConstants.COLUMN_TOTAL_ON_START ) ));
        rowOptions = new CrossTabOptions2(
            Boolean.parseBoolean( properties.get( CrossTabConstants.ROW_SUPPRESS_EMPTY_LINES ) ),
            Boolean.parseBoolean( properties.get( CrossTabConstants.ROW_SUPPRESS_TOTAL ) ),
            Boolean.parseBoolean( properties.get( CrossTabConstants.ROW_TOTAL_ON_START ) ));
        dataFieldAlign = new int[dataFields.length];
        summaryHorizontal = Boolean.parseBoolean(properties.get( CrossTabConstants.SUMMARY_HORIZONTAL ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RenderResult render( @Nonnull DataView dataView,  @Nonnull AdHocTheme theme,  @Nonnull Consumer<@Nonnull Double> progressListener) {
        // Progress is reported as 10 once the engine is built, and afterwards as the engine's own
        // total percentage through the finish listener. Any exception, checked or unchecked, is
        // handed to ErrorCode.throwAny and the result is thrown.
        try {
            final Engine engine = buildEngine( dataView, theme);
            progressListener.accept( 10d);
            engine.addFinishListener( new EngineFinishListener() {
                @Override
                public void engineFinish( EngineFinishEvent evt) {
                }

                @Override
                public void updateProgress( int totalPercent) {
                    progressListener.accept( (double)totalPercent);
                }
            } );

            // create it in one page
            engine.getReportProperties().setPaperWidth( Integer.MAX_VALUE );

            // The counter starts at the renderer priority and is shared with the engine through
            // the user properties. hasWarnings later reports warnings whenever its value has
            // dropped below zero.
            final AtomicInteger cellCounter = new AtomicInteger( getPriority()); // the cell counter
            // Attaching these values as user properties before execute makes the values computed
            // while building the report available to the engine while it runs.
            Properties userProps = new Properties();
            userProps.put( "rowHeaderCount", rowGroups.length);
            userProps.put( "colHeaderCount", colGroups.length);
            userProps.put( "rowOptions", rowOptions);
            userProps.put( "colOptions", colOptions);
            // dataFieldAlign and headerAlign are filled by buildCrossTab, which runs inside
            // buildEngine above, so at this point they already hold their final values.
            userProps.put( "dataFieldAlign", dataFieldAlign);
            userProps.put( "headerAlign", Integer.valueOf( headerAlign));
            userProps.put( "cellCounter", cellCounter);

            engine.setUserProperties( userProps);
            engine.execute();
            final byte[] data = engine.getPageData( 1); // have only one page because we use huge paper-width
            // The result keeps the page bytes and the engine. isEmpty asks the engine for its
            // record count on every call.
            return new RenderResult() {
                @Override
                public boolean hasWarnings() {
                    return cellCounter.get() < 0; // we have encountered warnings
                }

                @Override
                @Nonnull
                public String getExtensionName() {
                    return "crosstab";
                }

                @Override
                public boolean isEmpty() {
                    return engine.getRecordCount() == 0;
                }

                @Override
                public void writeTo(@Nonnull OutputStream outputStream ) throws IOException {
                    // the result is only written as text
                }

                @Override
                public void writeTo( @Nonnull Writer writer) throws IOException {
                    // With zero records nothing is written, even if page data exists. Otherwise
                    // the page bytes are decoded as UTF-8 and written in one piece.
                    if (isEmpty()) {
                        return;
                    }
                    writer.write( new String( data, StandardCharsets.UTF_8));
                }
            };
        } catch (Exception e) {
            throw ErrorCode.throwAny( e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Engine createEngine( @Nonnull DataView dataView,  @Nonnull AdHocTheme theme) {
        // Returns an engine configured as render configures it, but without user properties,
        // without the wide paper setting and without executing it.
        return buildEngine(dataView, theme );
    }

    /**
     * Prepares the report for a cross-tab rendition.
     *
     * @param dataView the data view
     * @param theme the theme
     * @return the report engine with all groups and the cross-tab arranged properly
     */
    @Nonnull
    private Engine buildEngine( @Nonnull DataView dataView,  @Nonnull AdHocTheme theme) {
        // All changes are made to the engine obtained from the data view, and that same object is
        // returned.
        try {
            TemplateDataViewDefaults defaults = getDataViewDefinition().getTemplateDataViewDefaults();
            Engine engine = dataView.getEngine();
            // Whether record numbers are shown decides whether spacer sections are added to every
            // group header and below the cross-tab.
            boolean addRNOnAllGroups = RendererMessages.showsRecordNumbers(engine);
            // we don't need something other than the group data
            String[] toSuppress = new String[]{ "D", "RH", "RF", "PH", "PF" };
            // An area the engine does not have is skipped. Only the first section of each area
            // present is suppressed.
            for (String toSuppressName : toSuppress) {
                Area area = engine.getArea(toSuppressName);
                if (area != null) {
                    area.getSection(0).setSuppress(true );
                }
            }

            Fields fields = engine.getFields();
            // The report footer's first section was suppressed by the loop above and is switched
            // back on here to hold the cross-tab.
            if (groups.length == 0) {
                // there are no groups, so the cross-tab is placed in the report footer
                Area footer = engine.getArea( "RF");
                Section section = footer.getSection( 0);
                section.setSuppress(false);
                buildCrossTab( engine, section, fields, theme);
            } else {
                // create a group for each group level, the cross-tab goes into the header of the last one
                int fontHeight = theme.getIntOrDefault( AdHocTheme.DEFAULT_FONT_SIZE );
                CellStyle groupStyle = theme.getGroups();
                // Header heights are derived from the group style's padding and the theme's
                // default font size. The argument is the 1-based group level, for example 1 for
                // the outermost group and 3 for the third.
                RowHeightCalculator rowHeightCalculator = new RowHeightCalculator(groupStyle.getPadding(), fontHeight);
                Group corresponding = null;
                // Groups are added outermost first, so after the loop corresponding is the
                // innermost group. groups.length is at least 1 in this branch, so corresponding is
                // not null after the loop.
                for( int curGroup = 0; curGroup < groups.length; curGroup++ ) {
                    GroupData gd = groups[curGroup];
                    Field field = RendererMessages.findGroupField( fields, gd, CrossTabConstants.GROUPS);
                    corresponding = RendererMessages.addGroup( engine, field, gd, defaults);
                    // Footers are suppressed, but they still receive the theme's section style
                    // further down.
                    corresponding.getFooter().setSuppress( true );
                    Section header = corresponding.getHeader().getSection( 0);
                    RendererMessages.applySectionStyle( header, theme);
                    int skippedGroupHeight = rowHeightCalculator.getHeight( curGroup + 1 );
                    header.setHeight( skippedGroupHeight);
                    // The group name element is given the same computed height as its header
                    // section.
                    FieldElement fe = RendererMessages.addGroupNameElement( corresponding, header, gd, groupStyle, skippedGroupHeight);
                    // Apply template specific format.
                    if (defaults != null) {
                        defaults.applySpecialFormat(fe);
                    }
                    RendererMessages.applySectionStyle( corresponding.getFooter().getSection( 0), theme);
                    // When record numbers are shown, every group header gets an extra 10-pixel
                    // section, converted to twips, appended after its name section.
                    if (addRNOnAllGroups) {
                        // add a spacer section to the group header
                        Area groupHeader = corresponding.getHeader();
                        Section rowNumberSection = groupHeader.addSection();
                        RendererMessages.applySectionStyle( rowNumberSection, theme);
                        rowNumberSection.setHeight( UnitUtils.pixelToTwips( 10.0));
                    }
                }
                // The cross-tab section is appended to the innermost header, after the name
                // section and, when record numbers are shown, after the 10-pixel spacer.
                Area header = corresponding.getHeader();
                Section section = header.addSection();
                buildCrossTab(engine, section, fields, theme);
                if (addRNOnAllGroups) {
                    // spacing below the cross-tab, suppressed after the last record
                    Section rowNumberSection = header.addSection();
                    RendererMessages.applySectionStyle(rowNumberSection, theme);
                    rowNumberSection.setHeight( UnitUtils.pixelToTwips( 20.0));
                    rowNumberSection.setSuppressFormula(engine.getFields().addFormulaField("", "RecordNumber = RecordCount", 3)); // $NON-NLS-1$ //$NON-NLS-2$
                }
            }
            return engine;
        } catch (ReportException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Initializes the cross-tab for the report.
     *
     * @param section where the cross-tab should be drawn in
     * @param fields all possible fields
     * @param theme the theme
     * @throws ReportException when cross-tab could not be created
     */
    private void buildCrossTab(Engine engine, @Nonnull  Section section, @Nonnull  Fields fields,  @Nonnull AdHocTheme theme) throws ReportException {
        TemplateDataViewDefaults defaults = getDataViewDefinition().getTemplateDataViewDefaults();
        RendererMessages.applySectionStyle( section, theme);
        // The cross-tab is placed at the section origin. Summary fields are added first, then
        // column and row headers, and the body cells are styled last, after all summaries and
        // headers exist.
        CrossTab crossTab = section.addCrossTab( 0, 0, null);
        CrossTabHeaderList cols = crossTab.getColumns();
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabBody body = crossTab.getBody();
        crossTab.getOptions().setSummaryHorizontal( summaryHorizontal );
        // Grid lines use style 1 when the theme shows them and 0 otherwise. Every existing grid
        // line format is replaced by a new one with that style, the theme color and width 20; the
        // array keeps its length.
        int lineStyle = theme.getBooleanOrDefault( CrossTabConstants.SHOW_GRID_LINES ) ? 1 : 0;
        int lineColor = theme.getIntOrDefault( CrossTabConstants.GRID_LINE_COLOR );
        CrossTabGridLineFormat[] formats = crossTab.getCrossTabGridLineFormat();
        CrossTabGridLineFormat[] newFormats = new CrossTabGridLineFormat[formats.length];
        for (int i = 0; i < formats.length; i++) {
            CrossTabGridLineFormat af = new CrossTabGridLineFormat();
            af.style = lineStyle;
            af.color = lineColor;
            af.width = 20;
            newFormats[i] = af;
        }
        crossTab.setCrossTabGridLineFormat(newFormats);
        // add the summary fields
        for( int curDataField = 0; curDataField < dataFields.length; curDataField++ ) {
            // Each data field adds one body summary, using the operation's kind and its Nth
            // setting.
            DataField dataField = dataFields[curDataField];
            Field summarizable = RendererMessages.findDataField(fields, dataField, CrossTabConstants.DATA_FIELDS );
            SummaryOperation sumOp = dataField.getSummaryOperation();
            SummaryField summaryField = body.addSummaryField( summarizable, sumOp.getSumOp());
            summaryField.setSummaryNth(sumOp.getSumNth());
            String field2nd = sumOp.getField2nd();
            // When a secondary field is named, summarizable is reassigned to it. The alignment
            // below is then decided by the secondary field's value type, not the primary one's.
            if( field2nd != null ) {
                summarizable = RendererMessages.findFieldByName(fields, field2nd, CrossTabConstants.DATA_FIELDS );
                summaryField.setField2nd( summarizable);
            }
            int fieldValueType = summarizable.getValueType();
            // alignment 3 for numeric results, 1 otherwise
            switch (fieldValueType) {
                // Value types 6 and 7 always get alignment 3. Any other type gets 3 only if the
                // summary operation produces a numeric value for it, and 1 otherwise.
                case 6:
                case 7:
                    dataFieldAlign[curDataField] = 3;
                    break;
                default:
                    dataFieldAlign[curDataField] = sumOp.producesNumericValue(fieldValueType) ? 3 : 1;
                    break;
            }
        }
        // headerAlign is 1 when every entry is 1, 3 when every entry is 3, and 2 when they are
        // mixed. For example, {1,3} clears both flags and gives 2. With no data fields both flags
        // stay true, and the first test gives 1.
        boolean onlyLeft = true;
        boolean onlyRight = true;
        for (int i : dataFieldAlign) {
            if (i != 1) {
                onlyLeft = false;
            }
            if (i != 3) {
                onlyRight = false;
            }
        }
        headerAlign = onlyLeft ? 1 : onlyRight ? 3 : 2;
        cols.setSuppressEmptyLines( this.colOptions.getSuppressEmptyLines() );
        cols.setTotalOnStart( this.rowOptions.getTotalOnStart() );
        cols.getGrandTotal().setSuppressTotal( this.rowOptions.getSuppressTotal() );
        rows.setSuppressEmptyLines( this.rowOptions.getSuppressEmptyLines()  );
        rows.setTotalOnStart( this.colOptions.getTotalOnStart() );
        rows.getGrandTotal().setSuppressTotal( this.colOptions.getSuppressTotal() );
        // All headers share one style derived from the theme. The summary style is reused for
        // every grand-total body cell below.
        CellStyle defaultStyle = CrossTabConstants.getHeaderStyle( theme );
        CellStyle summaryStyle = theme.getSummary();
        for (int i = 0; i < colGroups.length; i++) {
            GroupData columnLevel = colGroups[i];
            Field column = RendererMessages.findGroupField(fields, columnLevel, CrossTabConstants.COLUMN_GROUPS );
            CrossTabHeader col = cols.add( column);
            RendererMessages.configureGroup(engine, col.getGroup(), columnLevel, defaults );
            applyHeaderStyle( col, defaultStyle );
            FieldElement colElement = col.getFieldElement();
            RendererMessages.applyGroupFormat( colElement, null, columnLevel );
            int horizontalAlign;
            // Every column level except the innermost gets alignment 2. The innermost level
            // follows headerAlign: 2 gives 2, 3 gives 3, and any other value gives 1.
            if (i < colGroups.length - 1) {
                horizontalAlign = 2;
            } else {
                int mainAlign;
                switch (headerAlign) {
                    case 2:
                        mainAlign = 2;
                        break;
                    case 3:
                        mainAlign = 3;
                        break;
                    default:
                        mainAlign = 1;
                        break;
                }
                horizontalAlign = mainAlign;
            }
            colElement.setHorAlign( horizontalAlign);
        }
        CrossTabHeader colAgg = cols.getGrandTotal();
        // The column grand total is styled with formatElement false, so only its content gets the
        // header style, unlike the row grand total below.
        applyHeaderStyle( colAgg, defaultStyle, false );
        // Row headers are styled like column headers, but no horizontal alignment is set for them
        // here.
        for( GroupData rowLevel : rowGroups ) {
            Field row = RendererMessages.findGroupField(fields, rowLevel, CrossTabConstants.ROW_GROUPS );
            CrossTabHeader rowAreaElement = rows.add( row);
            RendererMessages.configureGroup(engine, rowAreaElement.getGroup(), rowLevel, defaults );
            applyHeaderStyle( rowAreaElement, defaultStyle );
            FieldElement rowElement = rowAreaElement.getFieldElement();
            RendererMessages.applyGroupFormat( rowElement, null, rowLevel );
        }
        CrossTabHeader rowAgg = rows.getGrandTotal();
        applyHeaderStyle( rowAgg, defaultStyle );

        CellStyle body1 = theme.getBody();
        int bodyRows = body.getCellCount();
        int summaryFieldsCount = body.getSummaryFieldsCount();
        // A cell gets the summary style when its column or row is the grand-total header, compared
        // by identity with colAgg and rowAgg. Every other cell gets the body style.
        for( int i = 0; i < bodyRows; i++ ) {
            CrossTabBodyCell cell = body.getCell( i);
            CellStyle cellStyle;
            if( cell.getColumn() == colAgg || cell.getRow() == rowAgg ) {
                cellStyle = summaryStyle; // we can use the same style for all sums
            } else {
                cellStyle = body1; // we can use the same style too for all cross-tab cells
            }

            // Each cell holds one element per summary field. Element i is formatted with
            // dataFields[i], which relies on the summaries having been added in the same order as
            // dataFields.
            for( int curSummary = 0; curSummary < summaryFieldsCount; curSummary++ ) {
                FieldElement element = cell.getFieldElement( curSummary);
                RendererMessages.applyFieldElementStyle( element, cellStyle);
                RendererMessages.applyElementStyle( element, cellStyle);
                RendererMessages.applyDataFieldFormat( element, null, dataFields[curSummary]);
                element.setVerAlign( 2);
            }
        }
    }

    /**
     * Applies the header style to the given cross-tab header.
     *
     * @param header the cross-tab element
     * @param headerStyle the cell style
     */
    private static void applyHeaderStyle(  CrossTabHeader header,  @Nonnull CellStyle headerStyle) {
        // Delegates with formatElement true, so both the content and the element itself receive
        // the header style.
        applyHeaderStyle( header, headerStyle, true );
    }

    /**
     * Applies the header style to the given cross-tab header.
     *
     * @param header the cross-tab element
     * @param headerStyle the cell style
     * @param formatElement true to also apply the style to the element itself, not only to its content
     */
    private static void applyHeaderStyle(  CrossTabHeader header,  @Nonnull CellStyle headerStyle, boolean formatElement ) {
        // The field element and the text may each be null and are handled independently. Each one
        // present is styled, allowed to grow and given vertical alignment 2.
        FieldElement fieldElement = header.getFieldElement();
        if( fieldElement != null ) {
            RendererMessages.applyFieldElementStyle( fieldElement, headerStyle);
            if( formatElement ) {
                RendererMessages.applyElementStyle( fieldElement, headerStyle);
            }
            fieldElement.setCanGrow( true );
            fieldElement.setVerAlign( 2);
        }

        Text text = header.getText();
        if( text != null ) {
            // Only the first part of the first paragraph receives the text style. The cast throws
            // ClassCastException if that part is not a TextPart.
            TextPart part = (TextPart)text.getParagraph( 0).getPart( 0);
            RendererMessages.applyTextPartStyle( part, headerStyle);
            if( formatElement ) {
                RendererMessages.applyElementStyle( text, headerStyle);
            }
            text.setCanGrow( true );
            text.setVerAlign( 2);
        }
    }
}
