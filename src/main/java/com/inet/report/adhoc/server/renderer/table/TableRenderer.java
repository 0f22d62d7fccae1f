/*
 * Builds a tabular ad hoc report. It reads column, sort and group settings as JSON properties and
 * turns them into groups, sections and elements on the data view's report engine. layoutSections
 * does the structural work and fills the element arrays and section fields that the other methods
 * share. render calls it and hands those arrays to a table renderer. createEngine also calls it,
 * then measures column widths from up to 1000 data rows, can draw column borders, and sets each
 * header, detail and summary element's x and width. Elements are first created with zero x and
 * width, so the width pass must run after layout.
 */
package com.inet.report.adhoc.server.renderer.table;

import com.inet.error.ErrorCode;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.layout.FontLayout;
import com.inet.report.Area;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.Line;
import com.inet.report.Paragraph;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.Text;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractAdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.FontSizeScale;
import com.inet.report.adhoc.server.theming.PageHeaderType;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.util.UnitUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class TableRenderer extends AbstractAdHocRenderer
{

    /**
     * Zero-length arrays passed as the default values to readJsonValue in the constructor.
     */
    private static final TableColumnData[] EMPTY_COLUMNS = new TableColumnData[0];

    private static final TableSortingData[] EMPTY_SORTING = new TableSortingData[0];

    private static final GroupData[] EMPTY_GROUPS = new GroupData[0];

    /**
     * Column settings in display order; index i here matches index i of columnElements and
     * summaryFields.
     */
    private TableColumnData[] columns;

    private TableSortingData[] sortings;

    private GroupData[] groups;

    /**
     * One group name element per entry of groups, in the same order; created on the first pass of
     * the group loop, so it stays null when there are no groups.
     */
    private Element[] groupElements;

    /**
     * Detail element per column, either a database picture or a field element, filled by
     * layoutSections.
     */
    private Element[] columnElements;

    /**
     * Per column, the summary fields of its operations, or null for a column without operations;
     * the outer array stays null when no column has any, which suppresses the footer section.
     */
    private SummaryField[][] summaryFields;

    /**
     * Header, detail and footer sections are chosen in layoutSections and reused by the border and
     * width methods.
     */
    private Section headerSection;

    private Section detailSection;

    /**
     * Holds the summary elements in column order, one per operation, which createEngine relies on
     * when it indexes them one after another.
     */
    private Section footerSection;

    /**
     * Set only by createEngine from the borderShow theme setting; it turns on 40-unit text indents
     * and the border lines.
     */
    private boolean indentEnabled = false;

    /**
     * @param properties on which the rendering result will be based.
     */
    public TableRenderer( @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        super( properties );

        // Each setting is decoded from its JSON property into an array, with the matching empty
        // array as the default.
        columns = RendererHelper.readJsonValue( properties, TableRendererFactory.columns, TableColumnData[].class, EMPTY_COLUMNS );
        sortings = RendererHelper.readJsonValue( properties, TableRendererFactory.sorting, TableSortingData[].class, EMPTY_SORTING );
        groups = RendererHelper.readJsonValue( properties, TableRendererFactory.groups, GroupData[].class, EMPTY_GROUPS );
    }

    /**
     * Builds the sections with the flag false, reports progress at 10 and 70, and wraps the
     * element arrays in the table renderer together with a lookup from column key to display name.
     */
    @Nonnull
    @Override
    public RenderResult render( @Nonnull DataView dataView, @Nonnull AdHocTheme theme, @Nonnull Consumer<Double> progress )
    {
        // Must run before the return so that columnElements, groupElements and summaryFields are
        // filled.
        layoutSections( dataView, theme, false );
        progress.accept( 10.0 );
        ReportDataHandler dataProvider = dataView.getDataProvider();
        progress.accept( 70.0 );
        Function<String, String> headerObfuscationLookup = dataView::getFieldDisplayName;
        return new AdHocTableRenderer( dataProvider, columnElements, groupElements, summaryFields, headerObfuscationLookup, getIndex() );
    }

    /**
     * Lays out the sections, sizes the columns, then moves each element to its column's x and
     * width on the engine that the data view already owns.
     */
    @Nonnull
    @Override
    public Engine createEngine( @Nonnull DataView dataView, @Nonnull AdHocTheme theme )
    {
        // Read before layoutSections, because that method already adds indents and outer borders
        // according to this flag.
        indentEnabled = theme.getBooleanOrDefault( TableRendererFactory.borderShow );
        try
        {
            // When this flag is true, layoutSections adds 30 units of vertical padding and the
            // spacer and group footer sections, and every element here is inset by 75 units on
            // each side.
            boolean isExcelFetching = RendererHelper.isExportFormatNotExcel( dataView.getEngine() );
            layoutSections( dataView, theme, isExcelFetching );

            // The widths come from measured text, so they need columnElements from the layout step
            // above.
            int[] columnWidths = calculateColumnWidths( dataView, theme );
            if( indentEnabled )
            {
                // Inner lines go between columns and so need the final widths; outer borders were
                // already added during layout.
                addVerticalBorders( columnWidths, theme );
            }

            Engine engine = dataView.getEngine();

            // Both calls take the first elements of each section as the columns, which holds
            // because the header texts and detail elements were added before any border line.
            applyColumnWidths( engine.getArea( "D" ).getSection( 0 ), columnWidths, isExcelFetching );
            applyColumnWidths( headerSection, columnWidths, isExcelFetching );

            // Summary elements sit in the footer in the order they were added, column by column,
            // so one running index i walks them while x advances by each column's width.
            if( summaryFields != null )
            {
                int offset = isExcelFetching ? 75 : 0;
                int x = 0;
                for( int col = 0, i = 0; col < summaryFields.length; col++ )
                {
                    int width = columnWidths[col];

                    SummaryField[] fields = summaryFields[col];
                    if( fields != null )
                    {
                        for( int k = 0; k < fields.length; k++ )
                        {
                            // Each summary of a column gets that column's x and width, so several
                            // operations on one column overlap at the same horizontal place.
                            Element summaryElement = footerSection.getReportElement( i++ );
                            summaryElement.setX( x + offset );
                            // Example: with the flag on and a column 1440 wide at x 2000, the
                            // element is placed at 2075 with width 1290; a column narrower than
                            // 150 gets width 0.
                            summaryElement.setWidth( Math.max( 0, width - offset - offset ) );
                        }
                    }
                    x += width;
                }
            }

            return engine;
        }
        catch( ReportException e )
        {
            // ReportException is rethrown unchecked through ErrorCode, so callers get no checked
            // exception.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Creates the groups, sections and elements of the table.
     */
    private void layoutSections( @Nonnull DataView dataView, @Nonnull AdHocTheme theme, boolean isExcelFetching )
    {
        try
        {
            TemplateDataViewDefaults tableViewOptions = getTemplateDataViewDefaults();
            Engine engine = dataView.getEngine();
            final Fields fields = engine.getFields();
            final ThemeFont headerFont = TableRendererFactory.getHeaderFont( theme );

            // Only the main report uses the page header for the column captions; a subreport
            // repeats them through an extra group instead.
            boolean addPageHeader = !engine.isSubEngine();

            // make some areas invisible
            String[] areas = new String[]{ "RH", "RF", "PH", "PF" };
            // Only the first section of each area is suppressed; the page header's first section
            // may be switched back on below as the header row.
            for( String areaName : areas )
            {
                Area area = engine.getArea( areaName );
                if( area != null )
                {
                    area.getSection( 0 ).setSuppress( true );
                }
            }

            ThemeFont fontBody = theme.getBody();
            detailSection = engine.getArea( "D" ).getSection( 0 );
            RendererHelper.applySectionBackground( detailSection, theme );

            ThemeFont summaryBody = theme.getSummary();

            int defaultFontSize = theme.getIntOrDefault( AdHocTheme.DEFAULT_FONT_SIZE );
            ThemeFont fontGroup = theme.getGroups();
            // The scale maps group depth to a section height, so the first group (level 1) and
            // deeper groups each get their own height.
            FontSizeScale fontSizeScale = new FontSizeScale( fontGroup.getSize(), defaultFontSize );

            // Add the data view groups to the engine
            Group group = null;
            // group ends up as the last data group, which is used below for the footer, the header
            // group and the summary fields.
            for( int i = 0; i < groups.length; i++ )
            {
                if( groupElements == null )
                {
                    groupElements = new Element[groups.length];
                }

                GroupData groupData = groups[i];
                Field field = RendererHelper.findFieldByColumn( fields, groupData, TableRendererFactory.groups );
                group = RendererHelper.createGroup( engine, field, groupData, tableViewOptions );
                // Every group footer is hidden here; with the flag on only the last group's footer
                // is shown again after the loop.
                group.getFooter().setSuppress( true );

                Section section = group.getHeader().getSection( 0 );
                RendererHelper.applySectionBackground( section, theme );
                int height = fontSizeScale.getLevel( i + 1 );
                section.setHeight( height );
                FieldElement fieldElement = RendererHelper.addGroupNameElement( group, section, groupData, fontGroup, height );
                groupElements[i] = fieldElement;
                if( tableViewOptions != null )
                {
                    tableViewOptions.applySpecialFormat( fieldElement );
                }

                // With the flag on, each group header gets a 10-pixel spacer section after the
                // name row.
                if( isExcelFetching )
                {
                    // empty section at the end of the group header
                    Section sectionBeforeTotal = group.getHeader().addSection();
                    RendererHelper.applySectionBackground( sectionBeforeTotal, theme );
                    sectionBeforeTotal.setHeight( UnitUtils.pixelToTwips( 10 ) );
                }
            }

            // Needs at least one group; the footer's section is 20 pixels high and carries the
            // suppress formula described below.
            if( isExcelFetching && group != null )
            {
                // show the footer of the last group
                Area footer = group.getFooter();
                footer.setSuppress( false );
                Section sec = footer.getSection( 0 );
                RendererHelper.applySectionBackground( sec, theme );
                sec.setHeight( UnitUtils.pixelToTwips( 20 ) );
                // suppressed on the last record
                sec.setSuppressFormula( fields.addFormulaField( "", "RecordNumber = RecordCount", 3 ) );
            }

            // Without groups the main report puts the header row into the page header.
            // Otherwise the header row goes into the header of an additional group
            // that is repeated on every page.
            if( group == null )
            {
                if( addPageHeader )
                {
                    Area pageHeader = engine.getArea( "PH" );
                    // For ALL_PAGES a new page header section is added, otherwise the page
                    // header's first section, suppressed earlier, is reused and switched back on.
                    if( PageHeaderType.ALL_PAGES.equals( theme.getPageHeaderType() ) )
                    {
                        headerSection = pageHeader.addSection();
                    }
                    else
                    {
                        headerSection = pageHeader.getSection( 0 );
                    }
                    headerSection.setSuppress( false );

                    // Without groups the summaries go into the report footer's first section,
                    // which is switched back on after the loop above suppressed it.
                    footerSection = engine.getArea( "RF" ).getSection( 0 );
                    footerSection.setSuppress( false );
                }
                else
                {
                    // use a separate group not based on a database field to repeat header on every page
                    Group newGroup = engine.addGroup( engine.getFields().addFormulaField( "PageHeader",
                                                                                         "''",
                                                                                         0 ) );
                    // The group field is a formula that is always the empty string, so every
                    // record falls into one group and only the repeated header matters.
                    newGroup.setKeepTogether( 2 );
                    newGroup.setRepeatGroupHeader( true );
                    headerSection = newGroup.getHeader().getSection( 0 );
                    footerSection = newGroup.getFooter().getSection( 0 );
                }
            }
            else
            {
                // With data groups, an extra group on the last group's field holds the caption row
                // and summaries and copies its print condition, so they follow that group's rows.
                Group newGroup = engine.addGroup( group.getField() );
                newGroup.setKeepTogether( 2 );
                newGroup.setRepeatGroupHeader( true );
                newGroup.setSectionWillBePrinted( group.getSectionWillBePrinted() );
                headerSection = newGroup.getHeader().getSection( 0 );
                footerSection = newGroup.getFooter().getSection( 0 );
            }

            RendererHelper.applySectionBackground( headerSection, theme );
            RendererHelper.applySectionBackground( footerSection, theme );

            HashSet<String> names = new HashSet<>();

            // pad is applied above and below every cell, so each section is the line height plus
            // twice the pad.
            int pad = isExcelFetching ? 30 : 0;

            int heightBody = RendererHelper.calculateLineHeight( fontBody );
            int heightHeader = RendererHelper.calculateLineHeight( headerFont );
            int heightSummary = RendererHelper.calculateLineHeight( summaryBody );

            detailSection.setHeight( heightBody + 2 * pad );
            headerSection.setHeight( heightHeader + 2 * pad );
            footerSection.setHeight( heightSummary + 2 * pad );

            // Sized to columns, so the array length is the column count that every width method
            // uses.
            columnElements = new Element[columns.length];

            for( int i = 0; i < columns.length; i++ )
            {
                TableColumnData columnData = columns[i];
                Field field = RendererHelper.findFieldByColumn( fields, columnData, TableRendererFactory.columns );
                int alignment;
                // Value types 6 and 7 get alignment 3 and all others 1; the same value is used for
                // the caption, the detail cell and the summaries so the column lines up.
                switch( field.getValueType() )
                {
                    case 6:
                    case 7:
                        alignment = 3;
                        break;
                    default:
                        alignment = 1;
                }
                int horAlign = alignment;

                // The caption is created with x and width 0; createEngine sets both later, render
                // does not.
                Text text = headerSection.addText( 0, pad, 0, heightHeader );
                text.setCanGrow( true );
                Paragraph paragraph = text.addParagraph();
                paragraph.setHorAlign( horAlign );

                if( indentEnabled )
                {
                    paragraph.setLeftIndent( 40 );
                    paragraph.setRightIndent( 40 );
                }

                // The caption shows the column's display name from the data view, not the raw
                // column key.
                RendererHelper.applyFontStyle( paragraph.addTextPart( dataView.getFieldDisplayName( columnData.getColumnKey() ) ), headerFont );

                // Value type 14 becomes a database picture with no font or value format; any other
                // type becomes a formatted field element.
                switch( field.getValueType() )
                {
                    case 14:
                        DatabasePicture picture = detailSection.addDatabasePicture( field, 0, pad, 0, heightBody );
                        columnElements[i] = picture;
                        picture.setCanGrow( true );
                        picture.setScalingOption( 4 );
                        break;
                    default:
                        FieldElement fieldElement = detailSection.addFieldElement( field, 0, pad, 0, heightBody );
                        columnElements[i] = fieldElement;
                        RendererHelper.applyFontStyle( fieldElement, fontBody );
                        fieldElement.setCanGrow( true );
                        fieldElement.setHorAlign( horAlign );

                        if( indentEnabled )
                        {
                            fieldElement.setLeftIndent( 40 );
                            fieldElement.setRightIndent( 40 );
                        }

                        RendererHelper.applyValueFormat( fieldElement, null, columnData );
                        if( tableViewOptions != null )
                        {
                            tableViewOptions.applySpecialFormat( fieldElement );
                        }
                        break;
                }

                List<SummaryOperation> operations = columnData.getSumOperations();
                if( !operations.isEmpty() )
                {
                    // Created on the first column that has an operation, so columns before it keep
                    // a null entry.
                    if( summaryFields == null )
                    {
                        summaryFields = new SummaryField[columns.length][];
                    }

                    SummaryField[] sf = summaryFields[i];
                    if( sf == null )
                    {
                        sf = summaryFields[i] = new SummaryField[operations.size()];
                    }

                    for( int k = 0; k < operations.size(); k++ )
                    {
                        // group is the last data group or null, and names is shared by every
                        // column's summaries during this layout.
                        sf[k] = RendererHelper.addSummaryField( fields, field, operations.get( k ), group, names, TableRendererFactory.columns );
                        FieldElement fieldElement = footerSection.addFieldElement( sf[k], 0, pad, 0, heightSummary );
                        RendererHelper.applyFontStyle( fieldElement, summaryBody );
                        fieldElement.setCanGrow( true );
                        fieldElement.setHorAlign( horAlign );

                        if( indentEnabled )
                        {
                            fieldElement.setLeftIndent( 40 );
                            fieldElement.setRightIndent( 40 );
                        }

                        RendererHelper.applyValueFormat( fieldElement, sf[k], columnData );
                    }
                }
            }

            // A footer without summary elements would only show empty space, so it is hidden.
            if( summaryFields == null )
            {
                footerSection.setSuppress( true ); // no summaries
            }

            if( indentEnabled )
            {
                addBorders( theme );
            }

            // add SortNode
            for( TableSortingData sortingData : sortings )
            {
                // Without template defaults, or when they give no sort field name for the column,
                // the column's own field is sorted.
                Field field = RendererHelper.findFieldByColumn( fields, sortingData, TableRendererFactory.sorting );
                if( tableViewOptions != null )
                {
                    String sortFieldName = tableViewOptions.getSortField( sortingData.getColumnKey() );
                    if( sortFieldName != null )
                    {
                        field = RendererHelper.findFieldByName( fields, sortFieldName, TableRendererFactory.sorting );
                    }
                }
                Group fieldGroup = field.getGroup();
                // A sort field is added only when the field has no group or its group type is not
                // 0, and no name of kind 15 already uses its reference name; ascending maps to 0
                // and descending to 1.
                if( (fieldGroup == null || fieldGroup.getGroupType() != 0) && !fields.checkIfNameExists( 15, field.getRefName() ) )
                {
                    fields.addSortField( field, sortingData.isAscending() ? 0 : 1 );
                }
            }
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Draws the outer frame: a top line over the caption row, plus bottom, left and right lines
     * for the caption, detail and, when summaries exist, footer sections.
     */
    private void addBorders( @Nonnull AdHocTheme theme )
    {
        int lineWidth = 20; // 20 twips = 1 pt
        int borderColor = theme.getIntOrDefault( TableRendererFactory.borderColor );

        // add top line
        Line line = headerSection.addHorizontalLine( 0, 0, headerSection.getWidth() );
        line.setLineWidth( lineWidth );
        line.setForeColor( borderColor );

        // For a section with content height h, the bottom line lies one line width below h, the
        // left line at x 0 and the right line one line width in from the section edge; all stretch
        // to the section's printed bottom.
        BiConsumer<Section, Integer> func = ( sec, h ) -> {
            Line l = sec.addHorizontalLine( 0, h + lineWidth, sec.getWidth() );
            l.setLineWidth( lineWidth );
            l.setForeColor( borderColor );
            l.setExtendToBottomOfSectionWhenPrinting( true );

            // add left line
            l = sec.addVerticalLine( 0, 0, h );
            l.setLineWidth( lineWidth );
            l.setForeColor( borderColor );
            l.setExtendToBottomOfSectionWhenPrinting( true );

            // add right line
            l = sec.addVerticalLine( sec.getWidth() - lineWidth, 0, h );
            l.setLineWidth( lineWidth );
            l.setForeColor( borderColor );
            l.setExtendToBottomOfSectionWhenPrinting( true );
        };

        int heightHeader = RendererHelper.calculateLineHeight( TableRendererFactory.getHeaderFont( theme ) );
        func.accept( headerSection, heightHeader );

        int heightBody = RendererHelper.calculateLineHeight( theme.getBody() );
        func.accept( detailSection, heightBody );

        // Skipped without summaries, because the footer section is then suppressed.
        if( summaryFields != null )
        {
            int heightSummary = RendererHelper.calculateLineHeight( theme.getSummary() );
            func.accept( footerSection, heightSummary );
        }
    }

    /**
     * Draws the inner column separators, one fewer than the column count, in the caption, detail
     * and footer sections.
     */
    private void addVerticalBorders( int[] columnWidths, @Nonnull AdHocTheme theme )
    {
        int lineWidth = 20; // 20 twips = 1 pt
        int borderColor = theme.getIntOrDefault( TableRendererFactory.borderColor );

        int heightHeader = RendererHelper.calculateLineHeight( TableRendererFactory.getHeaderFont( theme ) );
        int heightBody = RendererHelper.calculateLineHeight( theme.getBody() );
        int heightSummary = RendererHelper.calculateLineHeight( theme.getSummary() );

        // x runs as a sum of widths; for widths 2000, 3000 and 1000 the lines are centred at 2000
        // and 5000, drawn from 1990 and 4990, and a single column gets no line.
        for( int col = 0, x = 0; col < columnWidths.length - 1; col++ )
        {
            x += columnWidths[col];

            // line centered on the border between two columns
            Line line = headerSection.addVerticalLine( x - lineWidth / 2, 0, heightHeader );
            line.setLineWidth( lineWidth );
            line.setForeColor( borderColor );
            line.setExtendToBottomOfSectionWhenPrinting( true );

            line = detailSection.addVerticalLine( x - lineWidth / 2, 0, heightBody );
            line.setLineWidth( lineWidth );
            line.setForeColor( borderColor );
            line.setExtendToBottomOfSectionWhenPrinting( true );

            if( summaryFields != null )
            {
                line = footerSection.addVerticalLine( x - lineWidth / 2, 0, heightSummary );
                line.setLineWidth( lineWidth );
                line.setForeColor( borderColor );
                line.setExtendToBottomOfSectionWhenPrinting( true );
            }
        }
    }

    /**
     * Returns one width per column that together fit the detail section's width, based on caption
     * and value text measured with the body font.
     */
    private int @Nonnull [] calculateColumnWidths( @Nonnull DataView dataView, @Nonnull AdHocTheme theme ) throws ReportException
    {
        Engine engine = dataView.getEngine();
        int n = columnElements.length;

        int[] w = new int[n];
        int[] minWidth = new int[n];

        // The detail section's width is the total that all columns share.
        int width = engine.getArea( "D" ).getSection( 0 ).getWidth();

        try
        {
            ReportDataHandler dataProvider = dataView.getDataProvider();

            ThemeFont fontBody = theme.getBody();
            // Captions are measured with the body font as well, not with the header font.
            FontLayout fontLayout = FontCacheLocator.get().getFontCache().getFontLayout( fontBody.getName(), fontBody.getStyle(), fontBody.getSize(), false );

            // setRowPosition(-1) below selects the caption pass; the data rows start at 0.
            int rows = Math.min( 1000, dataProvider.getRowCount() );
            Pattern pattern = Pattern.compile( "\\s+" );
            // Row -1 measures the header captions, and the rows from 0 measure the data values. At
            // most 1000 rows are visited, and never more than the data view has.
            for( int r = -1; r < rows; r++ )
            {
                dataProvider.setRowPosition( r );
                for( int i = 0; i < n; i++ )
                {
                    // These elements take an even share of the width and are not measured; any
                    // other element is cast to FieldElement below, which holds for the field
                    // elements made in layoutSections.
                    if( columnElements[i].getType() == 48 )
                    {
                        w[i] = minWidth[i] = width / n;
                    }
                    else
                    {
                        String s = null;
                        if( r < 0 )
                        {
                            s = dataView.getFieldDisplayName( columns[i].getColumnKey() );
                        }
                        else
                        {
                            s = DatabaseUtils.getFormattedValue( dataProvider, (FieldElement)columnElements[i] );
                        }

                        if( s != null )
                        {
                            // minWidth keeps the widest unwrapped text of the column, while w
                            // keeps the widest text that cannot be wrapped, that is the longest
                            // word for text with spaces.
                            int len = fontLayout.stringWidth( s );
                            minWidth[i] = Math.max( minWidth[i], len );
                            String[] ws = pattern.split( s, 0 );
                            if( ws.length > 1 )
                            {
                                len = 0;
                                for( String ww : ws )
                                {
                                    // For text containing whitespace, the width of the longest
                                    // word is kept, because the element can grow and wrap there;
                                    // len ends as the largest word width.
                                    len = Math.max( len, fontLayout.stringWidth( ww ) );
                                }
                            }
                            // For text without whitespace both values get the full string width.
                            w[i] = Math.max( w[i], len );
                        }
                    }
                }
            }

            // If every column's unwrapped text fits, the free room is spread evenly; otherwise the
            // word widths are used and stretched or shrunk.
            int allMinWidth = Arrays.stream( minWidth ).sum();
            if( allMinWidth > width )
            {
                int allColW = Arrays.stream( w ).sum();
                if( allColW > width )
                {
                    // Example: section 10000 and word widths 6000 and 9000 sum to 15000, so scale
                    // is 2/3 and the widths become 4000 and 6000.
                    double scale = width / (double)allColW;
                    for( int i = 0; i < n; i++ )
                    {
                        w[i] = (int)( w[i] * scale );
                    }
                }
                else
                {
                    // Free room is handed out left to right, each column taking up to an even
                    // share of what is left but no more than it needs to reach its unwrapped
                    // width; example: section 10000, w 2000 and 3000, minWidth 6000 and 5000 gives
                    // 4500 and 5000 with 500 unused.
                    int delta = width - allColW;
                    for( int i = 0; i < n; i++ )
                    {
                        int inc = Math.min( delta / ( n - i ), minWidth[i] - w[i] );
                        w[i] += inc;
                        delta -= inc;
                    }
                }
            }
            else
            {
                // Example: section 10000 and unwrapped widths 3000 and 4000 give inc 1500 and
                // widths 4500 and 5500; any remainder of the integer division stays unused.
                int inc = ( width - allMinWidth ) / n;
                for( int i = 0; i < n; i++ )
                {
                    minWidth[i] += inc;
                }
                w = minWidth;
            }
        }
        catch( Exception e )
        {
            // Any failure during measuring is logged at debug level only, and all columns fall
            // back to equal widths.
            AdHocServerPlugin.LOGGER.debug( e );  // Failed to calculate column widths
            Arrays.fill( w, width / n );
        }
        return w;
    }

    /**
     * Gives the first columnWidths.length elements of the section consecutive x positions, each
     * inset by 75 units on both sides when the flag is set.
     */
    private void applyColumnWidths( Section section, int[] columnWidths, boolean isExcelFetching ) throws ReportException
    {
        int offset = ( isExcelFetching ? 75 : 0 );
        Element[] detailElements = section.getElements();
        for( int col = 0, x = 0; col < columnWidths.length; col++ )
        {
            // Assumes the section's elements begin with one element per column in column order,
            // with border lines added after them.
            Element columnElement = detailElements[col];
            int width = columnWidths[col];
            columnElement.setX( x + offset );
            // The width is clamped at 0, so a column narrower than twice the offset gets an
            // element of zero width instead of a negative one.
            columnElement.setWidth( Math.max( 0, width - offset - offset ) );
            x += width;
        }
    }
}
