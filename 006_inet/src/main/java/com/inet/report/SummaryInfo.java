package com.inet.report;

import com.inet.annotations.PublicApi;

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
 * Summary Info about a report.
 */
@PublicApi
public class SummaryInfo implements Serializable {

    /** Report title. */
    private String reportTitle;

    /** Report author. */
    private String author;

    /** Report keywords. */
    private String keywords;

    /** Report subject. */
    private String subject;

    /** Report template. */
    private String template;

    /** Report comments. */
    private String comments;

    /** Last save time of report. */
    private Date lastSaved;

    /** Creation time. */
    private Date created;

    /** Image preview of report. */
    private transient BufferedImage thumbnailImage;

    /** Image Data for preview of report. */
    private byte[] thumbnailData;

    /**
     * Create a new instance of a SummaryInfo holder.
     */
    SummaryInfo() {
    }

    /**
     * Returns the report's author name.
     * @return the author's name
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Set the report's author name.
     * @param authorName the author's name to set, not <code>null</code>
     */
    public void setAuthor( String authorName ) {
        author = authorName;
    }

    /**
     * Returns the report's keywords.
     * @return the report's keywords
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Set the report's keywords.
     * @param keywords the keywords to set, not <code>null</code>
     */
    public void setKeywords( String keywords ) {
        this.keywords = keywords;
    }

    /**
     * Returns the report's comments.
     * @return the report's comments
     */
    public String getComments() {
        return comments;
    }

    /**
     * Set the report's comments.
     * @param comments the comments to set, not <code>null</code>
     */
    public void setComments( String comments ) {
        this.comments = comments;
    }

    /**
     * Returns the report's title.
     * @return the report's title
     */
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * Set the report's title.
     * @param title the title to set, not <code>null</code>
     */
    public void setReportTitle( String title ) {
        this.reportTitle = title;
    }

    /**
     * Returns the report's subject.
     * @return the report's subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the report's subject.
     * @param subject the subject to set, not <code>null</code>
     */
    public void setSubject( String subject ) {
        this.subject = subject;
    }

    /**
     * Returns the report's template name.
     * @return the report's template name
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Set the report's template.
     * @param template the template to set, not <code>null</code>
     */
    public void setTemplate( String template ) {
        this.template = template;
    }

    /**
     * Returns the report's creation time.
     * @return the report's creation time
     */
    public Date getCreated() {
        return created;
    }

    /**
     * Set the report's creation time.
     * @param createTime the creation time to set, not <code>null</code>
     */
    public void setCreated( Date createTime ) {
        this.created = createTime;
    }

    /**
     * Returns the report's save time.
     * @return the report's save time
     */
    public Date getLastSaved() {
        return lastSaved;
    }

    /**
     * Set the report's save time.
     * @param lastSave the day to set, not <code>null</code>
     */
    public void setLastSaved( Date lastSave ) {
        this.lastSaved = lastSave;
    }

    /**
     * Set the report Thumbnail.
     * @param img The thumbnail image.
     */
    public void setThumbnail( Image img ) {
        // The cached bytes are dropped first, so the getThumbnailData() call at the end encodes
        // the new image instead of returning the old picture's bytes.
        thumbnailData = null;
        if( img == null ) {
            thumbnailImage = null;
            return;
        }
        int width = img.getWidth( null );
        int height = img.getHeight( null );
        int thumbWidth = width;
        int thumbHeight = height;

        // scale the longer side to 96 and keep the aspect ratio
        if( width > height ) {
            // The longer side becomes 96 and the shorter side is truncated. For example, 400x200
            // gives a factor of about 4.17, so the thumbnail is 96x48. Square images take the else
            // branch and become 96x96. Images smaller than 96 are scaled up.
            double imgDouble = width / 96d;
            thumbWidth = 96;
            thumbHeight = (int)( thumbHeight / imgDouble );
        } else {
            double imgDouble = height / 96d;
            thumbHeight = 96;
            thumbWidth = (int)( thumbWidth / imgDouble );
        }
        img = img.getScaledInstance( thumbWidth, thumbHeight, Image.SCALE_SMOOTH );
        BufferedImage thumb = new BufferedImage( thumbWidth, thumbHeight, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics graph = thumb.getGraphics();
        // Transparent areas of the source are painted white, so the ABGR thumbnail comes out
        // opaque wherever the image covers it.
        graph.drawImage( img, 0, 0, Color.WHITE, null );
        graph.dispose();
        thumbnailImage = thumb;
        // PNG bytes are produced eagerly because thumbnailImage is transient and only
        // thumbnailData survives serialization.
        getThumbnailData(); //create the data for the image
    }

    /**
     * Returns the thumbnail as an image.
     * @return the thumbnail or <code>null</code>, if no image was set yet.
     */
    public Image getThumbnail() {
        // After deserialization or setThumbnailData only the bytes exist, so the image is decoded
        // lazily here. If ImageIO.read finds no reader it returns null, the bytes are kept, and
        // decoding is tried again on the next call.
        if( thumbnailImage == null && thumbnailData != null ) {
            try {
                ByteArrayInputStream istream = new ByteArrayInputStream( thumbnailData );
                thumbnailImage = ImageIO.read( istream );
            } catch( IOException ex ) {
                BaseUtils.printStackTrace( ex );
                // Unreadable bytes are discarded, so later calls return null without retrying.
                thumbnailData = null; //invalid data, do not return this
            }
        }
        return thumbnailImage;
    }

    /**
     * Set the thumbnail data. The thumbnail data must be a PNG.
     * @param thumbnailData raw data of a png
     */
    public void setThumbnailData( byte[] thumbnailData ) {
        // The image is cleared so that the image and the bytes never describe different pictures.
        thumbnailImage = null; //set no image, is generated on request
        this.thumbnailData = thumbnailData;
    }

    /**
     * Get the thumbnail data. The thumbnail is always a PNG.
     * @return the raw data of a png or <code>null</code>
     */
    public byte[] getThumbnailData() {
        // If encoding fails, thumbnailData stays null, null is returned, and the next call tries
        // again.
        if( thumbnailData == null && thumbnailImage != null ) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ImageIO.write( thumbnailImage, "png", bout );
                thumbnailData = bout.toByteArray();
            } catch( IOException ex ) {
                BaseUtils.printStackTrace( ex );
            }
        }
        return thumbnailData;
    }
}
