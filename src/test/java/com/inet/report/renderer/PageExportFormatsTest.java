/*
 * Checks the page export formats by exporting a small report through ExportTestRun and reading the
 * bytes back with a matching reader: PDFBox for PDF, string and regular expression checks plus an
 * optional Ghostscript run for PostScript, ImageIO for the raster images, and a DOM parser for
 * SVG. All tests share one static temporary folder, which the @BeforeAll method registers as the
 * configuration folder before any export runs. ghostscriptReads is the shared second check of the
 * PostScript tests and quietly does nothing when no gs executable can be started.
 */
package com.inet.report.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.ReportException;
import com.inet.report.util.MemoryStream;

/**
 * Export formats with a page layout (PDF, PostScript, images, SVG) write real documents from a report run.
 */
public class PageExportFormatsTest
{
    /**
     * JUnit creates this directory once for the class, so every test exports with the same
     * configuration folder.
     */
    @TempDir
    static Path folder;

    /**
     * Runs once before any test, so every export below already sees the configuration folder.
     */
    @BeforeAll
    static void config() throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
    }

    @Test
    public void pdfHoldsTheRowsAsText() throws Exception
    {
        byte[] pdf = ExportTestRun.export( "pdf", null );
        // ISO-8859-1 maps each byte to one char, so the first five bytes compare directly with the
        // PDF header marker.
        assertTrue( new String( pdf, 0, 5, StandardCharsets.ISO_8859_1 ).startsWith( "%PDF-" ) );
        try( PDDocument doc = Loader.loadPDF( pdf ) )
        {
            // Both rows fit on a single page.
            assertEquals( 1, doc.getNumberOfPages() );
            String text = new PDFTextStripper().getText( doc );
            // The text stripper joins the values of one row with spaces; passing the whole text as
            // the message shows what was extracted if the check fails.
            assertTrue( text.contains( "Apple 12.00 2/29/24" ), text );
            // The quote, ampersand and angle brackets must come out literally, since PDF text
            // needs no markup escaping.
            assertTrue( text.contains( "Banana \"B\" & <C> 345.50 12/31/25" ), text );
        }
    }

    @Test
    public void encryptedPdfNeedsThePassword() throws Exception
    {
        // The document gets a separate user password and owner password, which the checks below
        // tell apart by the permissions each one grants.
        Properties props = new Properties();
        props.setProperty( "upass", "user1" );
        props.setProperty( "opass", "owner1" );
        props.setProperty( "init", "pdf" );
        byte[] pdf = ExportTestRun.export( "pdf", props );
        // Loading without a password, or with a wrong one, must fail; close() runs only if the
        // load unexpectedly succeeds.
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf ).close() );
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf, "wrong" ).close() );
        try( PDDocument doc = Loader.loadPDF( pdf, "user1" ) )
        {
            assertTrue( doc.isEncrypted() );
            // The user password opens the document but without owner permission, while the owner
            // password below grants it.
            assertTrue( !doc.getCurrentAccessPermission().isOwnerPermission() );
            assertTrue( new PDFTextStripper().getText( doc ).contains( "Apple 12.00 2/29/24" ) );
        }
        try( PDDocument doc = Loader.loadPDF( pdf, "owner1" ) )
        {
            assertTrue( doc.getCurrentAccessPermission().isOwnerPermission() );
        }
    }

    @Test
    public void postScript() throws Exception
    {
        // Each of the three PostScript variants runs the same checks and is named in any failure
        // message.
        for( String format : new String[] { "ps", "ps2", "ps3" } )
        {
            byte[] data = ExportTestRun.export( format, null );
            String ps = new String( data, StandardCharsets.ISO_8859_1 );
            assertTrue( ps.startsWith( "%!PS-Adobe-3.0" ), format );
            // The expected level is the third character of the format name, or 1 for plain "ps";
            // for "ps3" charAt(2) is '3', giving "%%LanguageLevel: 3".
            assertTrue( ps.contains( "%%LanguageLevel: " + (format.length() > 2 ? format.charAt( 2 ) : '1') ), format );
            // PostScript writes text as string literals in parentheses, so each value appears as
            // "(value)".
            assertTrue( ps.contains( "(Apple)" ) && ps.contains( "(345.50)" ) && ps.contains( "(12/31/25)" ), format );
            assertTrue( ps.trim().endsWith( "%%EOF" ), format );
            // every name the pages call is a procedure of the prolog or an operator of PostScript level 1 (the
            // page size of level 2 and 3 is set with setpagedevice)
            int page = ps.indexOf( "%%Page: 1 1" );
            // From the first page on, string literals are replaced by a space so their words are
            // not taken for names; the lookarounds then match only whole words of letters between
            // whitespace, so "/name" definitions and numbers are skipped.
            Matcher names = Pattern.compile( "(?<=\\s)[A-Za-z][A-Za-z*]*(?=\\s)" ).matcher( ps.substring( page ).replaceAll( "\\([^)]*\\)", " " ) );
            while( names.find() )
            {
                String name = names.group();
                // && binds tighter than ||, so setpagedevice is accepted only for the level 2 and
                // 3 variants, never for "ps".
                assertTrue( ps.substring( 0, page ).contains( "/" + name + " {" ) || OPERATORS.contains( name )
                    || name.equals( "setpagedevice" ) && !format.equals( "ps" ), format + ": " + name );
            }
            // Where Ghostscript is installed, the output must also run and render the rows.
            ghostscriptReads( data );
        }
    }

    @Test
    public void postScriptRightAlignedTextLeavesNoCopyOnTheStack() throws Exception
    {
        // the amounts are right aligned; a copy of each string left on the operand stack overflows it in long reports
        String ps = new String( ExportTestRun.export( "ps", null ), StandardCharsets.ISO_8859_1 );
        // The amount must be written as a literal followed by a space but never followed by "dup".
        assertTrue( ps.contains( "(345.50) " ) && !ps.contains( "(345.50) dup " ), ps );
    }

    @Test
    public void postScriptDefinesThePicturesBeforeThePages() throws Exception
    {
        for( String format : new String[] { "ps2", "ps3" } )
        {
            // The picture goes into the first detail section, so it is drawn on the page and its
            // procedure must be defined before the pages.
            Engine engine = ExportTestRun.create( format );
            engine.getArea( "D" ).getSection( 0 ).addPicture( 7600, 0, 300, 300, new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB ) );
            byte[] data = ExportTestRun.export( engine, null );
            String ps = new String( data, StandardCharsets.ISO_8859_1 );
            // every image procedure that a page calls is defined in the document setup
            int page = ps.indexOf( "%%Page: 1 1" );
            // The lookahead keeps only the "image_N" name in each match, without the following "
            // rowi get".
            Matcher calls = Pattern.compile( "image_\\d+(?= rowi get)" ).matcher( ps.substring( page ) );
            // At least one image call must exist; without it the loop below would check nothing.
            assertTrue( calls.find(), format );
            do
            {
                // Each called name must be defined as "/image_N [" in the text before the first
                // page.
                assertTrue( ps.substring( 0, page ).contains( "/" + calls.group() + " [" ), format + ": " + calls.group() );
            }
            while( calls.find() );
            ghostscriptReads( data );
        }
    }

    @Test
    public void postScriptMaskedImageHasIntegerSize() throws Exception
    {
        Engine engine = ExportTestRun.create( "ps3" );
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A TYPE_INT_ARGB image encoded as PNG keeps an alpha channel, which makes the picture
        // transparent.
        ImageIO.write( new BufferedImage( 4, 4, BufferedImage.TYPE_INT_ARGB ), "png", png );
        engine.getArea( "D" ).getSection( 0 ).addPicture( 7600, 0, 300, 300, png.toByteArray() );
        String ps = new String( ExportTestRun.export( engine, null ), StandardCharsets.ISO_8859_1 );
        // the image dictionary of a transparent picture takes integers only
        assertTrue( ps.contains( "/ImageType 4" ) && ps.contains( "/Width 4\n" ) && ps.contains( "/Height 4\n" ), ps );
    }

    /** The operators of PostScript level 1 that the pages of the report call. */
    private static final List<String> OPERATORS = List.of( "div", "dup", "rotate", "scale", "show", "sub", "translate" );

    /**
     * Ghostscript, where it is installed, reads the rows of the document as text.
     */
    private static void ghostscriptReads( byte[] ps ) throws Exception
    {
        Process gs;
        try
        {
            // Ghostscript reads PostScript from standard input ("-") and writes extracted text to
            // standard output through the txtwrite device; merging stderr puts any error message
            // into the failure text.
            gs = new ProcessBuilder( "gs", "-q", "-dSAFER", "-dNOPAUSE", "-dBATCH", "-sDEVICE=txtwrite", "-sOutputFile=-", "-" ).redirectErrorStream( true ).start();
        }
        catch( IOException e )
        {
            // A failed start means gs cannot be run here, so the check is skipped and the test
            // still passes.
            return; // no Ghostscript
        }
        // Closing the stream ends Ghostscript's input, so it can finish the document and exit.
        try( OutputStream in = gs.getOutputStream() )
        {
            in.write( ps );
        }
        String text = new String( gs.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1 );
        // Exit code 0 means Ghostscript read the whole document without an error.
        assertEquals( 0, gs.waitFor(), text );
        assertTrue( text.contains( "Apple" ) && text.contains( "345.50" ) && text.contains( "12/31/25" ), text );
    }

    @Test
    public void imagesDecodeToThePageSize() throws Exception
    {
        // Both "jpg" and "jpeg" are checked as format names.
        for( String format : new String[] { "png", "gif", "jpg", "jpeg", "bmp" } )
        {
            // ImageIO.read returns null when no reader recognizes the bytes, hence the null check
            // before the size checks.
            BufferedImage image = ImageIO.read( new ByteArrayInputStream( ExportTestRun.export( format, null ) ) );
            assertNotNull( image, format );
            // an A4 page (11907 x 16839 twips) at 96 dpi
            assertEquals( 793, image.getWidth(), format );
            assertEquals( 1122, image.getHeight(), format );
        }
    }

    @Test
    public void pngKeepsAlphaOfPartlyTransparentBackground() throws Exception
    {
        Properties props = new Properties();
        // The background is given as a hex color value; the check below only needs its
        // transparency to survive.
        props.setProperty( "background", "0x40ffffff" );
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( ExportTestRun.export( "png", props ) ) );
        // The PNG must decode with an alpha channel instead of being flattened to opaque RGB.
        assertTrue( image.getColorModel().hasAlpha() );
    }

    @Test
    public void svgParsesAsXml() throws Exception
    {
        byte[] svg = ExportTestRun.export( "svg", null );
        // The default parser is not namespace aware, so the root tag is compared by its plain name
        // "svg".
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( svg ) ).getDocumentElement();
        assertEquals( "svg", root.getTagName() );
        String text = root.getTextContent();
        // The parser turns entities back into characters, so the escaped name reads as the
        // original text.
        assertTrue( text.contains( "Apple" ) && text.contains( "Banana \"B\" & <C>" ) && text.contains( "12/31/25" ), text );
    }

    @Test
    public void svgImageShowsOnlyTheSourceRectangle() throws Exception
    {
        // A 2 x 1 image: a red pixel at x 0 and a blue pixel at x 1.
        BufferedImage img = new BufferedImage( 2, 1, BufferedImage.TYPE_INT_ARGB );
        img.setRGB( 0, 0, 0xFFFF0000 );
        img.setRGB( 1, 0, 0xFF0000FF );
        MemoryStream out = new MemoryStream();
        // The SVG graphics class is looked up by name and built through reflection with a
        // MemoryStream as its output.
        java.lang.reflect.Constructor<?> svg = Class.forName( "com.inet.report.GraphicsSVG" ).getConstructor( MemoryStream.class );
        svg.setAccessible( true );
        Graphics2D g = (Graphics2D)svg.newInstance( out );
        // The source rectangle (1,0)-(2,1) covers only the second pixel; it is drawn into the
        // destination (10,10)-(12,12).
        g.drawImage( img, 10, 10, 12, 12, 1, 0, 2, 1, null ); // only the right, blue pixel
        g.dispose();
        // The embedded picture is written as base64 data inside a quoted attribute; the group
        // captures everything up to the closing quote.
        Matcher data = Pattern.compile( "base64,([^\"]+)" ).matcher( new String( out.toByteArray(), StandardCharsets.ISO_8859_1 ) );
        assertTrue( data.find() );
        // The MIME decoder tolerates line breaks inside the base64 text.
        BufferedImage drawn = ImageIO.read( new ByteArrayInputStream( Base64.getMimeDecoder().decode( data.group( 1 ) ) ) );
        // The first pixel of the embedded picture must be blue, so only the source rectangle was
        // embedded, not the whole image.
        assertEquals( 0xFF0000FF, drawn.getRGB( 0, 0 ) );
    }

    @Test
    public void unknownFormatIsRefused()
    {
        // "doc" is not a known export format, so the Engine constructor must throw.
        assertThrows( ReportException.class, () -> new Engine( "doc" ) );
    }
}
