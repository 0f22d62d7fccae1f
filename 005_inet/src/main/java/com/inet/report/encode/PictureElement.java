package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 
 * decode and try to draw an java.awt.image
 * 
 */
public abstract class PictureElement implements Decoder
{

    protected byte[] data;

    protected int dataStart;

    protected int dataLength;

    private transient Image cache;

    private transient int cacheW, cacheH;

    //see PictureElement.hashCode()
    private transient int hashCache = 0;

    /**
     * creates an empty picture element
     */
    public PictureElement()
    {
    }

    /**
     * create a PictureElement
     * 
     * @param data
     *            the data which is encoded
     * @param dataStart
     *            the first position
     * @param dataLength
     *            the number of valid bytes
     */
    PictureElement( byte[] data, int dataStart, int dataLength )
    {
        this.data = data;
        this.dataStart = dataStart;
        this.dataLength = dataLength;
    }

    /**
     * sets the data to an pre-initializes PictureElement
     * 
     * @param data
     *            the data which is encoded
     * @param dataStart
     *            the first position
     * @param dataLength
     *            the number of valid bytes
     */
    public void setData( byte[] data, int dataStart, int dataLength )
    {
        this.data = data;
        this.dataStart = dataStart;
        this.dataLength = dataLength;
    }

    /**
     * returns the data which is encoded
     * 
     * @return byte[] le data
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * maybe calls the decoder if !cache, and also caches the image
     * 
     * @param iWidth
     *            the width of the image on the sheet
     * @param iHeight
     *            the height of the image on the sheet
     */
    private synchronized void renderImage( int iWidth, int iHeight )
    {
        if( cache == null || iWidth != cacheW || iHeight != cacheH )
        {
            try
            {
                cache = decodeImage( iWidth, iHeight );

                cacheW = iWidth;
                cacheH = iHeight;
            }
            catch( Exception ex )
            {
                BaseUtils.error( ex );

                cache = DecoderFactory.getErrorImage( ex.getLocalizedMessage(), iWidth, iHeight );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getXScale()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getYScale()
    {
        return 1;
    }

    /**
     * returns the Image on request, bcs. the PictElement can decode the data if also required
     * 
     * @param width
     *            the width of the image on the sheet
     * @param height
     *            the height of the image on the sheet
     * @return the decoded image
     */
    @Override
    public Image getImage( int width, int height )
    {
        if( cache == null || width != cacheW || height != cacheH )
        {
            renderImage( width, height );
        }

        return cache;
    }

    /**
     * returns the width of the image in twips
     * 
     * @return the width of the image in twips
     */
    @Override
    public int getWidth()
    {
        // pixels at 96 dpi to twips
        return getImage( 100, 100 ).getWidth( null ) * 15;
    }

    /**
     * returns the height of the image in twips
     * 
     * @return the height of the image in twips
     */
    @Override
    public int getHeight()
    {
        return getImage( 100, 100 ).getHeight( null ) * 15;
    }

    /**
     * sub-classes of PictureElement decode their given data to an image on this method call
     * 
     * should not throw an exception, but return something similar
     * 
     * @param iWidth
     *            the width of the image on the sheet
     * @param iHeight
     *            the height of the image on the sheet
     * @return an Image
     */
    abstract Image decodeImage( int iWidth, int iHeight ) throws Exception;

    /**
     * saves the PictElement in a serializable form
     * 
     * @param oOutput
     *            the ObjectOutput to write the data
     * @throws IOException
     *             if the write falls
     */
    @Override
    public void writeExternal( ObjectOutput oOutput ) throws IOException
    {
        oOutput.writeObject( data );
        oOutput.writeInt( dataStart );
        oOutput.writeInt( dataLength );
    }

    /**
     * reads the PictElement from serializable form
     * 
     * @param oInput
     *            the ObjectInput to read the data
     * @throws IOException
     *             if the read falls
     * @throws ClassNotFoundException
     *             if the read falls
     */
    @Override
    public void readExternal( ObjectInput oInput ) throws IOException, ClassNotFoundException
    {
        data = (byte[])oInput.readObject();
        dataStart = oInput.readInt();
        dataLength = oInput.readInt();
    }

    /**
     * caches internaly the expensive hash_code calculation
     * 
     * @return int hash
     */
    @Override
    public int hashCode()
    {
        if( hashCache != 0 )
        {
            return hashCache;
        }

        for( int i = 0; i < data.length; i++ )
        {
            hashCache = (hashCache << 5) - hashCache + data[i];
        }
        return hashCache;
    }

    /**
     * returns true if two PictureElements has the same data
     * 
     */
    @Override
    public boolean equals( Object oThis )
    {
        if( oThis.getClass() != getClass() )
        {
            return false;
        }

        PictureElement pictThis = (PictureElement)oThis;

        if( pictThis.hashCode() != hashCode() )
        {
            return false;
        }

        if( pictThis.data.length != data.length )
        {
            return false;
        }

        for( int i = 0; i < data.length; i++ )
        {
            if( pictThis.data[i] != data[i] )
            {
                return false;
            }
        }

        return true;
    }
}
