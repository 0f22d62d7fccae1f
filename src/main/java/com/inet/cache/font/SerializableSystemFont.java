package com.inet.cache.font;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;

import java.awt.Font;

/**
 * A system font which is serializable but contains no data as it only stores
 * meta data.
 * The reason is system fonts are already available and therefore the font is
 * constructed via the meta data below.
 * 
 * Now the same system font is easily recreated.
 * 
 */
public class SerializableSystemFont extends Font implements InetSerializable<SerializableSystemFont, SystemFontSerializer>, MemorySize
{

    private static final SystemFontSerializer serializer = new SystemFontSerializer();

    /**
     * Creates a font with the specified <code>name</code>, <code>style</code>
     * and point <code>size</code>.
     * 
     * @param name the font name. This can be a font face name or a font family
     *            name. See {@link #getFamily} and {@link #getFontName} for
     *            more information about the difference between family and font
     *            face names and the difference between logical font and
     *            physical font names.
     * @param style the style constant for the <code>Font</code>
     * @param size the point size of the <code>Font</code>
     * @see java.awt.GraphicsEnvironment#getAllFonts
     * @see java.awt.GraphicsEnvironment#getAvailableFontFamilyNames
     */
    public SerializableSystemFont( String name, int style, int size )
    {
        // This builds a plain Font first and copies it. AWT resolves the name, and an unknown name
        // falls back to a default font instead of failing.
        super( new Font( name, style, size ) );
    }

    /**
     * Creates a new {@link SerializableSystemFont} from an existing
     * {@link Font}.
     * 
     * @param font the {@link Font} to wrap with the functionality of this
     *            class.
     */
    public SerializableSystemFont( Font font )
    {
        // All attributes of the given font are copied, but SystemFontSerializer persists only
        // name, style and size. Anything else, such as a transform, is lost on reload.
        super( font );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SystemFontSerializer getSerializer()
    {
        return serializer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory()
    {
        // estimated fixed size plus the characters of the name
        return 144 + 2 * getName().length();
    }

}
