package com.inet.persistence.crypto;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.Encryption;
import com.inet.logging.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Data for the encryption or decyrption algorithm
 */
@InternalApi
public class EncryptionData {

    public static final byte[]  PREFIX                = "%inetEnc-".getBytes( StandardCharsets.UTF_8 );

    public static final int     CURRENT_VERSION       = 1;

    /**
     * Upper limit for the name and custom-data lengths read from a header. It is also the mark
     * limit, so reset still works after a header of that size is read.
     */
    public static final int     CUSTOM_DATA_SIZE_LIMIT = 100_000;

    private String              algorithm;

    private boolean             encrypted     = false;

    private int                 version       = CURRENT_VERSION;

    private byte[]              customData;

    private int                 headerSize    = -1;

    private EncryptionData( String algorithm ) {
        this.algorithm = algorithm;
        // A null algorithm means "not encrypted". For such an instance getFileHeader is empty and
        // the header size is 0.
        encrypted = algorithm != null;
        headerSize = getFileHeader().length;
    }

    /**
     * Create encryption data
     *
     * @param algorithm name of the algorithm the cipher
     * @param customData additonal data that can be written to a file header.
     * @return new instance
     */
    public static EncryptionData create( String algorithm, byte[] customData ) {
        EncryptionData data = new EncryptionData( algorithm );
        data.setCustomData( customData );
        return data;
    }

    /**
     * Read the header information from a stream. If no header information can be found the
     * {@link #isEncrypted()} method will return false and the stream position is reset
     *
     * @param stream source input stream
     * @return new instance
     * @throws IOException
     */
    public static EncryptionData get( InputStream stream ) throws IOException {
        EncryptionData data = new EncryptionData( null );
        data.readHeader( stream );
        return data;
    }

    /**
     *
     * @param header header bytes of a encrypted file.
     * @return new instance
     */
    public static EncryptionData get( byte[] header ) {
        EncryptionData data = new EncryptionData( null );
        FastByteArrayInputStream fbin = new FastByteArrayInputStream( header );
        try {
            data.readHeader( fbin );
        } catch( IOException ex ) {
            // That should not happen when reading a byte array
            LogManager.getApplicationLogger().error( ex );
        }
        return data;
    }

    /**
     * Get the file header that should be written before the encrypted file content
     *
     * @return the header bytes, empty if not encrypted
     */
    public byte[] getFileHeader() {
        FastByteArrayOutputStream fbout = new FastByteArrayOutputStream();
        try {
            writeHeader( fbout );
        } catch( IOException ex ) {
            // That should not happen when writing a byte array
            LogManager.getApplicationLogger().error( ex );
        }
        return fbout.toByteArray();
    }

    /**
     * Writes the header to the stream. If {@link #isEncrypted()} is false then nothing is written.
     *
     * @param out the stream on which the header is written
     * @exception IOException if an I/O error has occurred.
     */
    public void writeHeader( OutputStream out ) throws IOException {
        if( !encrypted ) {
            return;
        }
        DataOutputStream dout = new DataOutputStream( out );
        dout.write( PREFIX );
        dout.writeInt( version );
        // The algorithm name is stored in the header through Encryption.encrypt and is reversed by
        // Encryption.decrypt when the header is read.
        byte[] encryption = Encryption.encrypt( algorithm ).getBytes( StandardCharsets.UTF_8 );
        dout.writeInt( encryption.length );
        dout.write( encryption );
        if( customData != null ) {
            dout.writeInt( customData.length );
            dout.write( customData );
        } else {
            // A length of 0 marks missing custom data. On read it comes back as an empty array,
            // not null.
            dout.writeInt( 0 );
        }
    }

    private void readHeader( InputStream in ) throws IOException {
        int bytesRead = 0;
        // Marks the start so any failed check can return the stream to where it began. The mark is
        // only valid within the limit.
        in.mark( CUSTOM_DATA_SIZE_LIMIT );
        encrypted = false;
        byte[] prefix = new byte[PREFIX.length];
        in.readNBytes( prefix, 0, prefix.length );
        if( !Arrays.equals( PREFIX, prefix ) ) {
            in.reset();
            return;
        }
        // The header size is counted up field by field: prefix, version int, name length int, name
        // bytes, data length int, then data bytes.
        bytesRead += prefix.length;

        DataInputStream din = new DataInputStream( in );
        version = din.readInt();
        bytesRead += 4;
        int nameLength = din.readInt();
        bytesRead += 4;
        // Negative and oversized lengths are both rejected.
        if( nameLength < 0 || nameLength > CUSTOM_DATA_SIZE_LIMIT ) {
            // reject oversized lengths to prevent OOM errors on invalid data
            in.reset();
            return;
        }
        byte[] name = new byte[nameLength];
        int innerRead = din.readNBytes( name, 0, nameLength );
        bytesRead += innerRead;
        if( innerRead < nameLength ) {
            in.reset();
            return;
        }
        // If the data length is rejected or the data is short after this point, the algorithm
        // stays set but encrypted is false.
        algorithm = Encryption.decrypt( new String( name ) );
        int dataLength = din.readInt();
        bytesRead += 4;
        if( dataLength < 0 || dataLength > CUSTOM_DATA_SIZE_LIMIT ) {
            // reject oversized lengths to prevent OOM errors on invalid data
            in.reset();
            return;
        }
        customData = new byte[dataLength];
        innerRead = din.readNBytes( customData, 0, dataLength );
        bytesRead += innerRead;
        if( innerRead < dataLength ) {
            in.reset();
            return;
        }
        headerSize = bytesRead;
        encrypted = true;
    }

    /**
     * Returns true if encrypted data was found. This means the data would be encrypted if writing if {@link #create(String, byte[])} was used.
     * If false is returned the used algorithm and additional data are set to their default values.
     *
     * @return true if encrypted data was found.
     * @see #create(String, byte[])
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Get the id of the used algorithm.
     *
     * @return the id, null if no id was set or read.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The version of the header. The version is used to enable compatibility with older versions.
     *
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Some algorithms may need additional data, e.g. a generated salt or an inital vector.
     * This data was stored after decryption before the encrypted content.
     *
     * @return the data or null
     */
    public byte[] getCustomData() {
        return customData;
    }

    /**
     * Set custom data needed to for the decryption of the algorithm. Only to be used before calling the
     {@link #getFileHeader()} or {@link #writeHeader(OutputStream)} method.
     *
     * @param customData custom data needed to for the decryption of the algorithm
     * @see #getCustomData()
     */
    public void setCustomData( byte[] customData ) {
        this.customData = customData;
        // The cached size is dropped because the custom data changes the header length. The next
        // getHeaderSize call recomputes it.
        headerSize = -1;
    }

    /**
     * Get the header size that are used by this file if written to the file header using the
     {@link #getFileHeader()} or {@link #writeHeader(OutputStream)} method. If no header was written then 0 this method will return 0.
     * <br>
     * This is used if a file is checked if it would require encryption.
     *
     * @return the total size of all data from the prefix to custom data.
     */
    public int getHeaderSize() {
        if( headerSize < 0 ) {
            headerSize = getFileHeader().length;
        }
        return headerSize;
    }

}
