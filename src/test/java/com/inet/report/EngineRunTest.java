/*
 * Checks the report engine end to end against a named in-memory HSQLDB database that is filled
 * once for the whole class. Some tests load a report from the test resources, and others build one
 * in code or save it and read it back. The render helper runs the checking and rendering steps,
 * waits for the engine to finish, and joins all CSV pages into one string. The other tests either
 * check formula types with checkFormula or check the engine's errors by their error code numbers.
 */
package com.inet.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.i18n.ErrorCode;

/**
 * Reads reports, fetches their rows from an in-memory HSQLDB and evaluates their formulas. Engine.execute stops at the
 * licence check (no key exists), so the tests run the steps that follow it: checkReport and the renderer.
 */
public class EngineRunTest {

    /**
     * Expected CSV: one line per order, holding the label formula, the day and the region's sum.
     * "North" with amount 10.5 gives UpperCase "NORTH", then "/", then ToText(10.5 * 2, 1) =
     * "21.0". The North sum is 10.5 + 4.5 = 15.00. The South row has no day, so that column is
     * empty.
     */
    private static final String ROWS = "\"NORTH/21.0\",\"1/2/24\",\"15.00\"\n\"NORTH/9.0\",\"3/4/24\",\"15.00\"\n"
        + "\"SOUTH/40.0\",,\"20.00\"\n";

    /**
     * Stays open for the whole class; the engine tests reach the same named database through their
     * own JDBC URL.
     */
    private static Connection con;

    @BeforeAll
    static void database() throws Exception {
        // The "mem:orders" name must match the URL set in builtSavedAndReadBack, or that report
        // would see no ORDERS table.
        con = DriverManager.getConnection( "jdbc:hsqldb:mem:orders", "SA", "" );
        try( Statement st = con.createStatement() ) {
            st.execute( "CREATE TABLE ORDERS (ID INTEGER, REGION VARCHAR(10), AMOUNT DECIMAL(10,2), DAY DATE)" );
            // Three rows: two for North, so the group sum adds two amounts, and one for South with
            // a NULL date.
            st.execute( "INSERT INTO ORDERS VALUES (1,'North',10.5,'2024-01-02'),(2,'South',20,NULL),(3,'North',4.5,'2024-03-04')" );
        }
    }

    /** Runs what Engine.execute runs after its licence check and returns the CSV export. */
    private static String render( Engine engine ) throws Exception {
        // checkReport runs before the renderer, in the same order that execute uses after its
        // licence check.
        engine.checkReport();
        engine.renderer.render();
        // Rendering may finish asynchronously, so this polls isFinish every 20 ms and gives up
        // after 1000 tries (about 20 seconds); the page count is then read whether or not it
        // finished.
        for( int i = 0; !engine.isFinish() && i < 1000; i++ ) {
            Thread.sleep( 20 );
        }
        // Pages are numbered from 1, and each page's bytes are decoded as UTF-8 and appended in
        // order.
        StringBuilder sb = new StringBuilder();
        for( int p = 1; p <= engine.getPageCount(); p++ ) {
            sb.append( new String( engine.getPageData( p ), StandardCharsets.UTF_8 ) );
        }
        // Carriage returns are removed so the expected values can use plain "\n" line ends
        // whatever separator the export writes.
        return sb.toString().replace( "\r", "" );
    }

    /** The hand-written report of the test resources, packed as a report archive. */
    private static Engine loadOrdersReport() throws Exception {
        // The URL is both read for the XML content and passed to loadEngine as the report's
        // location.
        URL url = EngineRunTest.class.getResource( "orders.xml" );
        // Builds a report archive in memory: a "mimetype" entry first, then the XML as
        // "content.xml". badReportFilesAreRefused shows that another mimetype value is refused
        // with InvalidMimeType.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try( ZipOutputStream out = new ZipOutputStream( zip ); InputStream in = url.openStream() ) {
            out.putNextEntry( new ZipEntry( "mimetype" ) );
            out.write( "application/crystalclear.report".getBytes( StandardCharsets.US_ASCII ) );
            out.putNextEntry( new ZipEntry( "content.xml" ) );
            in.transferTo( out );
        }
        // Loads with CSV as the export format, so getPageData returns CSV text.
        return RDC.loadEngine( url, new ByteArrayInputStream( zip.toByteArray() ), Engine.EXPORT_CSV, null );
    }

    @Test
    void readFetchAndFormula() throws Exception {
        Engine engine = loadOrdersReport();
        // The resource report defines exactly one group.
        assertEquals( 1, engine.getGroupCount() );
        // checkFormula only type-checks: a number column times 2 gives NUMBER without rendering
        // anything.
        assertEquals( Field.NUMBER, FormulaField.checkFormula( "{ORDERS.AMOUNT} * 2", false, engine ) );
        // Taken before rendering so the same datasource object can be inspected afterwards.
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        // grouped by region, formula per row, sum per group, the NULL date stays empty
        assertEquals( ROWS, render( engine ) );
        assertInstanceOf( DatabaseHSQL.class, ds.getDatabase(), "dialect detected from the JDBC product name" );
    }

    @Test
    void builtSavedAndReadBack() throws Exception {
        // An empty engine already has a datasource at index 0, which is configured here instead of
        // added.
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        // Points the datasource at the database filled in database(), logging in as SA with no
        // password set.
        DataSourceConfiguration config = new DataSourceConfiguration( "orders", "org.hsqldb.jdbc.JDBCDriver" );
        config.setUrl( "jdbc:hsqldb:mem:orders" );
        config.setUser( "SA" );
        ds.setDataSourceConfiguration( config );
        // refresh is called before any getDatabaseField lookup on this table source.
        TableSource ts = ds.createTableSource( "ORDERS" );
        ts.refresh();
        // Builds the label expected in ROWS, for example "NORTH/21.0" from North and 10.5.
        FormulaField label = engine.getFields().addFormulaField( "label",
            "UpperCase({ORDERS.REGION}) & \"/\" & ToText({ORDERS.AMOUNT} * 2, 1)", FormulaField.FORMULA_USER );
        // Groups by REGION, which makes North rows come before the South row.
        Group group = engine.addGroup( ts.getDatabaseField( "REGION" ) );
        SummaryField total = engine.getFields().addSummaryField( ts.getDatabaseField( "AMOUNT" ), SummaryField.SUM, "total" );
        // Binding the sum to the group resets it per region: 15.00 for North, 20.00 for South.
        total.setGroup( group );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        // The label starts at x 0 and is 2000 wide, and the day field starts right after it at x
        // 2000.
        detail.addFieldElement( label, 0, 0, 2000, 200 );
        detail.addFieldElement( ts.getDatabaseField( "DAY" ), 2000, 0, 1000, 200 );
        group.getFooter().getSection( 0 ).addFieldElement( total, 0, 0, 1000, 200 );

        // A save and load round trip; the reloaded engine must give the same CSV as the
        // hand-written resource report.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        RDC.saveEngine( saved, engine );
        // A null URL works here because the report comes entirely from the stream.
        Engine read = RDC.loadEngine( null, new ByteArrayInputStream( saved.toByteArray() ), Engine.EXPORT_CSV, null );
        assertEquals( label.getFormula(), read.getFields().getFormulaField( "label" ).getFormula() );
        assertEquals( ROWS, render( read ) );
    }

    @Test
    void timeFormatFormulaOfTimeFieldIsSaved() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // The time value is the formula itself, and the format type is set by a separate
        // FORMULA_PROPERTY formula.
        FormulaField time = engine.getFields().addFormulaField( "time", "Time(10, 20, 30)", FormulaField.FORMULA_USER );
        FieldElement element = engine.getArea( "RH" ).getSection( 0 ).addFieldElement( time, 0, 0, 1000, 200 );
        element.setTimeFormatTypeFormula( engine.getFields().addFormulaField( "timeType", "1", FormulaField.FORMULA_PROPERTY ) );

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        RDC.saveEngine( saved, engine );
        Engine read = RDC.loadEngine( null, new ByteArrayInputStream( saved.toByteArray() ), Engine.EXPORT_CSV, null );
        // The cast and index 0 rely on this element being the only one in the report header's
        // first section.
        FieldElement readElement = (FieldElement)read.getArea( "RH" ).getSection( 0 ).getElements()[0];
        // Fails if the time format formula is lost on save or on load.
        assertNotNull( readElement.getTimeFormatTypeFormula() );
        assertEquals( "1", readElement.getTimeFormatTypeFormula().getFormula() );
    }

    @Test
    void formulaTypeError() throws Exception {
        Engine engine = loadOrdersReport();
        // A string column in arithmetic is a type error, both for multiplication and for
        // subtraction.
        assertThrows( ReportException.class, () -> FormulaField.checkFormula( "{ORDERS.REGION} * 2", false, engine ) );
        assertThrows( ReportException.class, () -> FormulaField.checkFormula( "{ORDERS.REGION} - 1", false, engine ) );
        // Incomplete expressions, an operator without a right operand and a range without an end,
        // are refused as well.
        assertThrows( ReportException.class, () -> FormulaField.checkFormula( "1 +", false, engine ) );
        assertThrows( ReportException.class, () -> FormulaField.checkFormula( "1 to", false, engine ) );
        // Division by the constant zero is already reported at check time, with the DivZero code
        // rather than a generic error.
        assertEquals( ErrorCode.DivZero.getErrorCodeNumber(), assertThrows( ReportException.class,
            () -> FormulaField.checkFormula( "1 / 0", false, engine ) ).getErrorCode() );
    }

    @Test
    void arrayAssignmentChecksElementType() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // A NumberVar array may not take a string array, and the error code names the required
        // array type.
        assertEquals( ErrorCode.ArrayRangeTypeRequired.getErrorCodeNumber(), assertThrows( ReportException.class,
            () -> FormulaField.checkFormula( "NumberVar Array a := [\"x\", \"y\"]; 1", false, engine ) ).getErrorCode() );
        // Number literals are accepted for a CurrencyVar array; the result type comes from the
        // final expression 1, so it is NUMBER.
        assertEquals( Field.NUMBER, FormulaField.checkFormula( "CurrencyVar Array c := [1, 2]; 1", false, engine ) );
    }

    @Test
    void setDataWithoutColumnNamesOnReportWithoutSqlFields() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // A report without database fields accepts null column names and null rows.
        assertDoesNotThrow( () -> engine.setData( (String[])null, (Object[][])null ) );
    }

    @Test
    void basicDimListDeclaresEachNameWithItsOwnSettings() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // The true flag selects Basic syntax. b must be declared as a plain number, not as an
        // array like a(2), or the assignment b = 5 and the NUMBER result would fail.
        assertEquals( Field.NUMBER, FormulaField.checkFormula( "Dim a(2) As Number, b As Number\nb = 5\nformula = b", true, engine ) );
    }

    @Test
    void constantSelectMatchesStringsIgnoringCase() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // "abc" matches the case "ABC", so the result is 1 and not the default 2.
        FormulaField pick = engine.getFields().addFormulaField( "pick", "select \"abc\" case \"ABC\": 1 default: 2", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( pick, 0, 0, 1000, 200 );
        // Numbers in the CSV export show two decimals, so 1 becomes "1.00".
        assertEquals( "\"1.00\"\n", render( engine ) );
    }

    @Test
    void lineCommentsEndAtTheNewlineAndNotInsideStrings() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // Each "//" comment runs only to its line end. The apostrophe inside "it's" must not start
        // a comment or a string.
        FormulaField text = engine.getFields().addFormulaField( "text", "\"it's\" // one\n& \"b\" // two\n& \"c\"", FormulaField.FORMULA_USER );
        // removeLayout drops only the comment text and keeps the space before it and the newline.
        assertEquals( "\"it's\" \n& \"b\" \n& \"c\"", FormulaField.removeLayout( text ) );
    }

    @Test
    void dateInDateArray() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // A date compared against an array of dates in the same formula gives a BOOLEAN.
        assertEquals( Field.BOOLEAN, FormulaField.checkFormula( "Date(2024,1,2) in [Date(2024,1,2), Date(2024,1,3)]", false, engine ) );
    }

    @Test
    void datePlusNullIsDate() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // Adding null to a date keeps the DATE type.
        assertEquals( Field.DATE, FormulaField.checkFormula( "Date(2024,1,2) + null", false, engine ) );
    }

    @Test
    void remainderOfTheDivision() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // Remainder(3, 4) = 3, times 10 gives 30, and Remainder(-7.5, 2) = -1.5, which keeps the
        // sign of the dividend; 30 - 1.5 = 28.5.
        FormulaField rest = engine.getFields().addFormulaField( "rest", "Remainder(3, 4) * 10 + Remainder(-7.5, 2)", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( rest, 0, 0, 1000, 200 );
        assertEquals( "\"28.50\"\n", render( engine ) );
    }

    @Test
    void zeroTimesANegativeNumberIsZero() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // 0 * -2 must compare equal to 0, so the if takes the then branch and gives 1.
        FormulaField out = engine.getFields().addFormulaField( "out", "if 0 * -2 = 0 then 1 else 2", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( out, 0, 0, 1000, 200 );
        assertEquals( "\"1.00\"\n", render( engine ) );
    }

    @Test
    void notEqualToRangeIsNegatedMembership() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // 5 lies outside 1 to 3, so "<>" with a range is true and the result is 1.
        FormulaField out = engine.getFields().addFormulaField( "out", "if 5 <> 1 to 3 then 1 else 2", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( out, 0, 0, 1000, 200 );
        assertEquals( "\"1.00\"\n", render( engine ) );
    }

    @Test
    void quarterDifferenceIntoThePreviousYear() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // January 2021 is in the first quarter and December 2020 is in the last quarter of the
        // year before, so the difference is -1 and not 3.
        FormulaField diff = engine.getFields().addFormulaField( "diff", "DateDiff(\"q\", Date(2021, 1, 15), Date(2020, 12, 15))", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( diff, 0, 0, 1000, 200 );
        assertEquals( "\"-1.00\"\n", render( engine ) );
    }

    @Test
    void monthDifferenceIntoThePreviousYear() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // From February 2021 back to November 2020 is 3 months, so the result is -3.
        FormulaField diff = engine.getFields().addFormulaField( "diff", "DateDiff(\"m\", Date(2021, 2, 15), Date(2020, 11, 15))", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( diff, 0, 0, 1000, 200 );
        assertEquals( "\"-3.00\"\n", render( engine ) );
    }

    @Test
    void toTextWithDotGroupingAndPatternWithoutPoint() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // Arguments: value, pattern, 0 decimals, "." as thousands separator and "," as decimal
        // separator. The pattern has no decimal point, so the output is "1.234.567".
        FormulaField text = engine.getFields().addFormulaField( "text", "ToText(1234567, \"#,##0\", 0, \".\", \",\")", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( text, 0, 0, 1000, 200 );
        assertEquals( "\"1.234.567\"\n", render( engine ) );
    }

    @Test
    void toTextWithDotGroupingAndNoDecimalSeparator() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // Same as above without the decimal separator argument; the grouping character "." must
        // still be used.
        FormulaField text = engine.getFields().addFormulaField( "text", "ToText(1234567, \"#,##0\", 0, \".\")", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( text, 0, 0, 1000, 200 );
        assertEquals( "\"1.234.567\"\n", render( engine ) );
    }

    @Test
    void concatenationOfTwoBooleansJoinsTheirTexts() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // Each boolean is converted to its text, "true" and "false", before joining.
        FormulaField text = engine.getFields().addFormulaField( "text", "true & false", FormulaField.FORMULA_USER );
        engine.getArea( "RH" ).getSection( 0 ).addFieldElement( text, 0, 0, 1000, 200 );
        assertEquals( "\"truefalse\"\n", render( engine ) );
    }

    @Test
    void zeroWithReversedSignHasNoSign() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        FormulaField zero = engine.getFields().addFormulaField( "zero", "0", FormulaField.FORMULA_USER );
        FieldElement element = engine.getArea( "RH" ).getSection( 0 ).addFieldElement( zero, 0, 0, 1000, 200 );
        // Reversing the sign applies with a custom number format; for 0 the expected text has no
        // minus sign.
        element.setNumberFormatType( ValueProperties.USE_CUSTOM_FORMAT );
        element.setReverseSignForDisplay( true );
        assertEquals( "\"0.00\"\n", render( engine ) );
    }

    @Test
    void textWithANullFirstFieldPartIsNotBlank() throws Exception {
        // TXT export, so the contains check below looks at plain text.
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_TXT );
        // createDatasource(null) gives a datasource with no connection; its rows come from setData
        // below.
        TableSource table = engine.getDatabaseTables().createDatasource( null ).createTableSource( "T" );
        table.addColumn( "A", Field.STRING );
        table.addColumn( "B", Field.STRING );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        // Without this flag the test could not tell a blank section from a filled one.
        detail.setSuppressIfBlank( true );
        Paragraph paragraph = detail.addText( 0, 0, 3000, 300 ).addParagraph();
        paragraph.addFieldPart( table.getDatabaseFields()[0] );
        paragraph.addFieldPart( table.getDatabaseFields()[1] );
        // Column names use the table.column form so they match the fields T.A and T.B; the single
        // row has A null and B "Bravo".
        engine.setData( new String[] { "T.A", "T.B" }, new Object[][] { { null, "Bravo" } } );
        // the second field part has a value, so the section is not blank
        assertTrue( render( engine ).contains( "Bravo" ) );
    }

    @Test
    void badReportFilesAreRefused() throws Exception {
        // Bytes that are neither a report archive nor XML are refused with InvalidRpt and a
        // readable message.
        ReportException noReport = assertThrows( ReportException.class, () -> RDC.loadEngine( null,
            new ByteArrayInputStream( "no report".getBytes( StandardCharsets.US_ASCII ) ), Engine.EXPORT_CSV, null ) );
        assertEquals( ErrorCode.InvalidRpt.getErrorCodeNumber(), noReport.getErrorCode() );
        assertTrue( noReport.getMessage().contains( "is not a valid report file" ), noReport.getMessage() );

        // A real zip archive whose mimetype is "text/plain" is refused by that type, not as a
        // broken file.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try( ZipOutputStream out = new ZipOutputStream( zip ) ) {
            out.putNextEntry( new ZipEntry( "mimetype" ) );
            out.write( "text/plain".getBytes( StandardCharsets.US_ASCII ) );
        }
        ReportException wrongType = assertThrows( ReportException.class,
            () -> RDC.loadEngine( null, new ByteArrayInputStream( zip.toByteArray() ), Engine.EXPORT_CSV, null ) );
        assertEquals( ErrorCode.InvalidMimeType.getErrorCodeNumber(), wrongType.getErrorCode() );

        // a report file cut off right after a '<'
        byte[] cut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- cut off while it was copied -->\n<"
            .getBytes( StandardCharsets.US_ASCII );
        // Truncated XML must also give InvalidRpt rather than a parser exception of another type.
        ReportException cutOff = assertThrows( ReportException.class,
            () -> RDC.loadEngine( null, new ByteArrayInputStream( cut ), Engine.EXPORT_CSV, null ) );
        assertEquals( ErrorCode.InvalidRpt.getErrorCodeNumber(), cutOff.getErrorCode() );
    }

    @Test
    void executeRefusesWithoutLicence() throws Exception {
        // The full execute path stops with LicenseInvalid, which is why render runs only the steps
        // that follow the licence check.
        ReportException ex = assertThrows( ReportException.class, () -> loadOrdersReport().execute() );
        assertEquals( ErrorCode.LicenseInvalid.getErrorCodeNumber(), ex.getErrorCode() );
    }

    @Test
    void lineMovedBelowTheBottomOfASectionGrowsIt() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Section header = engine.getArea( "RH" ).getSection( 0 );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        // The line sits at y 800, inside the 1000-high header but below the 300-high detail
        // section.
        header.setHeight( 1000 );
        detail.setHeight( 300 );
        Line line = header.addHorizontalLine( 0, 800, 2000 );
        // After the move the detail section has grown from 300 to 800, the line's y.
        header.moveElement( line, (SimpleElementContainer)detail );
        assertEquals( 800, detail.getHeight() );
    }

    @Test
    void boxWithNegativeXIsRefused() throws Exception {
        Section header = RDC.createEmptyEngine( Engine.EXPORT_CSV ).getArea( "RH" ).getSection( 0 );
        // A box may not start left of the section's edge.
        assertThrows( IllegalArgumentException.class, () -> header.addBox( -100, 0, 1000, 300 ) );
    }

    @Test
    void cStringKeepsBytesFrom0x80Upward() {
        // Bytes are read up to the terminating 0, and byte 0xE9 must become U+00E9 instead of
        // being dropped or replaced.
        assertEquals( "caf\u00e9", new ValueReader().readCString( new byte[] { 'c', 'a', 'f', (byte)0xE9, 0 }, 0 ) );
    }
}
