/*
 * Writes a configuration with a font path once for the class, then exports small reports and
 * inspects the output with PDFBox and ImageIO. One report shows an HTML formula field. Its PDF
 * text runs are collected with their font names, its content stream is checked for link text set
 * in blue, and its PNG is checked for blue pixels. Another report checks that text after an HTML
 * comment closed with three dashes still appears. The last test is skipped when the DejaVu fonts
 * are absent; otherwise it checks that a report using DejaVu Sans embeds a subset of that TrueType
 * font.
 */
package com.inet.report.layout.richhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.TextInterpretationProperties;

/**
 * Rich text and fonts in a report run: a field with HTML text is laid out with its styles, and a TrueType font of the
 * configured font path is embedded as a subset.
 */
public class RichTextAndFontsTest
{
    /**
     * The folder serves both as the configured FontPath and as the source of the font file whose
     * size the subset is compared against.
     */
    private static final File FONTS = new File( "/usr/share/fonts/truetype/dejavu" );

    @TempDir
    static Path folder;

    /**
     * This runs once before any test, so the system properties are set before any engine is
     * created.
     */
    @BeforeAll
    static void config() throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        config.setProperty( "FontPath", FONTS.getPath() );
        Path file = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( file ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", file.toUri().toString() );
    }

    /** A report with one field showing HTML with bold text, a list, a table and a link. */
    private static byte[] htmlReport( String format ) throws Exception
    {
        Engine engine = RDC.createEmptyEngine( format );
        // The formula is a quoted string literal; the href uses single quotes so that it needs no
        // escaping inside the double quotes.
        FormulaField html = engine.getFields().addFormulaField( "html", "\"<b>Bold</b> plain<ul><li>one</li><li>two</li></ul>"
            + "<table border=1><tr><td>c1</td><td>c2</td></tr></table><a href='http://example.com/'>link</a>\"", FormulaField.FORMULA_USER );
        Section header = engine.getArea( "PH" ).getSection( 0 );
        // The section is 3200 twips tall, so the 3000 twip field at the top fits in it.
        header.setHeight( 3200 );
        header.addFieldElement( html, 0, 0, 8000, 3000 ).setTextInterpretation( TextInterpretationProperties.ADVANCED_HTML_TEXT );
        engine.setData( new String[] { "x" }, new Object[0][] );
        return ExportTestRun.export( engine, null );
    }

    @Test
    public void htmlFieldIsLaidOutWithItsStyles() throws Exception
    {
        List<String> runs = new ArrayList<>();
        byte[] pdf = htmlReport( "pdf" );
        try( PDDocument doc = Loader.loadPDF( pdf ) )
        {
            new PDFTextStripper()
            {
                // Each text run is recorded trimmed, with the font of its first glyph. "Bold
                // plain" therefore appears as "Bold plain/Helvetica-Bold" because the run starts
                // with the bold word.
                @Override
                protected void writeString( String text, List<TextPosition> positions )
                {
                    runs.add( text.trim() + "/" + positions.get( 0 ).getFont().getName() );
                }
            }.getText( doc );
            // The content stream is decoded as ISO-8859-1 so that each byte maps to one character
            // for the regex below.
            String content = new String( doc.getPage( 0 ).getContents().readAllBytes(), StandardCharsets.ISO_8859_1 );
            // the link is painted blue
            assertTrue( content.matches( "(?s).*0 0 1 rg\\s+0 0 1 RG\\s+BT.*\\(link\\) Tj.*" ), content );
        }
        assertTrue( runs.contains( "Bold plain/Helvetica-Bold" ), runs.toString() );
        assertTrue( runs.containsAll( List.of( "one/Helvetica", "two/Helvetica", "c1/Helvetica", "c2/Helvetica", "link/Helvetica" ) ),
                    runs.toString() );

        BufferedImage png = ImageIO.read( new ByteArrayInputStream( htmlReport( "png" ) ) );
        int blue = 0;
        // Only the top-left 400 x 300 pixels, where the field lies, are scanned. A pixel counts as
        // blue when its blue channel is above 200 and red and green are below 80.
        for( int y = 0; y < 300; y++ )
        {
            for( int x = 0; x < 400; x++ )
            {
                int rgb = png.getRGB( x, y );
                if( (rgb & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 80 && (rgb >> 16 & 0xFF) < 80 )
                {
                    blue++;
                }
            }
        }
        assertTrue( blue > 50, "blue link pixels: " + blue );
    }

    /** Text after an HTML comment that closes with three dashes is still shown. */
    @Test
    public void textAfterCommentIsShown() throws Exception
    {
        Engine engine = RDC.createEmptyEngine( "pdf" );
        // The comment ends in "--->", with an extra dash before the usual "-->" close.
        FormulaField html = engine.getFields().addFormulaField( "html", "\"before<!-- note --->after\"", FormulaField.FORMULA_USER );
        engine.getArea( "PH" ).getSection( 0 ).addFieldElement( html, 0, 0, 8000, 600 ).setTextInterpretation( TextInterpretationProperties.HTML_TEXT );
        engine.setData( new String[] { "x" }, new Object[0][] );
        try( PDDocument doc = Loader.loadPDF( ExportTestRun.export( engine, null ) ) )
        {
            String text = new PDFTextStripper().getText( doc );
            assertTrue( text.contains( "after" ), text );
        }
    }

    @Test
    public void trueTypeFontIsEmbeddedAsSubset() throws Exception
    {
        File ttf = new File( FONTS, "DejaVuSans.ttf" );
        // When the font file is missing, the assumption skips the test instead of failing it.
        assumeTrue( ttf.isFile(), "no DejaVu fonts on this machine" );
        Engine engine = ExportTestRun.create( "pdf" );
        // The cast expects every element of the detail section to be a field element.
        for( Element field : engine.getArea( "D" ).getSection( 0 ).getElements() )
        {
            ( (FieldElement)field ).setFontName( "DejaVu Sans" );
        }
        try( PDDocument doc = Loader.loadPDF( ExportTestRun.export( engine, null ) ) )
        {
            assertTrue( new PDFTextStripper().getText( doc ).contains( "Apple 12.00 2/29/24" ) );
            PDPage page = doc.getPage( 0 );
            PDFont font = null;
            for( var name : page.getResources().getFontNames() )
            {
                // An embedded subset font is named with a tag and a plus before the family. If
                // several fonts match, the last one wins.
                if( page.getResources().getFont( name ).getName().endsWith( "+DejaVu Sans" ) )
                {
                    font = page.getResources().getFont( name );
                }
            }
            assertTrue( font instanceof PDType0Font && font.isEmbedded(), String.valueOf( font ) );
            // a subset tag of six capitals, and a font program much smaller than the file
            assertEquals( 7, font.getName().indexOf( "DejaVu" ) );
            int size = ( (PDType0Font)font ).getDescendantFont().getFontDescriptor().getFontFile2().toByteArray().length;
            // The embedded font program must hold only the used glyphs, so it must be under a
            // quarter of the size of the full font file.
            assertTrue( size > 0 && size < ttf.length() / 4, size + " of " + ttf.length() );
        }
    }
}
