package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.Compressor;
import com.inet.report.util.MemoryStream;

/**
 * Abstract class for creating a PDF stream objects
 */
public abstract class PDFAbstractStream extends PDFObject
{

    /**
     * creates a new stream
     * 
     * @param context {@link PDFContext} the context of the document
     * @param type {@link Type} type of the destination
     */
    protected PDFAbstractStream( PDFContext context, Type type )
    {
        super( context, type );
    }

    /**
     * returns the data of the stream
     * 
     * @return byte[] the data
     */
    protected abstract byte[] getData();

    @Override
    protected void writeInternal( MemoryStream out )
    {
        assert getContext() != null : "Stream muss immer indirekt sein!"; //NOT_LOCALIZABLE
        out.write( Constants.DICT_BEG );
        byte[] data = getData();
        //need to compress before encryption
        if( isCompression() )
        {
            // The data is deflated before it is encrypted, because a reader decrypts first and
            // then inflates.
            out.write( Constants.TEXT_FILTER_DEFLATE );
            data = Compressor.compress( data );
        }
        // Data of an object whose id is 0 is written unencrypted.
        if( getContext().getEncrypter() != null && getObjectIDInt() != 0 )
        {
            //we need to setup the updating key for each stream!
            int objectId = getObjectIDInt();
            // The key comes from the object number and generation 0, which matches the " 0 obj"
            // header.
            getContext().getEncrypter().updateKeyParams( objectId, 0 );
            //and we finally encrypt the data
            data = getContext().getEncrypter().encrypt( data ).toByteArray();
        }
        // /Length must be the size after compression and encryption, so it is written only now.
        out.write( Constants.LENGTH );
        out.writeIntAsString( data.length );
        out.write( '\n' );
        // Subclass entries go after /Length and before >>.
        writeDictionary( out );
        out.write( Constants.DICT_END );
        out.write( Constants.STREAM_BEG );
        // An empty stream is written as a single "n", while /Length stays 0.
        if( data.length == 0 )
        {
            out.write( Constants.STREAM_EMPTY );
        }
        else
        {
            out.write( data );
        }
        out.write( Constants.STREAM_END );

    }

    /**
     * The stream implementation can add some additional entries.
     * 
     * @param out {@link MemoryStream} Buffer to write the entries.
     */
    protected void writeDictionary( MemoryStream out )
    {
        //do nothing here, subclass can overwrite
    }

    /**
     * returns true if the compression is set in the config
     * 
     * @return {@link Boolean}
     */
    protected boolean isCompression()
    {
        return getContext().getConfig().isCompression();
    }

}
