package com.inet.cache.font;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastByteArrayInputStream;

import java.awt.font.TextAttribute;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the data of a derived font.
 * A font wrapper (like {@link SerializableDerivedFont}) can then get the
 * {@link SerializableGeneralFont} and attributes the font has to
 * have to produce the same render as the derived font.
 */
public class SerializableDerivedFontData
        implements InetSerializable<SerializableDerivedFontData, DerivedFontDataSerializer>, MemorySize, Externalizable
{
    /**
     * A single serializer instance is shared by all instances and returned by getSerializer.
     */
    private static final DerivedFontDataSerializer serializer = new DerivedFontDataSerializer();

    private PersistenceKey generalFontKey;
    /**
     * After the main constructor every value in this map is Serializable. readExternal replaces it
     * with the deserialized map.
     */
    private HashMap<TextAttribute, Object> fontAttributes;

    /**
     * Creates a new instance of {@link SerializableDerivedFontData}
     * @param generalFontKey the key from the font this derived font is create from
     * @param fontAttributes fontAttributes which transform the font which is identified via the key
     */
    public SerializableDerivedFontData( PersistenceKey generalFontKey,
                                        HashMap<TextAttribute, Object> fontAttributes )
    {
        this.generalFontKey = generalFontKey;
        this.fontAttributes = convertToSerializableMapOfAttributes( fontAttributes );
    }

    /**
     * Creates a new instance of {@link SerializableDerivedFontData}
     */
    public SerializableDerivedFontData()
    {
        // required for serialization
    }

    /**
     * @return the {@link PersistenceKey} for the {@link SerializableGeneralFont}
     */
    public PersistenceKey getGeneralFontPersistenceKey()
    {
        return generalFontKey;
    }

    /**
     * @return the transformation this new {@link SerializableDerivedFont} for the base
     *         font {@link #getGeneralFontPersistenceKey()}
     */
    public HashMap<TextAttribute, Object> getFontAttributes()
    {
        return fontAttributes;
    }

    /**
     * Some of the AWT implementations are not serializable and will be removed in this step. Please note that it is possible that all attributes are removed or the attributes are not sufficient to produce an attribute map which will result in the same font.
     * 
     * Please check that the will be removed attributes are not there due to an error. 
     * 
     * @param attributes The attributes as contained in the font
     * @return the serializable version of the attributes
     */
    public static HashMap<TextAttribute, Object> convertToSerializableMapOfAttributes(
                                                                                      HashMap<TextAttribute, Object> attributes )
    {
        // A null input yields an empty map, so an instance built by the main constructor never
        // holds null attributes.
        if( attributes == null )
        {
            return new HashMap<>();
        }
        // When every value is serializable, including the case of an empty map, the caller's own
        // map is returned. Later changes to it therefore show through here.
        if( attributes.values().stream().allMatch( o -> o instanceof Serializable ) )
        {
            return attributes;
        }
        // Otherwise a new map keeps only the serializable entries. A null value fails instanceof,
        // so entries with null values are dropped as well.
        HashMap<TextAttribute, Object> attributesSubSet = new HashMap<>();
        for( Map.Entry<TextAttribute, Object> entry : attributes.entrySet() )
        {
            if( entry.getValue() instanceof Serializable )
            {
                attributesSubSet.put( entry.getKey(), entry.getValue() );
            }
        }
        return attributesSubSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DerivedFontDataSerializer getSerializer()
    {
        return serializer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash uses the same two fields as equals, so equal instances hash alike.
        result = prime * result + ( fontAttributes == null ? 0 : fontAttributes.hashCode() );
        result = prime * result + ( generalFontKey == null ? 0 : generalFontKey.hashCode() );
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
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        SerializableDerivedFontData other = (SerializableDerivedFontData)obj;
        if( fontAttributes == null )
        {
            if( other.fontAttributes != null )
            {
                return false;
            }
        }
        else if( !fontAttributes.equals( other.fontAttributes ) )
        {
            return false;
        }
        if( generalFontKey == null )
        {
            if( other.generalFontKey != null )
            {
                return false;
            }
        }
        else if( !generalFontKey.equals( other.generalFontKey ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void readExternal( ObjectInput objectInput ) throws IOException, ClassNotFoundException
    {
        // The format matches DerivedFontDataSerializer: key length, key, attribute length,
        // attributes. readFully waits for all bytes or throws EOFException.
        int keyLength = objectInput.readInt();
        byte[] keyBytes = new byte[keyLength];
        objectInput.readFully( keyBytes, 0, keyLength );
        String key = new String( keyBytes, StandardCharsets.UTF_8 );

        int attributesLength = objectInput.readInt();
        byte[] attributeBytes = new byte[attributesLength];
        objectInput.readFully( attributeBytes, 0, attributesLength );
        try (FastByteArrayInputStream fastByteArrayInputStream = new FastByteArrayInputStream( attributeBytes );
        ObjectInputStream ois = new ObjectStreams.CacheObjectInputStream( fastByteArrayInputStream );)
        {
            fontAttributes = (HashMap<TextAttribute, Object>)ois.readObject();
            // The key is only set after the map has been read successfully.
            generalFontKey = PersistenceKey.create( key );
        }
        catch( ClassNotFoundException e )
        {
            throw new IOException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput objectOutput ) throws IOException
    {
        PersistenceKey persistenceKey = getGeneralFontPersistenceKey();
        // The key must be non-null here; a null key throws NullPointerException.
        byte[] keyBytes = persistenceKey.keyValue().getBytes( StandardCharsets.UTF_8 );
        objectOutput.writeInt( keyBytes.length );
        objectOutput.write( keyBytes );
        // The nested ObjectOutputStream gives the attributes their own stream header, so
        // readExternal can decode them from the byte array alone.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream( byteArrayOutputStream);)
        {
            objectOutputStream.writeObject( getFontAttributes() );
            byte[] attributes = byteArrayOutputStream.toByteArray();
            objectOutput.writeInt( attributes.length );
            objectOutput.write( attributes );
        }
        objectOutput.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory()
    {
        // estimated size of the map plus its entries
        long size = 48 + fontAttributes.size() * 48;
        // For example, a 10-character key adds 32 + 10 * 2 = 52, and 3 attributes add 48 + 3 * 48
        // = 192.
        if( generalFontKey != null)
        {
            // String + char[]
            // 32 + 2 * length
            size += 32 + generalFontKey.keyValue().length() * 2;
        }
        return size;
    }

}
