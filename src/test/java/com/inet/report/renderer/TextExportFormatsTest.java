/*
 * Checks the text and markup exports (HTML, zipped HTML, RTF, TXT, CSV, the data format and XML)
 * by exporting a report through ExportTestRun and checking the output with string comparisons,
 * regular expressions, Jsoup or a DOM parser. The private export helper decodes output as UTF-8
 * for tests that only need the text. Some tests change the engine from ExportTestRun.create first
 * or pass export properties such as "editable", "encoding", "delimiter" or "quotechar". A static
 * temporary folder is set as the configuration folder once before all tests.
 */
package com.inet.report.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.Section;
import com.inet.report.Text;

/**
 * Export formats of text and markup (HTML, RTF, TXT, CSV, XML, DATA) hold the values of a report run in their own
 * syntax.
 */
public class TextExportFormatsTest
{
    /**
     * JUnit creates this directory once for the class, so every test uses the same configuration
     * folder.
     */
    @TempDir
    static Path folder;

    /**
     * Runs once, before any export, so the configuration folder is in place for every test.
     */
    @BeforeAll
    static void config() throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
    }

    /**
     * Decodes as UTF-8, which suits only the formats whose bytes are UTF-8 or plain ASCII.
     */
    private static String export( String format, Properties props ) throws Exception
    {
        return new String( ExportTestRun.export( format, props ), StandardCharsets.UTF_8 );
    }

    @Test
    public void htmlPageShowsTheRowsEscaped() throws Exception
    {
        // the HTML export writes its files one after the other: name length, name, data length, data (little endian)
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( ExportTestRun.export( "htm", null ) ) );
        // readInt reads big endian, so reverseBytes turns the little-endian length around; the
        // bytes 06 00 00 00 read as 0x06000000 and reverse to 6, the length of "1.html".
        byte[] name = new byte[Integer.reverseBytes( in.readInt() )];
        in.readFully( name );
        byte[] data = new byte[Integer.reverseBytes( in.readInt() )];
        in.readFully( data );
        assertEquals( "1.html", new String( name, StandardCharsets.UTF_8 ) );
        String html = new String( data, StandardCharsets.UTF_8 );
        // The ampersand and the angle brackets become numeric character references, while the
        // double quotes stay as they are.
        assertTrue( html.contains( "Banana \"B\" &#38; &#60;C&#62;" ), html );
        Document doc = Jsoup.parse( html );
        // Joins the paragraphs of all section divs with spaces, leaving out the notice paragraph
        // that starts with "No valid"; get() throws if no paragraph remains.
        assertEquals( "Apple 12.00 2/29/24 Banana \"B\" & <C> 345.50 12/31/25", doc.select( "div.section p" ).eachText().stream()
                        .filter( t -> !t.startsWith( "No valid" ) ).reduce( ( a, b ) -> a + " " + b ).get() );
    }

    @Test
    public void htmlRoundsHeightAfterMultiSectionBox() throws Exception
    {
        Engine engine = ExportTestRun.create( "htm" );
        Section header = engine.getArea( "PH" ).getSection( 0 );
        // The box starts in the page header and ends in the page footer, so it spans more than one
        // section.
        header.addBox( 0, 0, 3000, 0, 100, engine.getArea( "PF" ).getSection( 0 ) );
        Text text = header.addText( 0, 0, 1000, 310 );
        ExportTestRun.render( engine, null );
        // After rendering, the text height of 310 must come out as 315, the next multiple of 15.
        assertEquals( 315, text.getHeight() );
    }

    @Test
    public void htmlZipHoldsTheFiles() throws Exception
    {
        Map<String, String> files = new HashMap<>();
        // The "htm.zip" format packs the exported files into a single ZIP archive.
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( ExportTestRun.export( "htm.zip", null ) ) ) )
        {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                files.put( entry.getName(), new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
            }
        }
        // the page and the group tree of the viewer
        assertEquals( Set.of( "1.html", "0.json", "0.js" ), files.keySet() );
        // Jsoup decodes the entities, so the row text compares with the plain characters.
        String text = Jsoup.parse( files.get( "1.html" ) ).text();
        assertTrue( text.contains( "Apple 12.00 2/29/24 Banana \"B\" & <C> 345.50 12/31/25" ), text );
    }

    @Test
    public void rtf() throws Exception
    {
        String rtf = export( "rtf", null );
        // The document must open with the RTF header group.
        assertTrue( rtf.startsWith( "{\\rtf1\\ansi" ), rtf );
        // Each value ends its paragraph with the \par control word.
        assertTrue( rtf.contains( "Apple\\par" ) && rtf.contains( "345.50\\par" ) && rtf.contains( "12/31/25\\par" ), rtf );
        assertTrue( rtf.trim().endsWith( "}" ), rtf );
    }

    @Test
    public void editableRtfKeepsTabStopsWithTheirLine() throws Exception
    {
        // a first line with tab stops (report header), one empty line without, then the rows with tab stops
        Engine engine = ExportTestRun.create( "rtf" );
        // The report header gets one line of text; its line comes before the detail rows.
        engine.getArea( "RH" ).getSection( 0 ).addText( 500, 0, 3000, 300 ).addParagraph().addTextPart( "Items" );
        // The page header is suppressed so that it adds no lines of its own.
        engine.getArea( "PH" ).getSection( 0 ).setSuppress( true );
        Properties props = new Properties();
        props.setProperty( "editable", "true" );
        String rtf = new String( ExportTestRun.export( engine, props ), StandardCharsets.UTF_8 );
        int apple = rtf.indexOf( "Apple" );
        // The last tab stop definition (\tx) before "Apple" belongs to the line that holds Apple.
        int tabStops = rtf.lastIndexOf( "\\tx", apple );
        // The tab stops must come after the header text, with no \par between them and Apple, so
        // they stay with Apple's line.
        assertTrue( rtf.indexOf( "Items" ) < tabStops && !rtf.substring( tabStops, apple ).contains( "\\par" ), rtf );
    }

    @Test
    public void rtfTitleWithBracesIsEscaped() throws Exception
    {
        Engine engine = ExportTestRun.create( "rtf" );
        // Braces and the backslash are control characters in RTF.
        engine.getSummaryInfo().setReportTitle( "Sales {2025} \\ Q4" );
        String rtf = new String( ExportTestRun.export( engine, null ), StandardCharsets.UTF_8 );
        // In RTF the title must read {\title Sales \{2025\} \\ Q4}, each special character
        // preceded by a backslash.
        assertTrue( rtf.contains( "{\\title Sales \\{2025\\} \\\\ Q4}" ), rtf );
    }

    @Test
    public void txtHasARowALine() throws Exception
    {
        String txt = export( "txt", null );
        // (?s) lets .* run across lines; each row must sit on a line of its own, with the columns
        // padded by spaces and an optional CR before the LF.
        assertTrue( txt.matches( "(?s).*\\n\\s*Apple +12\\.00  2/29/24\\r?\\n.*" ), txt );
        assertTrue( txt.matches( "(?s).*\\n\\s*Banana \"B\" & <C> +345\\.50  12/31/25\\r?\\n.*" ), txt );
    }

    @Test
    public void txtNewlineInTheChosenEncoding() throws Exception
    {
        Properties props = new Properties();
        // UTF-16BE output with a bare LF as the line separator.
        props.setProperty( "encoding", "UTF-16BE" );
        props.setProperty( "newline", "\n" );
        String txt = new String( ExportTestRun.export( "txt", props ), StandardCharsets.UTF_16BE );
        // Here the row must end with \n alone, with no \r.
        assertTrue( txt.matches( "(?s).*\\n\\s*Apple +12\\.00  2/29/24\\n.*" ), txt );
    }

    @Test
    public void csvQuotesAndSeparators() throws Exception
    {
        // By default every value is quoted, inner double quotes are doubled and rows end with CR
        // LF; the format name "csv;" switches the delimiter to a semicolon.
        assertEquals( "\"Apple\",\"12.00\",\"2/29/24\"\r\n\"Banana \"\"B\"\" & <C>\",\"345.50\",\"12/31/25\"\r\n", export( "csv", null ) );
        assertEquals( "\"Apple\";\"12.00\";\"2/29/24\"\r\n\"Banana \"\"B\"\" & <C>\";\"345.50\";\"12/31/25\"\r\n", export( "csv;", null ) );
        Properties props = new Properties();
        props.setProperty( "delimiter", "|" );
        props.setProperty( "quotechar", "'" );
        props.setProperty( "line.separator", "\n" );
        // a double quote in a value is doubled whatever the quote character is
        assertEquals( "'Apple'|'12.00'|'2/29/24'\n'Banana \"\"B\"\" & <C>'|'345.50'|'12/31/25'\n", export( "csv", props ) );
    }

    @Test
    public void dataHasAHeaderRow() throws Exception
    {
        // The data format adds a header row of field names with the dot replaced by an underscore,
        // so "Items.Name" becomes "Items_Name"; trim drops the final line break.
        assertEquals( "\"Items_Name\",\"Items_Amount\",\"Items_Day\"\r\n\"Apple\",\"12.00\",\"2/29/24\"\r\n\"Banana \"\"B\"\" & <C>\",\"345.50\",\"12/31/25\"",
                        export( "data", null ).trim() );
    }

    @Test
    public void dataDoublesTheSetQuoteChar() throws Exception
    {
        Properties props = new Properties();
        // With & as the quote character, the & in the value is doubled to && and the double quotes
        // are still doubled.
        props.setProperty( "quotechar", "&" );
        String data = export( "data", props );
        assertTrue( data.contains( "&Banana \"\"B\"\" && <C>&" ), data );
    }

    @Test
    public void xmlParses() throws Exception
    {
        byte[] xml = ExportTestRun.export( "xml", null );
        // getElementsByTagName returns the "text" elements in document order.
        NodeList texts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml ) )
                        .getElementsByTagName( "text" );
        StringBuilder values = new StringBuilder();
        for( int i = 0; i < texts.getLength(); i++ )
        {
            values.append( texts.item( i ).getTextContent().trim() ).append( '|' );
        }
        // The values must come first in row order, each trimmed and followed by '|'.
        assertTrue( values.toString().startsWith( "Apple|12.00|2/29/24|Banana \"B\" & <C>|345.50|12/31/25|" ), values.toString() );
    }
}
