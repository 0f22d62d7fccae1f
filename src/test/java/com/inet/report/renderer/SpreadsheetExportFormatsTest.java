/*
 * Checks that the spreadsheet exports store report values as typed cells and can split groups into
 * sheets or row groups. XLS output is read back with Apache POI's HSSFWorkbook; ODS output is
 * unzipped and content.xml is checked either as a string or with a namespace-aware DOM parser.
 * Most tests change the engine that ExportTestRun.create returns (data, groups, extra elements,
 * locale, number format) before exporting, and pass export properties such as "firstgroupassheets"
 * or "grouplevel". A static temporary folder, set as the configuration folder once before all
 * tests, is shared by the whole class.
 */
package com.inet.report.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.ValueProperties;

/**
 * Spreadsheet export formats (XLS, ODS) put the values of a report run into typed cells (text, numbers, dates).
 */
public class SpreadsheetExportFormatsTest
{
    /**
     * JUnit creates one directory for the whole class, so all exports share the same configuration
     * folder.
     */
    @TempDir
    static Path folder;

    /**
     * Must run before the first export so every test uses the temporary configuration folder.
     */
    @BeforeAll
    static void config() throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
    }

    @Test
    public void xlsCells() throws Exception
    {
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( "xls", null ) ) ) )
        {
            Sheet sheet = book.getSheetAt( 0 );
            // Maps each cell's string form to the cell; if two cells give the same text, the later
            // one wins.
            Map<String, Cell> byText = new HashMap<>();
            for( Row row : sheet )
            {
                for( Cell cell : row )
                {
                    // For a text cell toString is its text, so the names can be looked up
                    // directly.
                    byText.put( cell.toString(), cell );
                }
            }
            Cell apple = byText.get( "Apple" );
            Cell banana = byText.get( "Banana \"B\" & <C>" );
            assertEquals( CellType.STRING, apple.getCellType() );
            // The Banana row must follow directly under the Apple row, with no row between them.
            assertEquals( apple.getRowIndex() + 1, banana.getRowIndex() );
            // The amount sits in column index 2 of the row and the day in column index 4.
            Cell amount = sheet.getRow( banana.getRowIndex() ).getCell( 2 );
            assertEquals( CellType.NUMERIC, amount.getCellType() );
            // The value is stored as the number 345.5, not as the text "345.50".
            assertEquals( 345.5, amount.getNumericCellValue() );
            assertEquals( 12.0, sheet.getRow( apple.getRowIndex() ).getCell( 2 ).getNumericCellValue() );
            Cell day = sheet.getRow( banana.getRowIndex() ).getCell( 4 );
            // A date format on the cell makes it read as a date instead of a plain number; the
            // stored serial number converts back to 2025-12-31.
            assertTrue( DateUtil.isCellDateFormatted( day ) );
            assertEquals( LocalDate.of( 2025, 12, 31 ), day.getLocalDateTimeCellValue().toLocalDate() );
        }
    }

    @Test
    public void xlsSheetPerGroup() throws Exception
    {
        Engine engine = ExportTestRun.create( "xls" );
        // Grouping on the first database field gives one group for each distinct name.
        engine.addGroup( engine.getFields().getDatabaseField( 0 ) );
        Properties props = new Properties();
        // With "firstgroupassheets" each group of the first level gets its own sheet; the two
        // different names give two sheets.
        props.setProperty( "firstgroupassheets", "true" );
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, props ) ) ) )
        {
            assertEquals( 2, book.getNumberOfSheets() );
            for( int i = 0; i < 2; i++ )
            {
                StringBuilder text = new StringBuilder();
                // Each cell's text is followed by '|', so a check for "Apple|" matches the end of
                // a cell and not a longer prefix.
                book.getSheetAt( i ).forEach( row -> row.forEach( cell -> text.append( cell ).append( '|' ) ) );
                // Sheet i must hold the name of row i and not the name of the other row (1 - i);
                // this expects the sheets in the order of ROWS.
                assertTrue( text.toString().contains( ExportTestRun.ROWS[i][0] + "|" ), text.toString() );
                assertTrue( !text.toString().contains( ExportTestRun.ROWS[1 - i][0] + "|" ), text.toString() );
            }
        }
    }

    @Test
    public void xlsCrossTabLineBreaks() throws Exception
    {
        Engine engine = ExportTestRun.create( "xls" );
        // A single data row whose name holds a CR LF pair replaces the default rows.
        engine.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, new Object[][] { { "Apple\r\nPie", 12.0, Date.valueOf( "2024-02-29" ) } } );
        Field name = engine.getFields().getDatabaseField( 0 );
        // The crosstab in the report header has a row for each name and shows the maximum of the
        // name field, so its cell text is "Apple\r\nPie".
        engine.getArea( "RH" ).getSection( 0 ).addCrossTab( 0, 0, engine.getFields().addSummaryField( name, SummaryField.MAXIMUM, "maxName" ) ).getRows().add( name );
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) )
        {
            StringBuilder text = new StringBuilder();
            book.getSheetAt( 0 ).forEach( row -> row.forEach( cell -> text.append( cell ).append( '|' ) ) );
            // the CR LF pair of a crosstab cell becomes one line break, the text stays whole
            assertTrue( text.toString().contains( "|Apple\nPie|" ), text.toString() );
        }
    }

    @Test
    public void xlsFloatAmountKeepsItsCents() throws Exception
    {
        Engine engine = ExportTestRun.create( "xls" );
        // The amount is a float; 9999.99f is exactly 9999.990234375 in binary.
        engine.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, new Object[][] { { "Apple", 9999.99f, Date.valueOf( "2024-02-29" ) } } );
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) )
        {
            Sheet sheet = book.getSheetAt( 0 );
            Cell amount = null;
            for( Row row : sheet )
            {
                for( Cell cell : row )
                {
                    // Keeps the last numeric cell that is not a date; if there is none, amount
                    // stays null and the assertion below fails with an exception.
                    if( cell.getCellType() == CellType.NUMERIC && !DateUtil.isCellDateFormatted( cell ) )
                    {
                        amount = cell;
                    }
                }
            }
            // The 0.001 tolerance accepts the float's error of about 0.0002 but not the loss of
            // the cents.
            assertEquals( 9999.99, amount.getNumericCellValue(), 0.001 );
        }
    }

    @Test
    public void xlsTextsWithTheSameHash() throws Exception
    {
        Engine engine = ExportTestRun.create( "xls" );
        // "Aa" and "BB" have the same String.hashCode
        engine.getArea( "RH" ).getSection( 0 ).addText( 0, 0, 3000, 300 ).addParagraph().addTextPart( "Aa" );
        engine.getArea( "RH" ).getSection( 0 ).addText( 3200, 0, 3000, 300 ).addParagraph().addTextPart( "BB" );
        try( HSSFWorkbook book = new HSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) )
        {
            StringBuilder text = new StringBuilder();
            book.getSheetAt( 0 ).forEach( row -> row.forEach( cell -> text.append( cell ).append( '|' ) ) );
            // Each text must appear as its own cell.
            assertTrue( text.toString().contains( "Aa|" ) && text.toString().contains( "BB|" ), text.toString() );
        }
    }

    @Test
    public void odsContent() throws Exception
    {
        Map<String, String> entries = new HashMap<>();
        // Each ZIP entry is read in full as UTF-8 text into the map, keyed by entry name.
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( "ods", null ) ) ) )
        {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                entries.put( entry.getName(), new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
            }
        }
        // The "mimetype" entry holds the media type of an ODF spreadsheet.
        assertEquals( "application/vnd.oasis.opendocument.spreadsheet", entries.get( "mimetype" ) );
        String content = entries.get( "content.xml" );
        // Text content must be XML-escaped for & < and >, while the double quotes stay literal.
        assertTrue( content.contains( ">Apple<" ) && content.contains( ">Banana \"B\" &amp; &lt;C&gt;<" ), content );
        // A number cell carries the raw value 345.5 in office:value and the formatted "345.50" as
        // its displayed paragraph.
        assertTrue( content.contains( "office:value-type=\"float\" office:value=\"345.5\"><text:p>345.50<" ), content );
        // A date cell carries the ISO date in office:date-value and the formatted date as its
        // displayed text.
        assertTrue( content.contains( "office:value-type=\"date\" office:date-value=\"2025-12-31\"><text:p>12/31/25<" ), content );
        assertTrue( entries.containsKey( "META-INF/manifest.xml" ) && entries.containsKey( "styles.xml" ) );
    }

    @Test
    public void odsCurrencyOfALocaleWithoutCountry() throws Exception
    {
        Engine engine = ExportTestRun.create( "ods" );
        // Locale.ENGLISH names a language but no country.
        engine.setLocale( Locale.ENGLISH );
        ((FieldElement)engine.getArea( "D" ).getSection( 0 ).getElements()[1]).setNumberFormatType( ValueProperties.NUMBER_FORMAT_CURRENCY );
        String content = null;
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) )
        {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                if( entry.getName().equals( "content.xml" ) )
                {
                    content = new String( zip.readAllBytes(), StandardCharsets.UTF_8 );
                }
            }
        }
        // Even with a currency format and no country in the locale, the export must still write
        // the amount's value.
        assertTrue( content != null && content.contains( "office:value=\"345.5\"" ), content );
    }

    @Test
    public void odsCurrencyAmountKeepsItsCents() throws Exception
    {
        Engine engine = ExportTestRun.create( "ods" );
        engine.setLocale( Locale.ENGLISH );
        ((FieldElement)engine.getArea( "D" ).getSection( 0 ).getElements()[1]).setNumberFormatType( ValueProperties.NUMBER_FORMAT_CURRENCY );
        // An amount with cents replaces the default data, so office:value has to keep "99999.99"
        // exactly.
        engine.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, new Object[][] { { "Apple", 99999.99, Date.valueOf( "2024-02-29" ) } } );
        String content = null;
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) )
        {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                if( entry.getName().equals( "content.xml" ) )
                {
                    content = new String( zip.readAllBytes(), StandardCharsets.UTF_8 );
                }
            }
        }
        // The cell must be typed as currency and keep the full value with its cents.
        assertTrue( content != null && content.contains( "office:value-type=\"currency\" office:value=\"99999.99\"" ), content );
    }

    @Test
    public void odsTablePerGroup() throws Exception
    {
        Engine engine = ExportTestRun.create( "ods" );
        engine.addGroup( engine.getFields().getDatabaseField( 0 ) );
        Properties props = new Properties();
        props.setProperty( "firstgroupassheets", "true" );
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( engine, props ) ) ) )
        {
            // Skips entries until content.xml; the stream is then positioned at that entry's data,
            // so the parser reads only content.xml. An export without content.xml would end this
            // loop with a NullPointerException.
            while( !zip.getNextEntry().getName().equals( "content.xml" ) )
            {
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getElementsByTagNameNS only finds elements when the parser is namespace aware.
            factory.setNamespaceAware( true );
            NodeList tables = factory.newDocumentBuilder().parse( zip ).getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table" );
            // the report's own table, then one a group, named by its label
            assertEquals( 3, tables.getLength() );
            for( int i = 0; i < 2; i++ )
            {
                // Index i + 1 skips the report's own table; group table i must hold row i's name
                // and not the other row's name.
                String text = tables.item( i + 1 ).getTextContent();
                assertTrue( text.contains( (String)ExportTestRun.ROWS[i][0] ), text );
                assertTrue( !text.contains( (String)ExportTestRun.ROWS[1 - i][0] ), text );
            }
        }
    }

    @Test
    public void odsGroupTableBeginsWithItsGroupHeader() throws Exception
    {
        Engine engine = ExportTestRun.create( "ods" );
        Date day = Date.valueOf( "2024-02-29" );
        // Four rows with names A, A, B, C make three groups, and the first group has two rows.
        engine.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, new Object[][] { { "A", 1.0, day }, { "A", 2.0, day }, { "B", 3.0, day }, { "C", 4.0, day } } );
        Group group = engine.addGroup( engine.getFields().getDatabaseField( 0 ) );
        // Putting the group name field in the group header makes the first row of each group table
        // show the group's name.
        group.getHeader().getSection( 0 ).addFieldElement( group.getGroupNameField(), 0, 0, 3000, 300 );
        Properties props = new Properties();
        props.setProperty( "firstgroupassheets", "true" );
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( engine, props ) ) ) )
        {
            while( !zip.getNextEntry().getName().equals( "content.xml" ) )
            {
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            String ns = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
            NodeList tables = factory.newDocumentBuilder().parse( zip ).getElementsByTagNameNS( ns, "table" );
            // the licence notice band goes on in the table of A; the tables of B and C begin with their group header,
            // not with the rows of the band before them
            for( int i = 2; i < 4; i++ )
            {
                // Table 0 is the report's own and table 1 is A's, so tables 2 and 3 belong to B
                // and C; substring(i - 2, i - 1) gives "B" for i = 2 and "C" for i = 3, which must
                // be the text of the table's first row.
                assertEquals( "BC".substring( i - 2, i - 1 ), ((Element)tables.item( i )).getElementsByTagNameNS( ns, "table-row" ).item( 0 ).getTextContent() );
            }
        }
    }

    @Test
    public void odsRowGroupPerGroup() throws Exception
    {
        Engine engine = ExportTestRun.create( "ods" );
        Date day = Date.valueOf( "2024-02-29" );
        // Three rows with different names, so three groups of one row each.
        engine.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, new Object[][] { { "A", 1.0, day }, { "B", 2.0, day }, { "C", 3.0, day } } );
        engine.addGroup( engine.getFields().getDatabaseField( 0 ) );
        Properties props = new Properties();
        // "grouplevel" 1 wraps the rows of each first-level group in a table-row-group.
        props.setProperty( "grouplevel", "1" );
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( engine, props ) ) ) )
        {
            while( !zip.getNextEntry().getName().equals( "content.xml" ) )
            {
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            NodeList groups = factory.newDocumentBuilder().parse( zip ).getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table-row-group" );
            // a row that ends the group of A and starts the group of B closes the one before it opens the next
            assertEquals( 3, groups.getLength() );
            for( int i = 0; i < 3; i++ )
            {
                // Group i must start with its name followed by the first digit of its amount:
                // "A1", "B2", then "C3".
                assertTrue( groups.item( i ).getTextContent().startsWith( "ABC".substring( i, i + 1 ) + ( i + 1 ) ), groups.item( i ).getTextContent() );
            }
        }
    }
}
