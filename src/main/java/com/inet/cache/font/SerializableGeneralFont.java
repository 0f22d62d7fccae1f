package com.inet.cache.font;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A general font which can be serialized.
 * As a serializable font in java
 * also like {@link InetSerializable} this font can be easily persisted.
 *
 */
public class SerializableGeneralFont extends Font implements InetSerializable<SerializableGeneralFont, GeneralFontSerializer>, MemorySize, Serializable
{

    private static final GeneralFontSerializer serializer = new GeneralFontSerializer();
    private final byte[] fontData;
    private final PersistenceKey persistenceKey;
    /**
     * A null value means the hash has not been computed yet. Once computed it is reused, so the
     * byte array shared with callers must not change after the first call.
     */
    private transient Integer cachedHash;

    /**
     * Create a new instance of a {@link SerializableGeneralFont}
     * 
     * @param fontData
     *            bytes where the data is contained
     * @param persistenceKey
     *            key to identify these bytes
     * @throws IOException if the font data can not be read
     * @throws FontFormatException if the font data is not a valid TrueType font
     */
    public SerializableGeneralFont( byte[] fontData, PersistenceKey persistenceKey ) throws FontFormatException, IOException
    {
        // Font.createFont parses the bytes and this object copies the parsed font. Unparseable
        // data throws FontFormatException, so no instance exists without valid font data.
        super( Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( fontData ) ) );
        this.fontData = fontData;
        this.persistenceKey = persistenceKey;
    }

    /**
     * @return the raw font data
     */
    public byte[] getFontData()
    {
        return fontData;
    }

    /**
     * @return the key the font was persisted with
     */
    public PersistenceKey getPersistenceKey()
    {
        return persistenceKey;
    }

    /**
     * @param fontAttributes the transformation this new {@link SerializableDerivedFont}
     *            should have
     * @return this font with the requested transformation
     */
    public SerializableDerivedFont deriveSerializableFont( HashMap<TextAttribute, Object> fontAttributes )
    {
        // The derived font carries this font's key and the same byte array, so it can be persisted
        // by referring back to this font.
        return new SerializableDerivedFont( deriveFont( fontAttributes ), persistenceKey, fontData, fontAttributes );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GeneralFontSerializer getSerializer()
    {
        return serializer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if(cachedHash != null)
        {
            return cachedHash;
        }
        final int prime = 31;
        int result = 1;
        // The Font hash is included because equals also calls super.equals, so equal objects hash
        // alike.
        result = prime * result + super.hashCode();
        result = prime * result + Arrays.hashCode( fontData );
        result = prime * result + ( persistenceKey == null ? 0 : persistenceKey.hashCode() );
        cachedHash = result;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // super.equals returns false for null and non-Font objects, so obj is non-null when
        // getClass is called.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        SerializableGeneralFont other = (SerializableGeneralFont)obj;
        if( !Arrays.equals( fontData, other.fontData ) )
        {
            return false;
        }
        if( persistenceKey == null )
        {
            if( other.persistenceKey != null )
            {
                return false;
            }
        }
        else if( !persistenceKey.equals( other.persistenceKey ) )
        {
            return false;
        }
        return true;
    }

    /**
     * See {@link Serializable}
     */
    private Object writeReplace()
    {
        // Java serialization writes the replacement instead of this font. It stores only the raw
        // bytes and the key, from which the font is rebuilt by parsing.
        return new SerilazitationReplacement( this );
    }

    /**
     * See {@link Serializable}
     */
    static public class SerilazitationReplacement implements Serializable
    {

        private byte[] fontData;

        private String key;

        /**
         * @param font the font to transform
         */
        public SerilazitationReplacement( SerializableGeneralFont font )
        {
            fontData = font.getFontData();
            // The persistence key must be non-null or this throws NullPointerException.
            key = font.getPersistenceKey().keyValue();
        }

        /**
         * Creates a new instance of {@link SerilazitationReplacement}
         */
        public SerilazitationReplacement()
        {
        }

        /**
         * @return the font this replacement was created from
         * @throws ObjectStreamException if the font can not be recreated
         */
        public Object readResolve() throws ObjectStreamException
        {
            try
            {
                // Reading back re-parses the bytes. Parse errors become StreamCorruptedException
                // because readResolve may only throw ObjectStreamException; only the message is
                // kept.
                return new SerializableGeneralFont( fontData, PersistenceKey.create( key ));
            }
            catch( FontFormatException | IOException e )
            {
                throw new StreamCorruptedException( e.getMessage() );
            }
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory()
    {
        // The estimate counts only the raw font bytes.
        return fontData.length;
    }

}
