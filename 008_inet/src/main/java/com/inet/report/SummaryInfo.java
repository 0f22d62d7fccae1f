/*
 * Holds descriptive metadata for a report: title, author, keywords, subject, template, comments,
 * creation and last-save dates, and a thumbnail image. The text and date fields are plain get/set
 * pairs with no checks. Only the thumbnail setter changes its input: it stores a scaled copy
 * wrapped in an ImageIcon.
 */
package com.inet.report;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;

public class SummaryInfo implements Serializable {
    private String reportTitle;
    private String author;
    private String keywords;
    private String subject;
    private String template;
    private String comments;
    private Date lastSaved;
    private Date created;
    private ImageIcon thumbnail;

    /**
     * Package-private, so instances can only be created from within com.inet.report.
     */
    SummaryInfo() {
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String arg) {
        this.author = arg;
    }

    public String getKeywords() {
        return this.keywords;
    }

    public void setKeywords(String arg) {
        this.keywords = arg;
    }

    public String getComments() {
        return this.comments;
    }

    public void setComments(String arg) {
        this.comments = arg;
    }

    public String getReportTitle() {
        return this.reportTitle;
    }

    public void setReportTitle(String arg) {
        this.reportTitle = arg;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String arg) {
        this.subject = arg;
    }

    public String getTemplate() {
        return this.template;
    }

    public void setTemplate(String arg) {
        this.template = arg;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date arg) {
        this.created = arg;
    }

    public Date getLastSaved() {
        return this.lastSaved;
    }

    public void setLastSaved(Date arg) {
        this.lastSaved = arg;
    }

    public void setThumbnail(Image image) {
        if (image == null) {
            this.thumbnail = null;
            return;
        }
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        double scale;
        int thumbW;
        int thumbH;
        // scale the longer side down to 96 pixels, keeping the aspect ratio
        if (width > height) {
            scale = ((double) width) / ((double) 96);
            thumbW = 96;
            thumbH = (int) (((double) height) / scale);
        } else {
            scale = ((double) height) / ((double) 96);
            thumbH = 96;
            thumbW = (int) (((double) width) / scale);
        }
        Image scaleTemp = image.getScaledInstance(thumbW, thumbH, Image.SCALE_SMOOTH);
        // The smoothed image is painted into a 4-byte ABGR buffer, so the stored thumbnail is a
        // fully drawn BufferedImage with an alpha channel.
        BufferedImage scaled = new BufferedImage(thumbW, thumbH, BufferedImage.TYPE_4BYTE_ABGR);
        scaled.getGraphics().drawImage(scaleTemp, 0, 0, null);
        this.thumbnail = new ImageIcon(scaled);
    }

    /**
     * Returns the scaled copy made by setThumbnail, not the image that was passed in, or null when
     * no thumbnail is set.
     */
    public Image getThumbnail() {
        if (this.thumbnail == null) {
            return null;
        }
        return this.thumbnail.getImage();
    }
}
