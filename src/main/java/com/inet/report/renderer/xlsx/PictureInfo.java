package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image of the workbook with its bounds on the sheet. Pictures with the same image id share one media part
 * {@code xl/media/image<id>.png}; the image id is also the id of the image relationship.
 */
class PictureInfo
{
    private final SheetXmlWriter writer;

    private final Image image;

    private final String hyperlink;

    private final Rectangle originalBounds;

    private final Rectangle cropBounds;

    private final int index;

    private int imageId;

    private int relId = -1;

    /**
     * Creates a picture.
     * @param writer the workbook writer
     * @param image the image
     * @param hyperlink the link target or null
     * @param originalBounds the bounds of the whole image
     * @param cropBounds the visible part of the image
     */
    PictureInfo( SheetXmlWriter writer, Image image, String hyperlink, Rectangle originalBounds, Rectangle cropBounds )
    {
        this.writer = writer;
        this.image = image;
        this.hyperlink = hyperlink;
        this.originalBounds = originalBounds != null ? originalBounds : new Rectangle();
        this.cropBounds = cropBounds != null ? cropBounds : this.originalBounds;
        this.index = writer.getPictures().size();
    }

    Image getImage()
    {
        return image;
    }

    int getImageId()
    {
        return imageId;
    }

    void setImageId( int imageId )
    {
        this.imageId = imageId;
    }

    /**
     * @return the relationship id of the image, which is the image id
     */
    int getRelationId()
    {
        return imageId;
    }

    /**
     * @return the position of the picture in the workbook's picture list, counted from 0
     */
    int getIndex()
    {
        return index;
    }

    Rectangle getBounds()
    {
        return originalBounds;
    }

    Rectangle getOriginalBounds()
    {
        return originalBounds;
    }

    Rectangle getCropBounds()
    {
        return cropBounds;
    }

    boolean hasHyperlink()
    {
        return hyperlink != null && !hyperlink.isEmpty();
    }

    String getHyperlink()
    {
        return hyperlink;
    }

    /**
     * @return the relationship id of the hyperlink; taken from the writer on the first call
     */
    int getRelId()
    {
        if( relId < 0 )
        {
            relId = writer.nextRelationId();
        }
        return relId;
    }

    /**
     * Writes the image as PNG media part of this picture's image id.
     * @param img the image to write
     * @throws ReportException if the image can't be encoded or written
     */
    void writeImage( Image img ) throws ReportException
    {
        if( img == null )
        {
            return;
        }
        BufferedImage buffered;
        if( img instanceof BufferedImage )
        {
            buffered = (BufferedImage)img;
        }
        else
        {
            int w = Math.max( 1, img.getWidth( null ) );
            int h = Math.max( 1, img.getHeight( null ) );
            buffered = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
            buffered.getGraphics().drawImage( img, 0, 0, null );
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try
        {
            ImageIO.write( buffered, "png", png );
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        writer.beginPart( "xl/media/image" + imageId + ".png" );
        writer.write( png.toByteArray() );
        writer.endPart();
    }
}
