/*
 * Decodes a font from a tokenized byte array. loadFont creates a fresh FontInfo, points the
 * inherited data buffer at the given bytes and reads the tokens, while the load override stores
 * the id, the ascent and the TrueType font into that shared info object. Token 54 may carry
 * deflate-compressed font bytes, which the private inflate helper expands before Font.createFont
 * reads them. If no font was read, a plain SansSerif font of size 150 is put in its place, so the
 * returned info never has a null font.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * used to load the font data
 */
public class FontLoader
    extends Loader
{
    /**
     * load writes into this object without a null check, so loadFont must create it before any
     * token is read.
     */
    private FontInfo info;

    /**
     * load the data
     * @param token id of data
     * @return the result of the super class
     */
    @Override
    protected boolean load( int token )
    {
        // Tokens other than 52, 53 and 54 are ignored here; every token, handled or not, is still
        // passed on to the superclass, whose result is returned.
        switch( token )
        {
            case 52:
                info.id = readInt();
                break;

            case 53:
                info.ascent = readInt();
                break;

            case 54:
                boolean compressed = false;
                // Only protocol 2.1 and later send a compression flag before the bytes; older
                // streams are always read as uncompressed.
                if( getProtocolVersion() >= 2.1 )
                {
                    compressed = readBoolean();
                }
                byte[] data = readByteArray();
                ByteArrayInputStream in = new ByteArrayInputStream( data );
                if( compressed )
                {
                    // A failed inflate is only logged and yields whatever bytes were decoded so
                    // far, possibly none.
                    byte[] inflate = inflate( in );
                    in = new ByteArrayInputStream( inflate );
                }
                try
                {
                    info.font = Font.createFont( Font.TRUETYPE_FONT, in );
                }
                catch( FontFormatException e )
                {
                    // Both failure messages include info.id, so it shows the real id only when
                    // token 52 came before token 54.
                    throw new ViewerException( MessageLookup.getMessage( "error.font.could_not_create_font" ) + " "
                        + info.id, e );
                }
                catch( IOException e )
                {
                    throw new ViewerException( MessageLookup.getMessage( "error.font.could_not_create_font" ) + " "
                        + info.id, e );
                }
                break;

            default:
                break;
        }
        return super.load( token );
    }

    /**
     * load a font from a byte[]
     * @param bytes bytes to load from
     * @return FontInfo instance
     */
    public FontInfo loadFont( byte[] bytes )
    {
        info = new FontInfo();
        this.data = bytes;

        readTokens();
        if( info.font != null )
        {
            return info;
        }
        else
        {
            // Reached when the data held no font token at all.
            info.font = new Font( "SansSerif", Font.PLAIN, 150 );
        }
        return info;
    }

    private static byte[] inflate( ByteArrayInputStream in )
    {
        Inflater i = new Inflater();
        // The 80-byte buffer only limits the size of each read; the output grows without limit in
        // the ByteArrayOutputStream.
        byte[] buf = new byte[80];
        int n;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            InflaterInputStream ins = new InflaterInputStream( in, i );
            while( ( n = ins.read( buf ) ) != -1 )
            {
                buffer.write( buf, 0, n );
            }
            ins.close();
        }
        catch( Throwable t )
        {
            ViewerUtils.printStackTrace( t );
        }
        try
        {
            return buffer.toByteArray();
        }
        finally
        {
            try
            {
                buffer.close();
            }
            catch( IOException e )
            {
                // ignored
            }
        }
    }
}
