/*
 * Writes a row source as HTML tables, one table per group section, each with a header row of
 * column names, one row per data row and closing summary rows. writeTo calls writeRows, which
 * walks the rows in order. At each group change it calls writeTableEnd and then writeTableStart,
 * so summaries, closing divs, new group headings and a fresh header row appear between groups.
 * writeCellValue turns each value into escaped text, inlined HTML or an embedded image. Header
 * cells and data cells both spend one shared cell budget; once it goes negative, rendering stops
 * after the current row and hasWarnings reports the cut-off.
 */
package com.inet.report.adhoc.server.renderer.table;

import com.inet.editor.HtmlConverter;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.rowsource.RowSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Base64;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Renders a {@link RowSource} to HTML directly.
 */
public class AdHocTableRenderer implements RenderResult
{

    /**
     * Source of formatted and raw field values; these reads follow the row position that writeRows
     * and writeTableStart set on rowSource.
     */
    private ReportDataHandler dataHandler;

    /** just a shortcut */
    private RowSource rowSource;

    /**
     * The columns in display order; its length fixes how many cells each header and data row has,
     * and so how much of rowBudget each such row spends.
     */
    private final Element[] elements;

    /** array to indicate which columns should be right-aligned */
    private final boolean[] rightAlignColumns;

    /** Array with all group headers. */
    private final Element[] groupHeaderElements;

    /** The summary fields grouped by the column there are displayed
     * The index is aligned with the index from elements, rather than groupHeaderElements
     */
    private final SummaryField[][] summaryFields;

    /** The max of summary field array (summaryFields) length */
    private int summaryRowCount;

    /**
     * Maps a field's reference name to the text written into that column's header cell.
     */
    private final Function<@Nonnull String,@Nonnull String> fieldNameResolver;

    /** Remaining count of cells to render; negative if the output was cut off */
    private int rowBudget;

    /**
     * @param dataHandler the dataHandler to query for data
     * @param elements the elements to show as columns
     * @param groupHeaderElements the elements which are placed as group header
     * @param summaryFields the summaries which will appear
     * @param fieldNameResolver a function to create the header value.
     * @param rowBudget the maximal count of cells allowed to render, this must be finite
     */
    public AdHocTableRenderer( @Nonnull ReportDataHandler dataHandler, Element[] elements, Element[] groupHeaderElements,
                               SummaryField[][] summaryFields, @Nonnull Function<@Nonnull String, @Nonnull String> fieldNameResolver,
                               int rowBudget )
    {
        this.dataHandler = dataHandler;
        this.rowSource = dataHandler.getRowSource();
        this.elements = elements;
        this.groupHeaderElements = groupHeaderElements;
        this.summaryFields = summaryFields;
        this.fieldNameResolver = fieldNameResolver;
        this.rowBudget = rowBudget;
        // The summary row count is the length of the longest inner array, and null inner arrays
        // count as zero; for example, arrays of lengths 2, null and 1 give two summary rows.
        if( summaryFields != null )
        {
            for( SummaryField[] fields : summaryFields )
            {
                if( fields != null )
                    summaryRowCount = Math.max( summaryRowCount, fields.length );
            }
        }
        rightAlignColumns = new boolean[elements.length];

        // Alignment is computed once per column, so the header, data and summary cells of a column
        // share the same choice.
        for(int i=0;i<elements.length;i++){
            Element element = elements[i];
            // value types 6 and 7 are aligned to the right
            rightAlignColumns[i] = switch (element.getField().getValueType()) {
                case 6, 7 -> true;
                default -> false;
            };
        }
    }

    @Override
    public boolean hasWarnings()
    {
        // rowBudget drops below zero only when more cells were written than allowed, so a negative
        // value means rows were left out.
        return rowBudget < 0;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "table";
    }

    @Override
    public boolean isEmpty()
    {
        return rowSource.getRowCount() == 0;
    }

    @Override
    public void writeTo( @Nonnull OutputStream stream ) throws IOException
    {
        // todo impl
    }

    @Override
    public void writeTo( @Nonnull Writer writer ) throws IOException, ReportException
    {
        // An empty row source writes nothing at all, not even the header row or group headings.
        if( isEmpty())
        {
            return;
        }
        writeRows( writer );
    }

    private void writeRows( Writer writer ) throws IOException, ReportException
    {
        // Positioning at row 0 before writeTableStart lets the first group headings read their
        // values from the first row.
        rowSource.setRowPosition( 0 );
        writeTableStart( writer, 0 );
        final int rowCount = rowSource.getRowCount();
        // The budget is checked only between rows, so a row that starts is always written in full.
        // With 3 columns and a budget of 10, the header leaves 7, rows 0, 1 and 2 leave 4, 1 and
        // -2, and the loop stops before row 3.
        for( int i = 0; i < rowCount && rowBudget >= 0; i++ )
        {
            rowSource.setRowPosition( i );
            var groupsChanges = rowSource.getGroupChangeMarksElement( i );

            // A positive mark on row i means a group boundary starts here; row 0 is skipped
            // because its groups were opened before the loop.
            if( groupsChanges > 0 && i > 0 )
            {
                // close and open new groups
                rowSource.previous();
                // The row source is stepped back so the closing summaries are read on row i-1, the
                // last row before the boundary, then moved forward so the new headings read row i.
                // With three group levels and a mark of 2, level 1 stays open while levels 2 and 3
                // are closed and reopened.
                writeTableEnd( writer, groupsChanges - 1 );
                rowSource.next();
                writeTableStart( writer, groupsChanges - 1 );
            }
            writer.write( "<tr>" );
            for( int j = 0; j < elements.length; j++ )
            {
                // Each data cell spends one unit of the shared budget.
                rowBudget--;
                writer.write( "<td" );
                if( j == 0 )
                {
                    // add first child only to first column
                    writer.write( " class='first-child stickyheader'" );
                }
                if( rightAlignColumns[j] )
                {
                    writer.write( " style='text-align:right'" );
                }
                writer.write( '>' );
                writeCellValue( writer, elements[j] );
                writer.write( "</td>" );
            }
            writer.write( "</tr>" );
        }
        writeTableEnd( writer, 0 );
    }

    private void writeCellValue( Writer writer, @Nonnull Element element ) throws IOException, ReportException
    {
        Object value;
        int txtInterp;

        // Field elements get a preformatted value, and a text interpretation formula can override
        // the static interpretation per row; a non-numeric formula result keeps the static
        // setting.
        if( element instanceof FieldElement )
        {
            FieldElement fieldElement = (FieldElement) element;
            value = DatabaseUtils.getFormattedValue( dataHandler, fieldElement );
            txtInterp = fieldElement.getTextInterpretation();
            FormulaField txtElementFormulaField = fieldElement.getTextInterpretationFormula();
            if( txtElementFormulaField != null )
            {
                Object curTextInterpretationResult = dataHandler.getFieldValueByField( true, txtElementFormulaField );
                if( curTextInterpretationResult instanceof Number )
                    txtInterp = ((Number) curTextInterpretationResult).intValue();
            }
        }
        else
        {
            value = dataHandler.getFieldValueByField( true, element.getField() );
            // Other elements get raw values and interpretation 0, so the HTML branch below, which
            // casts to FieldElement, is reached only for field elements.
            txtInterp = 0;
        }
        // An empty value still writes a line break so the cell keeps its height.
        if( value == null || "".equals( value ) )
        {
            writer.write( "<br>" );
            return;
        }
        if( value instanceof byte[] )
        {
            byte[] data = (byte[]) value;
            String mimeType = MimeTypes.getMimeTypeFromData( data );
            // Data whose type is recognised is embedded unchanged; unrecognised bytes are decoded
            // as an image, re-encoded as PNG and detected again.
            switch( mimeType )
            {
                case "application/octet-stream":
                { // decode unknown image data and convert it to PNG
                    BufferedImage image = (BufferedImage)DecoderFactory.getDecoder( data, 0, data.length ).getImage( 100, 100 );
                    FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream();
                    ImageIO.write( image, "png", byteArrayOutputStream );
                    data = byteArrayOutputStream.toByteArray();
                    mimeType = MimeTypes.getMimeTypeFromData( data );
                    break;
                }
            }
            // The bytes go into a base64 data URI, so the image is carried inside the HTML itself.
            writer.write( "<img src=\"data:" );
            writer.write( mimeType );
            writer.write( ";base64," );
            String encoded = Base64.getEncoder().encodeToString( data );
            writer.write( encoded );
            writer.write( "\">" );
        }
        else
        {
            String txt;
            // Interpretations 2 and 3 keep the value's markup after inlining; every other
            // interpretation escapes the text so it shows literally.
            switch( txtInterp )
            {
                // HTML text interpretations
                case 2:
                case 3:
                    txt = toInlinedHtml( (FieldElement) element, value.toString() );
                    break;
                default:
                    txt = StringFunctions.encodeHTML( value.toString() );
                    break;
            }
            writer.write( txt );
        }
    }

    private void writeTableStart( Writer writer, int groupStart ) throws IOException, ReportException
    {
        // Each group level opened here adds an ingroup class, so a table opened at groupStart 1
        // with three group levels gets the class "adhocthemed ingroup-2 ingroup-3".
        String clazz = "adhocthemed";
        if( groupHeaderElements != null )
        {
            for( int j = groupStart; j < groupHeaderElements.length; j++ )
            {
                // Group level j becomes heading h(j+1), and each heading sits in a div that
                // writeTableEnd closes for the same range of levels.
                String headline = String.valueOf( j + 1 );
                writer.append( "<div>" );
                writer.append( "<h" ).append( headline ).append( " class='adhocthemed stickyheader'" ).append( ">" );
                // The heading value is read at the row source's current position.
                writeCellValue( writer, groupHeaderElements[j] );
                writer.append( "</h" ).append( headline ).append( ">" );
                clazz += " ingroup-" + headline;
            }
        }
        writer.write( "<table class='" );
        writer.write( clazz );
        writer.write( "'><thead class='stickyheader'><tr class='first-child'>" );
        for( int j = 0; j < elements.length; j++ )
        {
            Element elLoop = elements[j];
            // Header cells spend the budget too, so every new group section costs one unit per
            // column.
            rowBudget--;
            writer.write( "<th" );
            if( j == 0 )
            {
                // add first child only to first column
                writer.write( " class='first-child stickyheader'" );
            }
            if( rightAlignColumns[j] )
            {
                writer.write( " style='text-align:right'" );
            }
            writer.write( '>' );
            String headline = fieldNameResolver.apply( elLoop.getField().getRefName() );
            writer.write( headline );
            writer.write( "</th>" );
        }
        writer.write( "</tr></thead><tbody>" );
    }

    private void writeTableEnd( Writer writer, int groupStart ) throws IOException, ReportException
    {
        if( summaryFields != null )
        {
            // Summary rows are written before the table closes, so they end the body of the
            // section being finished.
            for( int row = 0; row < summaryRowCount; row++ )
            {
                writer.write( "<tr>" );
                for( int j = 0; j < summaryFields.length; j++ )
                {
                    SummaryField[] summaryElements = summaryFields[j];
                    if( j == 0 )
                    {
                        writer.write( "<td class='first-child sum'" );
                    }
                    else
                    {
                        writer.write( "<td class='sum'" );
                    }
                    if( rightAlignColumns[j] )
                    {
                        writer.write( " style='text-align:right'" );
                    }
                    writer.write( '>' );

                    boolean summaryEmpty = true;
                    // A summary cell gets a line break instead of a value when its column has
                    // fewer summaries than summaryRowCount, the entry is null, or the formatted
                    // value is empty.
                    if( summaryElements != null && summaryElements.length > row )
                    {
                        SummaryField summaryField = summaryElements[row];
                        if( summaryField != null )
                        {
                            // The summary value is read through the first reference holder, which
                            // is cast to FieldElement.
                            String value = DatabaseUtils.getFormattedValue( dataHandler,
                                (FieldElement) summaryField.getReferenceHolders()[0] );
                            if( !StringFunctions.isEmpty( value ) )
                            {
                                writer.write( StringFunctions.encodeHTML( value ) );
                                summaryEmpty = false;
                            }
                        }
                    }
                    if( summaryEmpty )
                    {
                        // show an empty table cell if no summary is visible
                        writer.write( "<br>" );
                    }
                    writer.write( "</td>" );
                }
                writer.write( "</tr>" );
            }
        }
        writer.write( "</tbody></table>" );
        if( groupHeaderElements != null )
        {
            // One div is closed per level from groupStart on, matching the divs that
            // writeTableStart opened for the same groupStart.
            for( int j = groupStart; j < groupHeaderElements.length; j++ )
            {
                writer.append( "</div>" );
            }
        }
    }

    /**
     * Convert the field data to the inlined html format.
     *
     * @param fieldElement the field which holds the information
     * @param defaultHtml the raw html data
     * @return the converted html.
     */
    @Nonnull String toInlinedHtml( @Nonnull FieldElement fieldElement, @Nonnull String defaultHtml )
    {
        String baseUrl;
        URL base = null;
        try
        {
            // Any failure while evaluating or parsing the base URL is logged, and the conversion
            // continues with a null base.
            baseUrl = TextInterpretationPropertiesUtils.evalBaseUrl( fieldElement );
            if( baseUrl != null )
                base = new URL( baseUrl );
        }
        catch( Throwable throwable )
        {
            AdHocServerPlugin.LOGGER.warn( throwable );
        }
        return HtmlConverter.html2inlinedHtml( defaultHtml, true, base );
    }
}
