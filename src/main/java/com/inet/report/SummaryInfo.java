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
 * A class containing meta data of a report.
 * <p>
 * The following properties are available:
 * <ul>
 *  <li>author  (String)
 *  <li>comments (String)
 *  <li>keywords (String)
 *  <li>created (Date)
 *  <li>last saved (Date)
 *  <li>reporttitle (String)
 *  <li>subject (String)
 *  <li>template (String)
 *  <li>thumbnail data (byte[])
 * </ul>
 * <p>
 * You can also work with the thumbnail of the report. the thumbnail is saved as an AWT image, so you
 * have to make sure there is an AWT available. You can either use {@link SummaryInfo#setThumbnail(Image)} to
 * assign a thumbnail or use {@link SummaryInfo#setThumbnailData(byte[])} to assign thumbnail data directly.
 * <p>
 */
public class SummaryInfo implements Serializable{

    /**
     * The longer side of a thumbnail is scaled to this size, keeping the aspect ratio.
     */
    private static final int THUMBNAIL_WIDTH = 96;
    private static final int THUMBNAIL_HEIGHT = 96;

    // serializable values
    private String title;
    private String author;
    private String keywords;
    private String subject;
    private String template;
    private String comments;
    private Date lastSave;
    private Date createTime;
    /**
     * Not serialized. getThumbnail rebuilds it from thumbnailData after deserialization.
     */
    private transient BufferedImage thumbnail;
    private byte[] thumbnailData;

    SummaryInfo(){};

    /**
     * returns author property of the report
     * @return the name of the author, or null if none
     */
    public String getAuthor() {
        return author;
    }


    /**
     * sets the author property of the report
     * @param author the new author value
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * returns keywords property of the report
     * @return the keywords as a string
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * sets the keywords property of the report.
     * use a comma seperates List for multiple keywords
     * @param keywords the new keywords value
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * returns comments of the report
     * @return the comments to the report, or null
     */
    public String getComments() {
        return comments;
    }

    /**
     * sets the comments property of the report
     * @param comments the report's comments
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * returns the report title
     * <p>
     * this is not the same as report name, but a more verbose title
     * to the report
     * @return the report title
     */
    public String getReportTitle() {
        return title;
    }

    /**
     * sets the report title
     * <p>
     * this is not the same as report name, but a more verbose title
     * to the report
     * @param title the report title
     */
    public void setReportTitle(String title) {
        this.title = title;
    }

    /**
     * returns the report subject
     * @return the report subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * sets the report subject
     * @param subject the report in short words
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * returns the templatefile the report is based on
     * @return the templatefile used
     */
    public String getTemplate() {
        return template;
    }

    /**
     * sets the templatefile the report is based on
     * @param template the templatefile used
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * gets the created time of the report
     * @return the time the report was created
     */
    public Date getCreated() {
        return createTime;
    }

    /**
     * sets the created time of the report
     * @param created the creation time
     */
    public void setCreated(Date created) {
        this.createTime = created;
    }

    /**
     * gets the date of the last save operation
     * <p>
     * this method may return null, if the lastsave time
     * is not known.
     * @return the last save time
     */
    public Date getLastSaved() {
        return lastSave;
    }

    /**
     * sets the date of the last save operation done
     * @param lastSaved the saving time
     */
    public void setLastSaved(Date lastSaved) {
        this.lastSave = lastSaved;
    }

    /**
     * sets the thumbnail image
     * <p>
     * the image will internally scaled to the appropriate
     * size.
     * @param image the thumbnail image to set or null to set none
     */
    public void setThumbnail(Image image) {
        // Cleared so the stored data is regenerated from the new image.
        thumbnailData = null;
        if (image == null) {
            thumbnail = null;
            return;
        }

        // scale the image to the appropriate size:
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        int nW = w;
        int nH = h;
        // For example, 400x200 gives fac 400/96 ≈ 4.17, so 96x48. Square images take the else
        // branch, so 300x300 becomes 96x96.
        if (w > h) { // calculate new size, so larges side is equals THUMBNAIL_WIDTH:
            double fac = w/(double)THUMBNAIL_WIDTH;
            nW = THUMBNAIL_WIDTH;
            nH = (int)(h/fac);
        } else {    // calculate new size, so larges side is equals THUMBNAIL_HEIGHT:
            double fac = h/(double)THUMBNAIL_HEIGHT;
            nH = THUMBNAIL_HEIGHT;
            nW = (int)(w/fac);
        }
        // generate an scaled instance of the image...
        Image scaled = image.getScaledInstance(nW, nH, Image.SCALE_SMOOTH);
        // ...write it into an buffered image...
        BufferedImage dim = new BufferedImage(nW, nH, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics graphics = dim.getGraphics();
        // The white background fills transparent pixels of the scaled image.
        graphics.drawImage(scaled, 0, 0, Color.white, null);
        graphics.dispose();
        // ... and set it as the thumbnail
        this.thumbnail = dim;

        // and generate dataversion of thumbnail:
        getThumbnailData();
    }

    /**
     * gets the current image used as the report's thumbnail
     * <p>
     * this method may return null, if no thumbnail is available
     * @return the thumbnail image or null
     */
    public Image getThumbnail() {
        if (thumbnail == null && thumbnailData != null) {
            try {
                thumbnail = ImageIO.read(new ByteArrayInputStream(thumbnailData));
            } catch (IOException e) {
            	BaseUtils.printStackTrace(e);
                // Undecodable data is dropped, so later calls return null without decoding again.
                thumbnailData = null;
            }
        }
        return this.thumbnail;
    }

    /**
     * sets the thumbnail of the report based on the data provided
     * as an array of bytes.
     * <p>
     * you can uses this method, if you have no AWT available, e.g.
     * you create thumbnails using JAI or a different library.
     * @param thumbnailData the thumbnailData to be set
     */
    public void setThumbnailData(byte[] thumbnailData) {
        // Cleared so getThumbnail decodes the new data instead of returning the old image.
        thumbnail = null;
        this.thumbnailData = thumbnailData;
    }

    /**
     * returns the data of the thumbnail.
     * <p>
     * If this summaryInfo got an awt image as thumbnail, this image
     * is converted to the common data format.
     * @return the report's thumbnail data or null
     */
    public byte[] getThumbnailData() {
        // Encodes lazily as PNG. On an IOException, null is returned and the encoding is tried
        // again on the next call.
        if (thumbnailData == null && thumbnail != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(thumbnail, "png", baos);
                thumbnailData = baos.toByteArray();
            } catch (IOException e) {
            	BaseUtils.printStackTrace(e);
            }
        }
        return thumbnailData;
    }
}
