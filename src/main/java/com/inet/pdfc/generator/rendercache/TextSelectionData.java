package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Wrapper class for a list of TextSelection data objects
 *
 */
@JsonData
public class TextSelectionData implements InetSerializable<TextSelectionData, TextSelectionSerializer>, MemorySize,
                               Serializable
{
    private static final TextSelectionSerializer SERIALIZER = new TextSelectionSerializer();

    /**
     * This is a list of {@link TextInfoImpl} objects which contain TextSelection data
     */
    private List<TextInfoImpl> data;

    @SuppressWarnings("FieldCanBeLocal")
    private transient int memSize; // calculated in getSizeInMemory()

    /**
     * Default constructor
     */
    public TextSelectionData()
    {
    }

    /**
     * Constructor that uses the given list.
     * @param data List to add the TextSelection data from
     */
    public TextSelectionData( @Nonnull List<TextInfoImpl> data )
    {
        this.data = data;
    }

    /**
     * Get TextSelection data list for direct access
     * @return this list of {@link TextInfoImpl} objects which contain TextSelection data
     */
    public @Nonnull List<TextInfoImpl> getData()
    {
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextSelectionSerializer getSerializer()
    {
        return SERIALIZER;
    }

    @Override
    public long getSizeInMemory()
    {
        // The cached size is never reset, so changes to the list after the first call are not
        // reflected.
        if( memSize > 0 )
        {
            return memSize;
        }
        try
        {
            // Starting at 1 keeps an empty list nonzero, so the cached value is reused.
            int size = 1;
            for( TextInfoImpl ti : data )
            {
                size += 40;
                // Estimate per entry: label chars at 6 bytes, each area as four 8-byte values,
                // font name chars at 2 bytes. Example: label of 10, 2 areas, font of 5 gives 40 +
                // 60 + 64 + 10 = 174.
                size += (ti.getLabel().length() * 6) + (ti.getAreas().size() * (4 * 8)) + (ti.getFontname().length() * 2);
            }
            memSize = size;
            return size;
        }
        catch( Exception ex )
        {
            // Fallback when an entry's label, areas or font name cannot be measured; the result is
            // not cached.
            return data.size() * 800;
        }
    }
}
