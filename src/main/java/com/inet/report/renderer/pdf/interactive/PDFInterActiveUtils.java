package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.sec.Encrypter;
import com.inet.report.renderer.pdf.writers.Compressor;
import com.inet.report.util.MemoryStream;

/**
 * Util class to create some binary streams. For convenience reasons.
 *
 */
public class PDFInterActiveUtils
{
    /**
     * Get a encoded stream.
     * The byte-arry defining the stream content is encrypted and compressed. Compression always first, if
     * any to minimize data.
     * @param dict the dictionary
     * @param content the content
     * @param applyCompression determines if compression should be applied
     * @param encryption the encryption
     * @param objectNumber is required for encryption
     */
    public static void completeDictAndWriteStream( MemoryStream dict, byte[] content, boolean applyCompression, Encrypter encryption, int objectNumber )
    {
        // The data is compressed before it is encrypted. Encrypted data is close to random and
        // would barely compress.
        if( applyCompression )
        {
            dict.write( Constants.TEXT_FILTER_DEFLATE );
            content = Compressor.compress( content );
        }
        // An object number of 0 skips encryption, because the key is derived per object and needs
        // a real object number.
        if( encryption != null && objectNumber != 0)
        {
            encryption.updateKeyParams( objectNumber, 0 );
            content = encryption.encrypt( content ).toByteArray();
        }
        dict.write( Constants.LENGTH );

        // An empty result is swapped for STREAM_EMPTY before /Length is written, so the length
        // matches the bytes that follow.
        if( content.length == 0 )
        {
            // an empty stream is replaced by a placeholder content
            content = Constants.STREAM_EMPTY;
        }
        dict.writeIntAsString( content.length );
        dict.write( 10 );
        dict.write( Constants.DICT_END );
        dict.write( Constants.STREAM_BEG );
        dict.write( content );
        dict.write( Constants.STREAM_END );
    }
}
