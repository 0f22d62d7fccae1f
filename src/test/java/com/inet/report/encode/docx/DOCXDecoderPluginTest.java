package com.inet.report.encode.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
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
        spm.getStartProperties().setProperty( "serverPort", "0" );
        spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            assertTrue( spm.isPluginLoaded( "decoder.docx" ), spm.getPluginLoadError( "decoder.docx" ) );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try( XWPFDocument doc = new XWPFDocument() )
            {
                doc.createParagraph().createRun().setText( "Hello report" );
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
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
