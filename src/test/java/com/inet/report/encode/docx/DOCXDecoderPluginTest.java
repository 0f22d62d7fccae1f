/*
 * Starts the plugin manager from a temporary configuration and checks that the DOCX decoder plugin
 * is loaded. It then checks that the engine's decoder factory hands a generated Word document to
 * DocxDecoder, which reports the page size. The same document, placed as a picture in a report,
 * must add dark pixels to the PNG export, which countDark counts. A zip whose document part holds
 * plain text must still export to PDF within a minute, with the same page count as an empty
 * report. The plugin manager and the configuration property are process-wide, so the finally block
 * resets the manager and clears the property.
 */
package com.inet.report.encode.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DOCX decoder plugin in the running plugin manager: the engine's decoder list takes a Word document as a picture.
 */
public class DOCXDecoderPluginTest
{

    /**
     * A Word document in letter size is decoded through the decoder the plugin registered, which reports its page size.
     *
     * @param folder a temporary folder for the configuration
     * @throws Exception if the test fails
     */
    @Test
    public void docxDecodedThroughEngineDecoderList( @TempDir Path folder ) throws Exception
    {
        // The preferences root and the configuration file are system properties, and they are set
        // before init below starts the server plugins, so the start reads its settings from the
        // temporary folder.
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The start properties ask for port 0 on the loopback address; with standard sockets, port
        // 0 means any free port.
        spm.getStartProperties().setProperty( "serverPort", "0" );
        spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            // The plugin's load error is the assertion message, so a failed run shows why the
            // plugin did not load.
            assertTrue( spm.isPluginLoaded( "decoder.docx" ), spm.getPluginLoadError( "decoder.docx" ) );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try( XWPFDocument doc = new XWPFDocument() )
            {
                XWPFRun run = doc.createParagraph().createRun();
                run.setFontSize( 72 );
                run.setText( "Hello report" );
                // 12240 x 15840 twips is 8.5 x 11 inches at 1440 twips an inch, and the decoder
                // must report these numbers unchanged as its width and height.
                CTPageSz size = doc.getDocument().getBody().addNewSectPr().addNewPgSz();
                size.setW( BigInteger.valueOf( 12240 ) );
                size.setH( BigInteger.valueOf( 15840 ) );
                doc.write( out );
            }
            byte[] docx = out.toByteArray();
            Decoder decoder = DecoderFactory.getDecoder( docx, 0, docx.length );
            assertInstanceOf( DocxDecoder.class, decoder );
            // the page size in twips
            assertEquals( 12240, decoder.getWidth() );
            assertEquals( 15840, decoder.getHeight() );

            // a report with the DOCX page as picture, rendered to PNG: the text of the page shows
            Engine engine = ExportTestRun.create( "png" );
            // This is the baseline, the dark pixels of the same report without the picture; a
            // fresh engine is then built and given the picture.
            int without = countDark( ImageIO.read( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) );
            engine = ExportTestRun.create( "png" );
            // 6120 x 7920 twips is half the page in each direction, and the page text must add
            // more than 200 dark pixels to the baseline.
            engine.getArea( "RH" ).getSection( 0 ).addPicture( 0, 0, 6120, 7920, docx );
            int with = countDark( ImageIO.read( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) );
            assertTrue( with > without + 200, with + " dark pixels with the picture, " + without + " without" );

            // a damaged document: the decoder fails to parse it, draws its error image once and is finished
            out.reset();
            // The content types entry stays empty and the document part holds the word "damaged"
            // instead of XML, so the decoder cannot parse it.
            try( ZipOutputStream zip = new ZipOutputStream( out ) )
            {
                zip.putNextEntry( new ZipEntry( "[Content_Types].xml" ) );
                zip.putNextEntry( new ZipEntry( "word/document.xml" ) );
                zip.write( "damaged".getBytes() );
            }
            Engine broken = ExportTestRun.create( "pdf" );
            broken.getArea( "RH" ).getSection( 0 ).addPicture( 0, 0, 6120, 7920, out.toByteArray() );
            // The export runs in another thread and is aborted after 60 seconds, so a decoder that
            // keeps redrawing its error image fails the test instead of hanging it.
            assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> ExportTestRun.export( broken, null ) );
            Engine plain = ExportTestRun.create( "pdf" );
            ExportTestRun.export( plain, null );
            // The broken picture must not change the layout: the page count matches that of the
            // report without it.
            assertEquals( plain.getPageCount(), broken.getPageCount() );
        }
        finally
        {
            // The preferences root is left set; only the configuration file property is cleared.
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }

    static int countDark( BufferedImage page )
    {
        int dark = 0;
        for( int y = 0; y < page.getHeight(); y++ )
        {
            for( int x = 0; x < page.getWidth(); x++ )
            {
                int rgb = page.getRGB( x, y );
                // A pixel counts when its alpha is above 128 and its channel sum is below 384 of
                // the maximum 765: black text (sum 0) counts, white (765) does not, and grey
                // 0x808080 (sum 384) just misses.
                dark += ( rgb >>> 24 ) > 128 && ( ( rgb >> 16 & 0xff ) + ( rgb >> 8 & 0xff ) + ( rgb & 0xff ) ) < 384 ? 1 : 0;
            }
        }
        return dark;
    }
}
