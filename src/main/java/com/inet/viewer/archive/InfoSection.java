package com.inet.viewer.archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Section that contains the meta information about the stored document.
 *
 */
public final class InfoSection extends ArchiveSection {

    /**
     * These three ASCII bytes are written with a length prefix, and read checks both the length
     * and the bytes.
     */
    private static final byte[] magic = "JRA".getBytes();

    private String ccVersion;
    private String archiveVersion;


    public InfoSection() {
        super("info");
    }


    public InfoSection(String ccVersion, String archiveVersion) {
        super("info");
        this.ccVersion = ccVersion;
        this.archiveVersion = archiveVersion;
    }

    /**
     * Get the CC version of the stored document.
     *
     * @return the CC version
     */
    public String getCcVersion() {
        return this.ccVersion;
    }

    /**
     * Get the version of the archive format.
     *
     * @return the archive version
     */
    public String getArchiveVersion() {
        return this.archiveVersion;
    }


    /**
     * The format is an int magic length, the magic bytes, then the CC version and the archive
     * version as modified UTF-8.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(magic.length);
        out.write(magic);
        out.writeUTF(this.ccVersion);
        out.writeUTF(this.archiveVersion);
        out.flush();
    }

    public void read(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The length is checked before the array is allocated, so corrupt data cannot request a
        // huge buffer.
        if (length != magic.length) {
            throw new IOException("Invalid magic ID");
        }
        byte[] m = new byte[length];
        in.readFully(m);
        // Comparing three bytes is enough because the length check above guarantees exactly
        // magic.length (3) bytes.
        if (m[0] == magic[0] && m[1] == magic[1] && m[2] == magic[2]) {
            this.ccVersion = in.readUTF();
            this.archiveVersion = in.readUTF();
        } else {
            throw new IOException("Invalid magic ID");
        }
    }
}
