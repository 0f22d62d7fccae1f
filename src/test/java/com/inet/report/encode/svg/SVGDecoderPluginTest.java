package com.inet.report.encode.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SVG decoder plugin in the running plugin manager: the engine's decoder list turns SVG data into a picture.
 */
public class SVGDecoderPluginTest
{

    /**
     * A 40x20 SVG with a red rectangle on its right half is decoded through the decoder the plugin registered.
     *
     * @param folder a temporary folder for the configuration
     * @throws Exception if the test fails
     */
    @Test
    public void svgDecodedThroughEngineDecoderList( @TempDir Path folder ) throws Exception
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
            assertTrue( spm.isPluginLoaded( "decoder.svg" ), spm.getPluginLoadError( "decoder.svg" ) );
            assertTrue( DecoderFactory.getSupportedSuffixes( DecoderFactory.DataType.IMAGE ).contains( "svg" ) );
            byte[] svg = ( "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
                + "<rect x=\"20\" y=\"0\" width=\"20\" height=\"20\" fill=\"#ff0000\"/></svg>" ).getBytes( StandardCharsets.UTF_8 );
            Decoder decoder = DecoderFactory.getDecoder( svg, 0, svg.length );
            assertInstanceOf( JSvgDecoder.class, decoder );
            // 15 twips a pixel
            assertEquals( 40 * 15, decoder.getWidth() );
            assertEquals( 20 * 15, decoder.getHeight() );
            BufferedImage image = (BufferedImage)decoder.getImage( 80, 40 );
            assertEquals( 80, image.getWidth() );
            assertEquals( 40, image.getHeight() );
            assertEquals( 0xffff0000, image.getRGB( 60, 20 ) );
            assertEquals( 0, image.getRGB( 10, 20 ) >>> 24 );

            // a report with the SVG as picture, rendered to PNG: the red half shows
            Engine engine = ExportTestRun.create( "png" );
            engine.getArea( "RH" ).getSection( 0 ).addPicture( 0, 0, 1200, 600, svg );
            BufferedImage page = ImageIO.read( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) );
            assertTrue( countRed( page ) > 100, "red pixels of the picture" );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }

    /**
     * The Batik decoder converts a size given in centimetres or inches to twips instead of reading the number as pixels.
     */
    @Test
    @SuppressWarnings( "deprecation" )
    public void batikSizeInAbsoluteUnits()
    {
        byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"2cm\" height=\"1in\"/>".getBytes( StandardCharsets.UTF_8 );
        BatikDecoder decoder = new BatikDecoder();
        decoder.setBuffer( svg, 0, svg.length );
        // 1440 twips an inch
        assertEquals( 1134, decoder.getWidth() );
        assertEquals( 1440, decoder.getHeight() );
    }

    static int countRed( BufferedImage page )
    {
        int red = 0;
        for( int y = 0; y < page.getHeight(); y++ )
        {
            for( int x = 0; x < page.getWidth(); x++ )
            {
                red += ( page.getRGB( x, y ) & 0xffffff ) == 0xff0000 ? 1 : 0;
            }
        }
        return red;
    }
}
