package com.inet.report.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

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

/**
 * Export formats with a page layout (PDF, PostScript, images, SVG) write real documents from a report run.
 */
public class PageExportFormatsTest
{
    @TempDir
    static Path folder;

    @BeforeAll
    static void config() throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
    }

    @Test
    public void pdfHoldsTheRowsAsText() throws Exception
    {
        byte[] pdf = ExportTestRun.export( "pdf", null );
        assertTrue( new String( pdf, 0, 5, StandardCharsets.ISO_8859_1 ).startsWith( "%PDF-" ) );
        try( PDDocument doc = Loader.loadPDF( pdf ) )
        {
            assertEquals( 1, doc.getNumberOfPages() );
            String text = new PDFTextStripper().getText( doc );
            assertTrue( text.contains( "Apple 12.00 2/29/24" ), text );
            assertTrue( text.contains( "Banana \"B\" & <C> 345.50 12/31/25" ), text );
        }
    }

    @Test
    public void encryptedPdfNeedsThePassword() throws Exception
    {
        Properties props = new Properties();
        props.setProperty( "upass", "user1" );
        props.setProperty( "opass", "owner1" );
        props.setProperty( "init", "pdf" );
        byte[] pdf = ExportTestRun.export( "pdf", props );
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf ).close() );
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf, "wrong" ).close() );
        try( PDDocument doc = Loader.loadPDF( pdf, "user1" ) )
        {
            assertTrue( doc.isEncrypted() );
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
        for( String format : new String[] { "ps2", "ps3" } )
        {
            String ps = new String( ExportTestRun.export( format, null ), StandardCharsets.ISO_8859_1 );
            assertTrue( ps.startsWith( "%!PS-Adobe-3.0" ), format );
            assertTrue( ps.contains( "%%LanguageLevel: " + format.charAt( 2 ) ), format );
            assertTrue( ps.contains( "(Apple)" ) && ps.contains( "(345.50)" ) && ps.contains( "(12/31/25)" ), format );
            assertTrue( ps.trim().endsWith( "%%EOF" ), format );
        }
        // level 1 writes the pages only, without header and trailer
        String ps = new String( ExportTestRun.export( "ps", null ), StandardCharsets.ISO_8859_1 );
        assertTrue( ps.startsWith( "%%Page: 1 1" ) && ps.contains( "(Apple)" ), ps );
    }

    @Test
    public void imagesDecodeToThePageSize() throws Exception
    {
        for( String format : new String[] { "png", "gif", "jpg", "jpeg", "bmp" } )
        {
            BufferedImage image = ImageIO.read( new ByteArrayInputStream( ExportTestRun.export( format, null ) ) );
            assertNotNull( image, format );
            // an A4 page (11907 x 16839 twips) at 96 dpi
            assertEquals( 793, image.getWidth(), format );
            assertEquals( 1122, image.getHeight(), format );
        }
    }

    @Test
    public void svgParsesAsXml() throws Exception
    {
        byte[] svg = ExportTestRun.export( "svg", null );
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( svg ) ).getDocumentElement();
        assertEquals( "svg", root.getTagName() );
        String text = root.getTextContent();
        assertTrue( text.contains( "Apple" ) && text.contains( "Banana \"B\" & <C>" ) && text.contains( "12/31/25" ), text );
    }

    @Test
    public void unknownFormatIsRefused()
    {
        assertThrows( ReportException.class, () -> new Engine( "doc" ) );
    }
}
