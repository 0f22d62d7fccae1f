package com.inet.cache.font;

import com.inet.cache.InetSerializer;

import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link SerializableSystemFont} respectively persists this
 * {@link SerializableSystemFont} to a stream
 *
 */
public class SystemFontSerializer implements InetSerializer<SerializableSystemFont, SystemFontSerializer>
{

    /**
     * The text attributes of a font that change its glyphs beyond name, style and size, by a stable name. The order is
     * fixed, so that keys built from it are stable.
     */
    public static final Map<String, TextAttribute> KEY_MAP;
    static
    {
        Map<String, TextAttribute> map = new LinkedHashMap<>();
        map.put( "width", TextAttribute.WIDTH );
        map.put( "transform", TextAttribute.TRANSFORM );
        map.put( "superscript", TextAttribute.SUPERSCRIPT );
        map.put( "underline", TextAttribute.UNDERLINE );
        map.put( "strikethrough", TextAttribute.STRIKETHROUGH );
        map.put( "kerning", TextAttribute.KERNING );
        map.put( "ligatures", TextAttribute.LIGATURES );
        map.put( "tracking", TextAttribute.TRACKING );
        KEY_MAP = Collections.unmodifiableMap( map );
    }

    /**
     * Returns the attributes of {@link #KEY_MAP} that are set to other values than their defaults. Family, weight,
     * posture and size are left out, they are given by name, style and size.
     *
     * @param attributes the attributes of a font
     * @return the attributes that differ from a plain font; empty for a plain font
     */
    public static Map<TextAttribute, ?> normalizeTextAttributes( Map<TextAttribute, ?> attributes )
    {
        Map<TextAttribute, Object> result = new HashMap<>();
        for( TextAttribute key : KEY_MAP.values() )
        {
            Object value = attributes.get( key );
            if( value == null || isDefault( key, value ) )
            {
                continue;
            }
            result.put( key, value );
        }
        return result;
    }

    /**
     * Whether the value of an attribute gives the same glyphs as the attribute not set.
     */
    private static boolean isDefault( TextAttribute key, Object value )
    {
        if( key == TextAttribute.TRANSFORM )
        {
            return value instanceof TransformAttribute && ((TransformAttribute)value).isIdentity();
        }
        if( key == TextAttribute.WIDTH )
        {
            return value instanceof Number && ((Number)value).floatValue() == 1f;
        }
        if( key == TextAttribute.STRIKETHROUGH )
        {
            return Boolean.FALSE.equals( value );
        }
        if( key == TextAttribute.UNDERLINE )
        {
            return value instanceof Number && ((Number)value).intValue() < 0;
        }
        // superscript, kerning, ligatures and tracking are off with 0
        return value instanceof Number && ((Number)value).floatValue() == 0f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream outputStream, SerializableSystemFont data ) throws IOException
    {
        // Layout is the length and UTF-8 name, then style as an int, then size as an int. getSize
        // is the integer point size, so a fractional size is truncated.
        DataOutputStream dataOutputStream = new DataOutputStream( outputStream );
        String name = data.getName();
        byte[] nameBytes = name.getBytes( StandardCharsets.UTF_8 );
        dataOutputStream.writeInt( nameBytes.length );
        dataOutputStream.write( nameBytes );
        dataOutputStream.writeInt( data.getStyle() );
        dataOutputStream.writeInt( data.getSize() );
        // Flushing pushes the bytes through to the underlying stream before the caller continues.
        dataOutputStream.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableSystemFont read( InputStream inputStream ) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream( inputStream );
        int nameLength = dataInputStream.readInt();
        byte[] nameBytes = new byte[nameLength];
        dataInputStream.readFully( nameBytes, 0, nameLength );
        String name = new String( nameBytes, StandardCharsets.UTF_8);
        int style = dataInputStream.readInt();
        int size = dataInputStream.readInt();
        // The font is recreated by name on the reading machine, so the font has to be available
        // there to render the same way.
        return new SerializableSystemFont( name, style, size );
    }
}
