package com.inet.report;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Store summary information for this report. This information is only informative.
 * 
 */
public class SummaryInfo implements Serializable
{

    private String title;

    private String author;

    private String keywords;

    private String subject;

    private String template;

    private String comments;

    private Date lastSaved;

    private Date created;

    /**
     * The decoded image is transient, so after deserialization only thumbnailData remains and
     * getThumbnail rebuilds the image from those bytes on first use.
     */
    private transient BufferedImage thumbnailImage;

    /**
     * This is the PNG or caller-supplied encoding, and the form of the thumbnail that survives
     * serialization. At most one of the two fields is stale at any time, because each setter
     * clears the other.
     */
    private byte[] thumbnailData;

    SummaryInfo()
    {
    }

    /**
     * Get the author.
     * 
     * @return the author.
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * Set the author.
     * 
     * @param author
     *            the author to set.
     */
    public void setAuthor( String author )
    {
        this.author = author;
    }

    /**
     * Get the keywords.
     * 
     * @return the keywords.
     */
    public String getKeywords()
    {
        return keywords;
    }

    /**
     * Set the keywords.
     * 
     * @param keywords
     *            the keywords to set.
     */
    public void setKeywords( String keywords )
    {
        this.keywords = keywords;
    }

    /**
     * Get the comments.
     * 
     * @return the comments.
     */
    public String getComments()
    {
        return comments;
    }

    /**
     * Set the comments.
     * 
     * @param comments
     *            the commentes.
     */
    public void setComments( String comments )
    {
        this.comments = comments;
    }

    /**
     * Get the report title.
     * 
     * @return the report title.
     */
    public String getReportTitle()
    {
        return title;
    }

    /**
     * Set the report title.
     * 
     * @param title
     *            title the report title.
     */
    public void setReportTitle( String title )
    {
        this.title = title;
    }

    /**
     * Get the reports subject.
     * 
     * @return the report subject.
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Set the reports subject.
     * 
     * @param subject
     *            the report subject to set.
     */
    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    /**
     * Get the template.
     * 
     * @return the template.
     */
    public String getTemplate()
    {
        return template;
    }

    /**
     * Set the template for this report. You can use this filed to store the original template for this report.
     * 
     * @param template
     *            the template to set.
     */
    public void setTemplate( String template )
    {
        this.template = template;
    }

    /**
     * Get the date of the creation of this report.
     * 
     * @return the created date.
     */
    public Date getCreated()
    {
        return created;
    }

    /**
     * Set the date of the creation of this report.
     * 
     * @param created
     *            the created date.
     */
    public void setCreated( Date created )
    {
        this.created = created;
    }

    /**
     * Get the date of the last modification of this report.
     * 
     * @return the last modification date.
     */
    public Date getLastSaved()
    {
        return lastSaved;
    }

    /**
     * Set the date of the last modification of this report.
     * 
     * @param lastSaved
     *            the last modification date.
     */
    public void setLastSaved( Date lastSaved )
    {
        this.lastSaved = lastSaved;
    }

    /**
     * Set the report preview image. The maximal width/height are 96 pixel. If parameter image is <code>null</code> then
     * set the thumbnail to <code>null</code>.
     * 
     * @param image
     *            An image for the preview.
     */
    public void setThumbnail( Image image )
    {
        // The old bytes are cleared first so that getThumbnailData below re-encodes the new image
        // instead of returning the previous encoding.
        thumbnailData = null;
        if( image == null )
        {
            thumbnailImage = null;
            return;
        }
        int swidth = image.getWidth( null );
        int sheight = image.getHeight( null );
        int swidth2 = swidth;
        int sheight2 = sheight;
        double resize;
        final int max = 96;
        // The longer side is scaled to exactly 96 and the other side keeps the ratio. For example,
        // 300x150 gives resize 3.125 and a 96x48 result. A square image takes the else branch and
        // becomes 96x96. Smaller images are scaled up as well.
        if( swidth > sheight )
        {
            resize = swidth / (double)max;
            swidth2 = max;
            // The cast truncates toward zero, so 100x33 gives 96x31 rather than 96x32.
            sheight2 = (int)( sheight / resize );
        }
        else
        {
            resize = sheight / (double)max;
            sheight2 = max;
            swidth2 = (int)( swidth / resize );
        }
        Image scaledImage = image.getScaledInstance( swidth2, sheight2, Image.SCALE_SMOOTH );
        BufferedImage thumbnail = new BufferedImage( swidth2, sheight2, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics g2d = thumbnail.getGraphics();
        // Transparent areas of the source are filled with white.
        g2d.drawImage( scaledImage, 0, 0, Color.WHITE, null );
        g2d.dispose();
        thumbnailImage = thumbnail;
        // The image is encoded to PNG right away, so the serialized bytes match the new image.
        getThumbnailData();
    }

    /**
     * Get the report preview image. The return image have <code>BufferedImage.TYPE_4BYTE_ABGR</code> as default type.
     * 
     * @return null or the image
     */
    public Image getThumbnail()
    {
        // The image is decoded lazily from the bytes. If an IOException occurs, the bytes are
        // dropped and later calls return null without retrying. If ImageIO finds no reader, it
        // returns null, the bytes are kept, and decoding is tried again on each call.
        if( thumbnailImage == null && thumbnailData != null )
        {
            try
            {
                thumbnailImage = ImageIO.read( new ByteArrayInputStream( thumbnailData ) );
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
                thumbnailData = null;
            }
        }

        return thumbnailImage;
    }

    /**
     * Set the image data of the thumbnail.
     * 
     * @param data
     *            The data of a image.
     */
    public void setThumbnailData( byte[] data )
    {
        // The cached image is dropped so the next getThumbnail decodes these bytes. The array is
        // stored as given, and no check is made that it holds a readable image.
        this.thumbnailImage = null;
        this.thumbnailData = data;
    }

    /**
     * Get the image Data. If only an image is set, it is encoded as PNG.
     * 
     * @return The image Data or null if no thumbnail is set.
     */
    public byte[] getThumbnailData()
    {
        // The image is encoded only when no bytes exist. Bytes set through setThumbnailData are
        // returned unchanged, even if they are not PNG. If encoding fails, null is returned and
        // encoding is tried again on the next call.
        if( thumbnailData == null && thumbnailImage != null )
        {
            try
            {
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                ImageIO.write( thumbnailImage, "png", imageStream );
                thumbnailData = imageStream.toByteArray();
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return thumbnailData;
    }

}
