package com.inet.viewer.archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One section of the locally cached report data.
 */
public abstract class ArchiveSection
{
    private final String name;


    /**
     * de-activate the default constructor
     */
    @SuppressWarnings("unused")
    private ArchiveSection()
    {
        // The final field must be assigned even in this unused constructor; subclasses have to
        // pass a name through the protected constructor.
        this.name = null;
    }


    /**
     * Create a new section with the passed name.
     *
     * @param name name of the section
     */
    protected ArchiveSection( String name )
    {
        this.name = name;
    }


    /**
     * Returns the name of this section
     *
     * @return name
     */
    public String getName()
    {
        return name;
    }


    /**
     * Writes this section.
     *
     * @param stream OutputStream to write to.
     * @throws IOException in case of any IO problem
     */
    public abstract void writeTo( DataOutputStream stream ) throws IOException;


    /**
     * Reads the section from the passed stream.
     *
     * @param stream DataInputStream to read from
     * @throws IOException if an IOException occurs.
     */
    public abstract void readFrom( DataInputStream stream ) throws IOException;


    /**
     * Creates a new section with the passed name.
     *
     * @param name name of the section
     * @return instantiated section; null if the name is unknown
     */
    public static ArchiveSection createSection( final String name )
    {
        // The zip entry name picks the section type. A null name matches nothing, because equals
        // is called on the constant.
        if( InfoSection.INFO_SECTION_NAME.equals( name ) )
        {
            return new InfoSection();
        }
        else if( GroupTreeSection.GROUPTREE_SECTION_NAME.equals( name ) )
        {
            return new GroupTreeSection();
        }

        else if( PageSection.PAGE_SECTION_NAME.equals( name ) )
        {
            return new PageSection();
        }

        else if( FontSection.FONT_SECTION_NAME.equals( name ) )
        {
            return new FontSection();
        }

        // Callers treat null as an entry that is not a section; readArchive skips it unless it is
        // the embedded "data.jra".
        return null;
    }
}
