package com.inet.viewer.archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for the sections of an archive.
 *
 */
public abstract class ArchiveSection {

    private final String name;

    /**
     * A name is required because it is the zip entry name used for writing, and createSection maps
     * it back when reading.
     */
    @SuppressWarnings("unused")
    private ArchiveSection() {
        // disable default constructor
        this.name = null;
    }


    /**
     * Create a new section with the given file name
     *
     * @param name - the file name of this section
     */
    protected ArchiveSection(String name) {
        this.name = name;
    }

    /**
     * Get the file name of this section.
     *
     * @return the file name
     */
    public String getName() {
        return this.name;
    }


    /**
     * Write the contents of this section to the given output stream.
     *
     * @param out - the output stream to write
     * @throws IOException - if an IO error occurs
     */
    public abstract void write(DataOutputStream out) throws IOException;

    /**
     * Read the contents of this section from the given input stream.
     *
     * @param in the input stream to read
     * @throws IOException - if an IO error occurs
     */
    public abstract void read(DataInputStream in) throws IOException;


    /**
     * Create a new archive section using the given name.
     *
     * @param name - the file name of the archive section
     * @return The new ArchiveSection object or <code>null</code> if the file name does not reference a valid section.
     */
    public static ArchiveSection createSection(String name) {
        // These names must match the names the subclasses pass to the super constructor, or a
        // written section is skipped on load. Any other entry name, such as "data.jra", gives
        // null.
        if ("info".equals(name)) {
            return new InfoSection();
        } else if ("grouptree".equals(name)) {
            return new GroupTreeSection();
        } else if ("pages".equals(name)) {
            return new PagesSection();
        } else if ("fonts".equals(name)) {
            return new FontSection();
        }
        return null;
    }
}
