package com.inet.report.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EMF decoder's test program reads a hex encoded metafile from the place its main names (relative to the working
 * folder) and writes the bitmap of a stretch-DIB record as JPEG picture.
 */
public class EMFDecoderTest
{
    @TempDir
    Path folder;

    @Test
    public void decodesTheBitmapOfAMetafile() throws Exception
    {
        int w = 4, h = 3, bits = w * h * 4;
        ByteBuffer emf = ByteBuffer.allocate( 88 + 120 + bits + 20 ).order( ByteOrder.LITTLE_ENDIAN );
        // EMR_HEADER: bounds, frame, signature, version, bytes, records, handles, reserved, description, palette, sizes
        emf.putInt( 1 ).putInt( 88 ).putInt( 0 ).putInt( 0 ).putInt( w - 1 ).putInt( h - 1 ).putInt( 0 ).putInt( 0 ).putInt( 100 ).putInt( 100 );
        emf.putInt( 0x464D4520 ).putInt( 0x10000 ).putInt( emf.capacity() ).putInt( 3 ).putShort( (short)1 ).putShort( (short)0 );
        emf.putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 1024 ).putInt( 768 ).putInt( 320 ).putInt( 240 );
        // EMR_STRETCHDIBITS: bounds, destination, source, bitmap info at 80, bits at 120, usage, SRCCOPY, destination size
        emf.putInt( 81 ).putInt( 120 + bits ).putInt( 0 ).putInt( 0 ).putInt( w - 1 ).putInt( h - 1 );
        emf.putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( w ).putInt( h ).putInt( 80 ).putInt( 40 ).putInt( 120 ).putInt( bits );
        emf.putInt( 0 ).putInt( 0x00CC0020 ).putInt( w ).putInt( h );
        // BITMAPINFOHEADER of a 32 bit bitmap, then red pixels (blue, green, red, unused)
        emf.putInt( 40 ).putInt( w ).putInt( h ).putShort( (short)1 ).putShort( (short)32 ).putInt( 0 ).putInt( bits ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 );
        for( int i = 0; i < w * h; i++ )
        {
            emf.putInt( 0x00FF0000 );
        }
        // EMR_EOF
        emf.putInt( 14 ).putInt( 20 ).putInt( 0 ).putInt( 16 ).putInt( 20 );

        // main reads hex from offset 630 of this file, line breaks are ignored
        StringBuilder hex = new StringBuilder( " ".repeat( 630 ) );
        for( int i = 0; i < emf.capacity(); i++ )
        {
            hex.append( String.format( "%02x", emf.get( i ) & 0xFF ) ).append( i % 32 == 31 ? "\n" : "" );
        }
        Path input = folder.resolve( "C:/aTestTmp/rtf/GlyphVectorBean.rtf" );
        Files.createDirectories( input.getParent() );
        Files.writeString( input, hex );
        Path output = Files.createDirectories( folder.resolve( "c:/atestTmp/test" ) );
        Path config = Files.writeString( folder.resolve( "config.properties" ), "AppDataPath=" + folder + "\n" );

        // the decoder's test program and the parser's (003) read the same place
        for( Class<?> program : new Class<?>[] { EMFDecoder.class, EmfParser.class } )
        {
        Files.deleteIfExists( output.resolve( "testImageEmf0.jpg" ) );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Djava.awt.headless=true", "-Djava.util.prefs.userRoot=" + folder.resolve( "prefs" ),
                                              "-Dclearreports.configfile=" + config, "-cp", System.getProperty( "java.class.path" ),
                                              program.getName() ).directory( folder.toFile() ).redirectErrorStream( true ).start();
        String log = new String( process.getInputStream().readAllBytes() );
        assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        assertEquals( 0, process.exitValue(), log );

        BufferedImage image = ImageIO.read( output.resolve( "testImageEmf0.jpg" ).toFile() );
        assertEquals( w, image.getWidth(), log );
        assertEquals( h, image.getHeight() );
        int rgb = image.getRGB( 1, 1 );
        assertTrue( ( rgb >> 16 & 0xFF ) > 200 && ( rgb >> 8 & 0xFF ) < 50 && ( rgb & 0xFF ) < 50, Integer.toHexString( rgb ) );
        }
    }
}
