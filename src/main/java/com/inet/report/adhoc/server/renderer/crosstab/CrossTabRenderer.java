/*
 * Builds a report engine that renders an ad hoc cross table from the data fields and the row,
 * column and page groups, which the constructor reads from JSON-encoded properties. render calls
 * createEngine2, which suppresses the view engine's standard sections. It places the cross table
 * in the report footer, or, when page groups exist, in an added header section of the last created
 * group. configureCrossTab fills the dataFieldAlign array and the headerAlign field, and render
 * then hands both to the engine as user properties, so engine creation must come first. The result
 * exposes page 1 of the executed engine as UTF-8 text.
 */
package com.inet.report.adhoc.server.renderer.crosstab;

import com.inet.error.ErrorCode;
import com.inet.report.Area;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.TextPart;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractAdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.FontSizeScale;
import com.inet.report.adhoc.server.theming.ThemeFont;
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
 * Create a report definition for a cross table.
 */
public class CrossTabRenderer extends AbstractAdHocRenderer
{

    /**
     * Measures summarized in the cross table body, one summary field each, in this order; empty
     * when the property is absent.
     */
    private @Nonnull DataField[] dataFields;

    /**
     * Groups that become column headers, outermost first; the last one sits next to the data and
     * gets special alignment.
     */
    private @Nonnull GroupData[] colGroups;

    /**
     * Groups that become row headers.
     */
    private @Nonnull GroupData[] rowGroups;

    /**
     * Page groups: when non-empty, each creates a report group whose header shows the group name,
     * and the cross table is repeated under the last group.
     */
    private @Nonnull GroupData[] groups;

    /**
     * Empty-suppression, grand-total suppression and totals-on-top flags read from the column
     * properties.
     */
    private @Nonnull CrossTabSummaryOptions colOptions;

    /**
     * Empty-suppression, grand-total suppression and totals-on-top flags read from the row
     * properties.
     */
    private @Nonnull CrossTabSummaryOptions rowOptions;

    /**
     * Shared default so a missing property yields a zero-length array rather than null.
     */
    private static final DataField[] EMPTY_DATA_FIELDS = new DataField[0];

    private static final GroupData[] EMPTY_GROUP_DATA = new GroupData[0];

    /**
     * Default for page groups, kept as its own constant though equal in content to
     * EMPTY_GROUP_DATA.
     */
    private static final GroupData[] EMPTY_PAGE_GROUP_DATA = new GroupData[0];

    /**
     * Alignment code per data field, indexed like dataFields. It is sized here but only filled in
     * configureCrossTab, and the same array object is later passed to the engine.
     */
    private @Nonnull int[] dataFieldAlign;

    /**
     * Combined alignment of the data header: 1 if every data field has code 1, 3 if every one has
     * 3, otherwise 2.
     */
    private int headerAlign;

    /**
     * Passed to the cross table options as setSummaryHorizontal.
     */
    private boolean summaryHorizontal;

    /**
     * Create a renderer.
     * 
     * @param properties the properties for the renderer.
     */
    public CrossTabRenderer(@Nonnull Map<RendererPropertyKey<?>, String> properties)
    {
        // The superclass is given the properties first, then each setting is read from the same
        // map.
        super(properties);
        // A missing property falls back to the empty constant, so later loops simply run zero
        // times.
        dataFields = RendererHelper.readJsonValue(properties, CrosstabRendererFactory.dataFields, DataField[].class,
                                                  EMPTY_DATA_FIELDS);
        colGroups = RendererHelper.readJsonValue(properties, CrosstabRendererFactory.columnGroups, GroupData[].class,
                                                 EMPTY_GROUP_DATA);
        rowGroups = RendererHelper.readJsonValue(properties, CrosstabRendererFactory.rowGroups, GroupData[].class,
                                                 EMPTY_GROUP_DATA);
        groups = RendererHelper.readJsonValue(properties, CrosstabRendererFactory.groups, GroupData[].class,
                                              EMPTY_PAGE_GROUP_DATA);

        // Boolean.parseBoolean returns false for null, so any option missing from the map is off.
        colOptions = new CrossTabSummaryOptions(Boolean.parseBoolean(
                                                                     properties.get(CrosstabRendererFactory.columnsSuppressIfEmpty)),
                                                Boolean.parseBoolean(properties.get(CrosstabRendererFactory.columnsSuppressGrandTotal)),
                                                Boolean.parseBoolean(properties.get(CrosstabRendererFactory.columnsShowTotalsOnTop)));
        rowOptions = new CrossTabSummaryOptions(Boolean.parseBoolean(properties.get(CrosstabRendererFactory.rowsSuppressIfEmpty)),
                                                Boolean.parseBoolean(properties.get(CrosstabRendererFactory.rowsSuppressGrandTotal)),
                                                Boolean.parseBoolean(properties.get(CrosstabRendererFactory.rowsShowTotalsOnTop)));
        // One slot per data field; all entries stay 0 until configureCrossTab runs.
        dataFieldAlign = new int[dataFields.length];
        summaryHorizontal = Boolean.parseBoolean(properties.get(CrosstabRendererFactory.cellsHorizontalAlignment));
    }

    /**
     * Builds and executes the engine, reporting progress: 10 after creation, then whatever
     * percentage the engine reports through its finish listener.
     */
    @Override
    public @Nonnull RenderResult render(final @Nonnull DataView view, final @Nonnull AdHocTheme theme,
            final @Nonnull Consumer<@Nonnull Double> progressListener)
    {
        final Engine engine;
        try
        {
            // Must run before the user properties are set, because configureCrossTab computes
            // dataFieldAlign and headerAlign there.
            engine = createEngine2(view, theme);
            progressListener.accept(10d);
            engine.addFinishListener(new EngineFinishListener()
            {

                @Override
                public void engineFinish(EngineFinishEvent e)
                {
                    // do nothing
                }

                @Override
                public void updateProgress(int totalPercentageProgress)
                {
                    // Forwards the engine's percentage unchanged, e.g. 55 becomes 55.0.
                    progressListener.accept((double)totalPercentageProgress);
                }
            });

            // Use max value to avoid wrapping lines.
            engine.getReportProperties().setPaperWidth(Integer.MAX_VALUE);
            // use a counter with integer save invalid warnings
            final AtomicInteger cellCounter = new AtomicInteger(getIndex());
            // These values are handed to the engine as user properties; rowOptions, colOptions,
            // dataFieldAlign and cellCounter go in as the same object references.
            Properties userProperties = new Properties();
            userProperties.put("rowHeaderCount", rowGroups.length);
            userProperties.put("colHeaderCount", colGroups.length);
            userProperties.put("rowOptions", rowOptions);
            userProperties.put("colOptions", colOptions);
            userProperties.put("dataFieldAlign", dataFieldAlign);
            userProperties.put("headerAlign", headerAlign);
            userProperties.put("cellCounter", cellCounter);
            engine.setUserProperties(userProperties);
            engine.execute();
            // Only page 1 is kept, since the paper width set above keeps the table from wrapping
            // across pages.
            final byte[] pageData = engine.getPageData(1);
            return new RenderResult()
            {

                @Override
                public boolean hasWarnings()
                {
                    // Reports warnings only if the shared counter has gone below zero by the time
                    // this is asked.
                    return cellCounter.get() < 0;
                }

                @Override
                public @Nonnull String getExtensionName()
                {
                    return "crosstab";
                }

                @Override
                public boolean isEmpty()
                {
                    // Asks the executed engine each time rather than caching the count.
                    return engine.getRecordCount() == 0;
                }

                @Override
                public void writeTo(@Nonnull OutputStream out) throws IOException
                {
                    // binary output is not supported
                }

                @Override
                public void writeTo(@Nonnull Writer out) throws IOException
                {
                    // With no records nothing is written, even though page data was fetched.
                    if (isEmpty())
                    {
                        return;
                    }
                    // The page bytes are decoded as UTF-8 and written as one string.
                    out.write(new String(pageData, StandardCharsets.UTF_8));
                }
            };
        }
        catch (Exception e)
        {
            // Any failure, checked or not, is rethrown through ErrorCode.throwAny.
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Returns a configured but not executed engine, without the progress listener or user
     * properties that render adds.
     */
    @Override
    public @Nonnull Engine createEngine(@Nonnull DataView view, @Nonnull AdHocTheme theme)
    {
        return createEngine2(view, theme);
    }

    /**
     * Reuses the view's engine and rebuilds its layout around the cross table; ReportException is
     * rethrown through ErrorCode.throwAny.
     */
    private @Nonnull Engine createEngine2(@Nonnull DataView view, @Nonnull AdHocTheme theme)
    {
        try
        {
            TemplateDataViewDefaults templateDataViewDefaults = getTemplateDataViewDefaults();

            Engine engine = view.getEngine();
            // Decides whether spacer sections are added, since they are only added for formats
            // other than Excel.
            boolean exportNotExcel = RendererHelper.isExportFormatNotExcel(engine);
            // Hides the first section of the detail, report header/footer and page header/footer
            // areas; areas the engine lacks are skipped.
            String[] sectionTypes = new String[]{"D", "RH", "RF", "PH", "PF"};
            for (String sectionType : sectionTypes)
            {
                Area area = engine.getArea(sectionType);
                if (area != null)
                {
                    area.getSection(0).setSuppress(true);
                }
            }
            Fields fields = engine.getFields();
            // Without page groups the single cross table goes into the report footer, so it
            // appears once after all records. This path expects the RF area to exist.
            if (groups.length == 0)
            {
                // we use the report footer for a single section
                Section section = engine.getArea("RF").getSection(0);
                section.setSuppress(false);
                configureCrossTab(engine, section, fields, theme);
            }
            else
            {
                int defaultFontSize = theme.getIntOrDefault(AdHocTheme.DEFAULT_FONT_SIZE);
                ThemeFont groupFont = theme.getGroups();
                // Scales header heights from the group font size down toward the default font size
                // by nesting level.
                FontSizeScale fontScales = new FontSizeScale(groupFont.getSize(), defaultFontSize);

                Group lastGroup = null;
                for (int i = 0; i < groups.length; i++)
                {
                    GroupData groupData = groups[i];
                    // Resolves the group's field by column, creates the group from it and applies
                    // template defaults. The last group created stays in lastGroup for the cross
                    // table below.
                    lastGroup = RendererHelper.createGroup(engine, RendererHelper.findFieldByColumn(fields, groupData,
                                                                                                   CrosstabRendererFactory.groups),
                                                           groupData, templateDataViewDefaults);
                    // the footer of this group is not shown
                    lastGroup.getFooter().setSuppress(true);
                    Section section = lastGroup.getHeader().getSection(0);
                    RendererHelper.applySectionBackground(section, theme);
                    // calculate the section height based on the group level
                    int sectionHeight = fontScales.getLevel(i + 1);
                    section.setHeight(sectionHeight);

                    // Adds the element that shows the group value at the computed height, so
                    // special template formats can then be applied to it.
                    com.inet.report.FieldElement fieldElement = RendererHelper.addGroupNameElement(lastGroup, section,
                                                                                                   groupData, groupFont,
                                                                                                   sectionHeight);
                    if (templateDataViewDefaults != null)
                    {
                        templateDataViewDefaults.applySpecialFormat(fieldElement);
                    }
                    // The suppressed footer still gets the theme background.
                    RendererHelper.applySectionBackground(lastGroup.getFooter().getSection(0), theme);
                    if (exportNotExcel)
                    {
                        // Adds an extra 10-pixel header section below the group name as spacing.
                        Section branch = lastGroup.getHeader().addSection();
                        RendererHelper.applySectionBackground(branch, theme);
                        branch.setHeight(UnitUtils.pixelToTwips(10.0)); // add some space
                    }
                }

                // Because of the loop above, lastGroup is non-null here whenever groups is
                // non-empty.
                Area area = lastGroup.getHeader();
                // The cross table goes in a new section after the group name and spacer sections
                // of the last group, so it repeats for each combination of group values.
                Section sectionContent = area.addSection();
                configureCrossTab(engine, sectionContent, fields, theme);
                if (exportNotExcel)
                {
                    // Adds a 20-pixel spacer after the cross table whose suppression is driven by
                    // a formula comparing RecordNumber with RecordCount.
                    Section sectionSpace = area.addSection();
                    RendererHelper.applySectionBackground(sectionSpace, theme);
                    sectionSpace.setHeight(UnitUtils.pixelToTwips(20.0)); // add some space
                    // show the space only after the last record
                    sectionSpace.setSuppressFormula(engine.getFields().addFormulaField("",
                                                                                       "RecordNumber = RecordCount",
                                                                                       3));
                }
            }

            return engine;
        }
        catch (ReportException ex)
        {
            throw ErrorCode.throwAny(ex);
        }
    }

    /**
     * Adds a cross table at the top left of the section and configures it in this order: grid
     * lines, summary fields with their alignments, header alignment, total options, column and row
     * headers, and then body cell styling.
     */
    private void configureCrossTab(Engine engine, @Nonnull Section s, @Nonnull Fields fields,
            @Nonnull AdHocTheme theme) throws ReportException
    {
        TemplateDataViewDefaults templateDataViewDefaults = getTemplateDataViewDefaults();
        RendererHelper.applySectionBackground(s, theme);
        CrossTab crossTab = s.addCrossTab(0, 0, null);
        com.inet.report.CrossTabHeaderList columns = crossTab.getColumns();
        com.inet.report.CrossTabHeaderList rows = crossTab.getRows();
        com.inet.report.CrossTabBody body = crossTab.getBody();
        crossTab.getOptions().setSummaryHorizontal(summaryHorizontal);

        boolean displayOutline = theme.getBooleanOrDefault(CrosstabRendererFactory.borderShow);
        int borderColor = theme.getIntOrDefault(CrosstabRendererFactory.borderColor);

        com.inet.report.CrossTabGridLineFormat[] gridLineFormats = crossTab.getCrossTabGridLineFormat();
        // Replaces every grid line format with a new one of equal count, using style 1 when the
        // theme shows borders and 0 otherwise, the theme border color and width 20.
        com.inet.report.CrossTabGridLineFormat[] newGridLineFormats = new com.inet.report.CrossTabGridLineFormat[gridLineFormats.length];
        for (int i = 0; i < gridLineFormats.length; i++)
        {
            com.inet.report.CrossTabGridLineFormat gridLineFormat = new com.inet.report.CrossTabGridLineFormat();
            gridLineFormat.style = displayOutline ? 1 : 0;
            gridLineFormat.color = borderColor;
            gridLineFormat.width = 20;
            newGridLineFormats[i] = gridLineFormat;
        }

        crossTab.setCrossTabGridLineFormat(newGridLineFormats);

        // There are mixed supported aggregation (columns/rows) and calculation functions (fields). You can use different
        // functions for each field.
        for (int i = 0; i < dataFields.length; i++)
        {
            DataField dataField = dataFields[i];
            Field field = RendererHelper.findFieldByColumn(fields, dataField, CrosstabRendererFactory.dataFields);
            SummaryOperation summaryOperation = dataField.getSummaryOperation();

            // Each data field adds exactly one summary field, so summary field c corresponds to
            // dataFields[c] in the body loop below.
            SummaryField summaryField = body.addSummaryField(field, summaryOperation.getSumOp());
            summaryField.setSummaryNth(summaryOperation.getSumNth());
            String field2nd = summaryOperation.getField2nd();
            if (field2nd != null)
            {
                // When a second field is named, field is reassigned, so the value type used for
                // alignment comes from this second field.
                field = RendererHelper.findFieldByName(fields, field2nd, CrosstabRendererFactory.dataFields);
                summaryField.setField2nd(field);
            }
            int valueType = field.getValueType();
            switch (valueType)
            {
                // Value types 6 and 7 get code 3 regardless of the summary operation.
                case 6:
                case 7:
                    dataFieldAlign[i] = 3;
                    break;
                default:
                    // numeric results are aligned right, all others left
                    dataFieldAlign[i] = summaryOperation.producesNumericValue(valueType)
                            ? 3
                            : 1;
            }
        }

        // calculate the alignment of the header
        boolean isLeftAligned = true;
        // Both flags start true, so an empty array counts as all left and headerAlign becomes 1.
        boolean isRightAligned = true;
        for (int ding : dataFieldAlign)
        {
            if (ding != 1)
            {
                isLeftAligned = false;
            }
            if (ding != 3)
            {
                isRightAligned = false;
            }
        }

        // Example: codes {3, 3} give 3, {1, 3} give 2, and {1, 1} give 1.
        if (isLeftAligned)
        {
            headerAlign = 1;
        }
        else if (isRightAligned)
        {
            headerAlign = 3;
        }
        else
        {
            headerAlign = 2;
        }

        // Column empty-line suppression comes from colOptions, while the column total position and
        // grand-total suppression come from rowOptions.
        columns.setSuppressEmptyLines(colOptions.getSuppressEmptyLines());
        columns.setTotalOnStart(rowOptions.getTotalOnStart());
        columns.getGrandTotal().setSuppressTotal(rowOptions.getSuppressTotal());

        // The rows take their settings the other way round: empty-line suppression from
        // rowOptions, total position and grand-total suppression from colOptions.
        rows.setSuppressEmptyLines(rowOptions.getSuppressEmptyLines());
        rows.setTotalOnStart(colOptions.getTotalOnStart());
        rows.getGrandTotal().setSuppressTotal(colOptions.getSuppressTotal());

        ThemeFont header = CrosstabRendererFactory.getThemeFont(theme);
        ThemeFont footer = theme.getSummary();

        int maxColumns = colGroups.length;
        for (int i = 0; i < maxColumns; i++)
        {
            GroupData colGroup = colGroups[i];
            Field field = RendererHelper.findFieldByColumn(fields, colGroup, CrosstabRendererFactory.columnGroups);

            // Each column group adds one header level in array order, configured like a report
            // group.
            CrossTabHeader header2 = columns.add(field);
            RendererHelper.configureGroup(engine, header2.getGroup(), colGroup, templateDataViewDefaults);
            applyHeaderStyle(header2, header);

            com.inet.report.FieldElement elementHeader = header2.getFieldElement();
            // Each header value is formatted from its group settings before alignment is set.
            RendererHelper.applyValueFormat(elementHeader, null, colGroup);
            // align all headers to center but the last header, because this one is related to the data.
            elementHeader.setHorAlign(i < maxColumns - 1 ? 2
                    : headerAlign == 2 ? 2
                            : headerAlign == 3 ? 3 : 1);
        }
        // The column grand total is styled without a line-height update, unlike the row grand
        // total below.
        CrossTabHeader sum = columns.getGrandTotal();
        applyHeaderStyle(sum, header, false);

        // Row headers get the same styling and value formats as column headers, but keep their
        // default horizontal alignment.
        for (GroupData rowGroup : rowGroups)
        {
            Field field = RendererHelper.findFieldByColumn(fields, rowGroup, CrosstabRendererFactory.rowGroups);
            CrossTabHeader header2 = rows.add(field);
            RendererHelper.configureGroup(engine, header2.getGroup(), rowGroup, templateDataViewDefaults);
            applyHeaderStyle(header2, header);

            com.inet.report.FieldElement elementHeader = header2.getFieldElement();
            RendererHelper.applyValueFormat(elementHeader, null, rowGroup);
        }
        CrossTabHeader rowSum = rows.getGrandTotal();
        applyHeaderStyle(rowSum, header);

        // Iterates every body cell together with every summary field within it.
        int maxRows = body.getCellCount();
        int maxColumns2 = body.getSummaryFieldsCount();
        ThemeFont font = theme.getBody();
        for (int i = 0; i < maxRows; i++)
        {
            CrossTabBodyCell element = body.getCell(i);
            // Cells in the column or row grand total use the summary font; all other cells use the
            // body font.
            ThemeFont font2 = element.getColumn() == sum || element.getRow() == rowSum ? footer : font;

            for (int c = 0; c < maxColumns2; c++)
            {
                com.inet.report.FieldElement sumElement = element.getFieldElement(c);
                RendererHelper.applyFontStyle(sumElement, font2);
                RendererHelper.applyLineHeight(sumElement, font2);
                // Index c lines up with dataFields because the summary fields were added one per
                // data field in that order.
                RendererHelper.applyValueFormat(sumElement, null, dataFields[c]);
            }
        }
    }

    /**
     * Styles a header including its line height.
     */
    private static void applyHeaderStyle(CrossTabHeader sum, @Nonnull ThemeFont header)
    {
        applyHeaderStyle(sum, header, true);
    }

    /**
     * Styles whichever of the header's field element and text is present. For text, only the first
     * part of the first paragraph gets the font. Both are set to grow so longer values are not cut
     * off.
     */
    private static void applyHeaderStyle(CrossTabHeader sum, @Nonnull ThemeFont header, boolean updateHeight)
    {
        com.inet.report.FieldElement elementHeader = sum.getFieldElement();
        if (elementHeader != null)
        {
            RendererHelper.applyFontStyle(elementHeader, header);
            if (updateHeight)
            {
                RendererHelper.applyLineHeight(elementHeader, header);
            }
            elementHeader.setCanGrow(true);
        }
        com.inet.report.Text textHeader = sum.getText();
        if (textHeader != null)
        {
            RendererHelper.applyFontStyle((TextPart)textHeader.getParagraph(0).getPart(0), header);
            if (updateHeight)
            {
                RendererHelper.applyLineHeight(textHeader, header);
            }
            textHeader.setCanGrow(true);
        }
    }

}
