package com.inet.report.schedule.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipException;

/**
 * Output stream that writes entries in the ZIP file format.
 */
public class ZipWriter extends DeflaterOutputStream
{
    /**
     * Optional default encoding
     */
    private static String defaultEncoding = null;

    /**
     * Possible fallback encodings
     */
    private static String[][] encodingFallbacks = { { "Cp1250", "Cp858" }, { "Cp1251", "Cp855" }, { "Cp1252", "Cp858" },
            { "Cp850", "Cp858" }, { "Cp1253", "Cp737" }, { "Cp1254", "Cp857" }, { "Cp1255", "Cp862" },
            { "Cp1256", "Cp720" }, { "Cp1257", "Cp775" } };

    /**
     * Picks the platform's default encoding for entry names and comments. An encoding listed first
     * in a pair of encodingFallbacks is replaced by its partner.
     */
    static
    {
        HashMap<String, String> fallbacks = new HashMap<String, String>();
        for (int i = 0; i < encodingFallbacks.length; i++)
        {
            fallbacks.put(encodingFallbacks[i][0], encodingFallbacks[i][1]);
        }
        OutputStreamWriter streamWriter = null;
        // The writer is created only to read the platform default encoding name. Nothing is
        // written to it.
        streamWriter = new OutputStreamWriter(new ByteArrayOutputStream());
        String encoding = streamWriter.getEncoding();
        try
        {
            streamWriter.close();
        }
        catch( IOException e )
        {
            // ignore it
        }
        if (encoding == null)
        {
            encoding = "Cp858";
        }
        String fallback = (String)fallbacks.get(encoding);
        if (fallback != null)
        {
            encoding = fallback;
        }
        defaultEncoding = encoding;
    }

    /**
     * Helper, a 0 as ZipShort.
     */
    private static final byte[] SHORT_ZERO = {0, 0};

    /**
     * Helper, a 0 as ZipLong.
     */
    private static final byte[] LONG_ZERO = {0, 0, 0, 0};

    /**
     * Local file header signature.
     */
    protected static final ZipLong LOCAL_FILE_HEADER_SIG = new ZipLong(67324752L);
    /**
     * Data descriptor signature.
     */
    protected static final ZipLong DATA_DESCRIPTOR_SIG = new ZipLong(134695760L);
    /**
     * Central file header signature.
     */
    protected static final ZipLong CENTRAL_FILE_HEADER_SIG = new ZipLong(33639248L);
    /**
     * End of central dir signature.
     */
    protected static final ZipLong END_OF_CENTRAL_DIR_SIG = new ZipLong(101010256L);

    /**
     * DOS time used for dates before 1980.
     */
    private static final ZipLong DOS_EPOCH_TIME = new ZipLong(8448L);

    /**
     * Convert java time to DOS time.
     */
    protected static ZipLong toDosTime(Date time)
    {
        // Uses the default time zone, so the stored DOS time is local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, while DOS time counts them from 1.
        int month = cal.get(Calendar.MONTH) + 1;
        // DOS dates cannot hold years before 1980, so all older times map to one fixed value.
        if (year < 1980)
        {
            return DOS_EPOCH_TIME;
        }

        // Bit layout: year-1980 in bits 25-31, month in 21-24, day in 16-20, hour in 11-15, minute
        // in 5-10 and seconds/2 in 0-4. Seconds are halved, so 47 s is stored as 23 and reads back
        // as 46. From year 2044 the int turns negative, but the four masked bytes keep the same
        // bit pattern.
        long value = ((year - 1980) << 25 | month << 21 | cal.get(Calendar.DAY_OF_MONTH) << 16
                | cal.get(Calendar.HOUR_OF_DAY) << 11 | cal.get(Calendar.MINUTE) << 5 | cal.get(Calendar.SECOND) >> 1);
        byte[] result = new byte[4];
        // Bytes are stored little-endian, lowest byte first.
        result[0] = (byte)(value & 0xFFL);
        result[1] = (byte)((value & 0xFF00L) >> 8);
        result[2] = (byte)((value & 0xFF0000L) >> 16);
        result[3] = (byte)((value & 0xFF000000L) >> 24);
        return new ZipLong(result);
    }

    private String zipComment = "";

    /**
     * -1 equals Deflater.DEFAULT_COMPRESSION. It is applied to the deflater for every deflated
     * entry.
     */
    private int compressionLevel = -1;

    /**
     * Method 8 is deflate and 0 is stored. Entries with method -1 get this one.
     */
    private int defaultMethod = 8;

    /**
     * Holds all entries written so far
     */
    private final ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();

    /**
     * CRC of the data of the current entry.
     */
    private final CRC32 crc = new CRC32();

    /**
     * Count the bytes written
     */
    private long bytesWritten;

    /**
     * Value of bytesWritten where the current entry's data begins. Stored entries check their
     * declared size against it.
     */
    private long localDataStart;

    /**
     * Offset for CEN data.
     */
    private ZipLong centralDirOffset = new ZipLong(0);

    /**
     * Size of the central directory in bytes.
     */
    private ZipLong centralDirSize = new ZipLong(0);

    /**
     * Offset of each entry's local file header, needed when the central directory is written.
     */
    private final Hashtable<ZipEntry, ZipLong> entryOffsets = new Hashtable<ZipEntry, ZipLong>();

    private String encodingName = ZipWriter.defaultEncoding;

    /**
     * Contains the entry that is currently written
     */
    private ZipEntry currentEntry;

    /**
     * True once finish has written the central directory.
     */
    private boolean centralDirWritten;

    /**
     * @param out the {@link java.io.OutputStream} to write to
     */
    public ZipWriter(OutputStream out)
    {
        // nowrap=true produces raw deflate data without the zlib header and checksum, which is
        // what ZIP entries hold.
        super(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
    }

    /**
     * @see java.util.zip.DeflaterOutputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        // super.close() calls finish(), so closing also writes the central directory. The deflater
        // is ended here because DeflaterOutputStream only ends a deflater it created itself.
        super.close();
        if (this.def != null)
        {
            this.def.end();
        }
    }

    /**
     * Closes the current entry.
     * @throws IOException on error
     */
    public void closeEntry() throws IOException
    {
        if (currentEntry == null)
        {
            return;
        }
        // The CRC covers the uncompressed bytes passed to write. It is reset so the next entry
        // starts from zero.
        long crc = this.crc.getValue();
        this.crc.reset();
        if (currentEntry.getMethod() == 8)
        {
            // Drains the deflater so all compressed bytes reach the stream before the sizes are
            // read.
            def.finish();
            while (!def.finished())
            {
                deflate();
            }
            // Sizes and CRC are only known now. They go into the data descriptor and the central
            // directory.
            this.currentEntry.setSize(def.getTotalIn());
            this.currentEntry.setCompressedSize(def.getTotalOut());
            this.currentEntry.setCrc(crc);
            // reset clears the totals so the next entry's sizes start at zero.
            this.def.reset();
            // Deflated bytes bypass the counting in write, so they are added here in one step.
            this.bytesWritten += currentEntry.getCompressedSize();
        }
        else
        {
            // Stored entries had their CRC and size written up front in the local header, so the
            // data must match what was declared.
            if (currentEntry.getCrc() != crc)
            {
                throw new ZipException("bad CRC checksum for entry " + currentEntry.getName() + ": "
                        + Long.toHexString(currentEntry.getCrc()) + " instead of " + Long.toHexString(crc));
            }
            if (currentEntry.getSize() != bytesWritten - localDataStart)
            {
                throw new ZipException("bad size for entry " + currentEntry.getName() + ": " + currentEntry.getSize()
                        + " instead of " + (bytesWritten - localDataStart));
            }
        }
        // Writes nothing for stored entries.
        writeDataDescriptor(currentEntry);
        currentEntry = null;
    }

    /**
     * Closes the current entry and writes the central directory.
     * @throws IOException on error
     */
    @Override
    public void finish() throws IOException
    {
        if (centralDirWritten)
        {
            return;
        }
        closeEntry();
        // The central directory starts where the last entry ended. This relies on every written
        // byte being counted in bytesWritten.
        centralDirOffset = new ZipLong(bytesWritten);
        for (int i = 0, count = entries.size(); i < count; i++)
        {
            writeCentralFileHeader(entries.get(i));
        }
        // The header writers add their byte counts, so this difference is the directory size.
        centralDirSize = new ZipLong(bytesWritten - centralDirOffset.getValue());
        writeEndOfCentralDir();
        centralDirWritten = true;
        entryOffsets.clear();
        entries.clear();
    }

    /**
     * Start a new ZipEntry.
     * 
     * @param entry a {@link com.inet.report.schedule.zip.ZipEntry} to add
     * @throws IOException on error
     */
    public void putNextEntry(ZipEntry entry) throws IOException
    {
        // Any open entry is completed first, including its data descriptor.
        closeEntry();

        this.currentEntry = entry;
        entries.add(currentEntry);
        // -1 marks an unset method or time. Defaults are filled in before the header is written.
        if (currentEntry.getMethod() == -1)
        {
            currentEntry.setMethod(defaultMethod);
        }
        if (currentEntry.getTime() == -1)
        {
            currentEntry.setTime(System.currentTimeMillis());
        }
        // Stored entries have no data descriptor, so their size and CRC must be known before the
        // local header is written.
        if (currentEntry.getMethod() == 0)
        {
            if (currentEntry.getSize() == -1)
            {
                throw new ZipException("uncompressed size is required for STORED method");
            }
            if (currentEntry.getCrc() == -1)
            {
                throw new ZipException("crc checksum is required for STORED method");
            }
            // Stored data is not compressed, so both sizes are equal.
            currentEntry.setCompressedSize(currentEntry.getSize());
        }
        else
        {
            this.def.setLevel(compressionLevel);
        }
        writeLocalFileHeader(currentEntry);
    }

    /**
     * Writes bytes to ZIP entry.
     * @param b the byte array to write
     * @param offset the start position to write from
     * @param length the number of bytes to write
     * @throws IOException on error
     */
    @Override
    public void write(byte[] b, int offset, int length) throws IOException
    {
        // Requires an open entry from putNextEntry, otherwise currentEntry is null. Deflated data
        // goes through the deflater, while stored data goes straight to the underlying stream and
        // is counted here.
        if (currentEntry.getMethod() == 8)
        {
            super.write(b, offset, length);
        }
        else
        {
            out.write(b, offset, length);
            bytesWritten += length;
        }
        // The CRC is taken over the uncompressed input for both methods.
        crc.update(b, offset, length);
    }

    /**
     * Return the encoded string as bytes.
     * @param name the string to encode
     * @return the string as byte array
     * @throws ZipException on error
     */
    protected byte[] getBytes(String name) throws ZipException
    {
        // Null falls back to the platform's default charset.
        if (encodingName == null)
        {
            return name.getBytes();
        }
        else
        {
            try
            {
                return name.getBytes(encodingName);
            }
            catch( UnsupportedEncodingException uee )
            {
                // An unsupported encoding is reported as a ZipException, which keeps the
                // IOException contract.
                throw new ZipException(uee.getMessage());
            }
        }
    }

    /**
     * Writes the "End of central dir record".
     * @throws IOException on error
     */
    protected void writeEndOfCentralDir() throws IOException
    {
        // This is the last record of the archive. bytesWritten is not updated because nothing
        // follows.
        out.write(END_OF_CENTRAL_DIR_SIG.getBytes());
        // number of this disk
        out.write(SHORT_ZERO);
        // disk number of start of central directory
        out.write(SHORT_ZERO);
        // The archive uses a single disk, so entries on this disk equal total entries.
        byte[] num = new ZipShort(entries.size()).getBytes();
        // number of entries on this disk
        out.write(num);
        // number of entries
        out.write(num);
        // size of central directory
        out.write(centralDirSize.getBytes());
        // Offset of central directory on this disk
        out.write(centralDirOffset.getBytes());

        byte[] data = getBytes(zipComment);
        // zipfile comment length
        out.write(new ZipShort(data.length).getBytes());
        // zipfile comment
        out.write(data);
    }

    /**
     * Writes the central file header entry.
     * @param ze the entry to write
     * @throws IOException on error
     */
    protected void writeCentralFileHeader(ZipEntry ze) throws IOException
    {
        // The fixed part is 46 bytes (4+2+4+2+4+12+2+2+2+2+2+4+4), followed by name, extra field
        // and comment. Every field must be counted here, or finish computes a wrong directory
        // size.
        out.write(CENTRAL_FILE_HEADER_SIG.getBytes());
        bytesWritten += 4;

        // version made by
        out.write(new ZipShort(20).getBytes());
        bytesWritten += 2;

        // Flag value 8 (bit 3) tells readers that CRC and sizes follow the data in a data
        // descriptor. It must match the local header.
        if (ze.getMethod() == 8)
        {
            // version needed to extract
            out.write(new ZipShort(20).getBytes());
            // general purpose bit flag
            out.write(new ZipShort(8).getBytes());
        }
        else
        {
            // version needed to extract
            out.write(new ZipShort(10).getBytes());
            // general purpose bit flag
            out.write(SHORT_ZERO);
        }
        bytesWritten += 4;

        // compression method
        out.write(new ZipShort(ze.getMethod()).getBytes());
        bytesWritten += 2;

        // last mod. time and date
        out.write(toDosTime(new Date(ze.getTime())).getBytes());
        bytesWritten += 4;

        // CRC
        // compressed length
        // uncompressed length
        out.write(new ZipLong(ze.getCrc()).getBytes());
        out.write(new ZipLong(ze.getCompressedSize()).getBytes());
        out.write(new ZipLong(ze.getSize()).getBytes());
        // The central header holds the final values, even for deflated entries whose local header
        // holds zeros.
        bytesWritten += 12;

        byte[] name = getBytes(ze.getName());

        // filename length
        out.write(new ZipShort(name.length).getBytes());
        bytesWritten += 2;

        // extra field length
        byte[] extra = ze.getCentralDirectoryExtra();
        out.write(new ZipShort(extra.length).getBytes());
        bytesWritten += 2;

        // file comment length
        String comm = ze.getComment();
        if (comm == null)
        {
            comm = "";
        }
        byte[] commentBytes = getBytes(comm);
        out.write(new ZipShort(commentBytes.length).getBytes());
        bytesWritten += 2;

        // disk number start
        out.write(SHORT_ZERO);
        bytesWritten += 2;

        // internal file attributes
        out.write(new ZipShort(ze.getInternalAttributes()).getBytes());
        bytesWritten += 2;

        // external file attributes
        out.write(new ZipLong(ze.getExternalAttributes()).getBytes());
        bytesWritten += 4;

        // relative offset of LFH

        out.write(entryOffsets.get(ze).getBytes());
        bytesWritten += 4;

        // file name
        out.write(name);
        bytesWritten += name.length;

        // extra field
        out.write(extra);
        bytesWritten += extra.length;

        // file comment
        out.write(commentBytes);
        bytesWritten += commentBytes.length;
    }

    /**
     * Writes the data descriptor entry.
     * @param ze the entry to write
     * @throws IOException on error
     */
    protected void writeDataDescriptor(ZipEntry ze) throws IOException
    {
        // Only deflated entries carry a descriptor. Stored entries have their values in the local
        // header.
        if (ze.getMethod() != 8)
        {
            return;
        }
        out.write(DATA_DESCRIPTOR_SIG.getBytes());
        // crc
        // compressed size
        // uncompressed size
        out.write(new ZipLong(currentEntry.getCrc()).getBytes());
        out.write(new ZipLong(currentEntry.getCompressedSize()).getBytes());
        out.write(new ZipLong(currentEntry.getSize()).getBytes());
        // Signature plus three four-byte values makes 16 bytes.
        bytesWritten += 16;
    }

    /**
     * Writes the local file header entry.
     * @param ze the entry to write
     * @throws IOException on error
     */
    protected void writeLocalFileHeader(ZipEntry ze) throws IOException
    {
        // The offset is taken before the signature, so it points at the start of the header.
        entryOffsets.put(ze, new ZipLong(bytesWritten));

        // The fixed part is 30 bytes (4+4+2+4+12+2+2), followed by name and extra field.
        out.write(LOCAL_FILE_HEADER_SIG.getBytes());
        bytesWritten += 4;

        if (ze.getMethod() == 8)
        {
            // version needed to extract
            out.write(new ZipShort(20).getBytes());
            // general purpose bit flag
            out.write(new ZipShort(8).getBytes());
        }
        else
        {
            // version needed to extract
            out.write(new ZipShort(10).getBytes());
            // general purpose bit flag
            out.write(SHORT_ZERO);
        }
        bytesWritten += 4;

        // compression method
        out.write(new ZipShort(ze.getMethod()).getBytes());
        bytesWritten += 2;

        // last mod. time and date
        out.write(toDosTime(new Date(ze.getTime())).getBytes());
        bytesWritten += 4;

        // CRC
        // compressed length
        // uncompressed length
        if (ze.getMethod() == 8)
        {
            // CRC and sizes are unknown until closeEntry, so zeros go here and the data descriptor
            // carries the real values.
            out.write(LONG_ZERO);
            out.write(LONG_ZERO);
            out.write(LONG_ZERO);
        }
        else
        {
            out.write(new ZipLong(ze.getCrc()).getBytes());
            // For stored entries the compressed and uncompressed sizes are equal.
            out.write(new ZipLong(ze.getSize()).getBytes());
            out.write(new ZipLong(ze.getSize()).getBytes());
        }
        bytesWritten += 12;

        byte[] name = getBytes(ze.getName());

        // filename length
        out.write(new ZipShort(name.length).getBytes());
        bytesWritten += 2;

        // extra field length
        byte[] extra = ze.getLocalFileDataExtra();
        out.write(new ZipShort(extra.length).getBytes());
        bytesWritten += 2;

        // file name
        out.write(name);
        bytesWritten += name.length;

        // extra field
        out.write(extra);
        bytesWritten += extra.length;

        // Entry data starts right after the header.
        localDataStart = bytesWritten;
    }

}
