package com.inet.report;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;

/**
* An instance of this class contains Meta-Data to describe this report, values can be
* freely set or not set.<br>
*/
public class SummaryInfo implements Serializable{
	private final static int THUMBNAIL_WIDTH = 96;
	private final static int THUMBNAIL_HEIGHT = 96;
	private String title;
	private String author;
	private String keywords;
	private String subject;
	private String template;
	private String comments;
	private Date lastSaved,created;
	private ImageIcon thumbnailIcon;

	SummaryInfo(){
	}

	/**
	 * Gets the author of this report, or <i>null</i> if this piece of information was never set.
	 * @return the author, or <i>null</i> if this was never set.
	 */
	public String getAuthor() {
		return( author );
	}

	/**
	 * Sets the author of this report.
	 * @param author the new author.
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Get the possible keywords for this report, or <i>null</i> if this piece of information was never set.
	 * @return the keywords or <i>null</i> if this was never set.
	 */
	public String getKeywords() {
		return( keywords );
	}

	/**
	 * Sets the possible keywords for this report.
	 * @param keywords the new keywords.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Gets additional comments about this report, or <i>null</i> if this piece of information was never set.
	 * @return the possible additional comments, or <i>null</i> if this was never set.
	 */
	public String getComments() {
		return( comments );
	}

	/**
	 * Sets additional comments about this report.
	 * @param comments the new comments.
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Gets the title of this report, or <i>null</i> if this piece of information was never set.
	 * @return the title of this report, or <i>null</i> if this was never set.
	 */
	public String getReportTitle() {
		return( title );
	}

	/**
	 * Sets the title of this report.
	 * @param title the new title.
	 */
	public void setReportTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the subject of this report, or <i>null</i> if this piece of information was never set.
	 * @return the subject of this report, or <i>null</i> if this was never set.
	 */
	public String getSubject() {
		return( subject );
	}

	/**
	 * Sets the subject of this report.
	 * @param subject the new subject.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Gets the template used to create this report, or <i>null</i> if this piece of information was never set.
	 * @return the name of the template used to create this report, or <i>null</i> if this was never set.
	 */
	public String getTemplate() {
		return( template );
	}

	/**
	 * Sets the template used to create this report.
	 * @param template the new template name.
	 */
	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Gets the date this report was created, or <i>null</i> if this piece of information was never set.
	 * @return the date this report was created, or <i>null</i> if this was never set.
	 */
	public Date getCreated() {
	   return( created );
	}

	/**
	 * Sets the date this report was created.
	 * @param created the new date.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Gets the date this report was saved, or <i>null</i> if this piece of information was never set.
	 * @return the date this report was saved, or <i>null</i> if this was never set.
	 */
	public Date getLastSaved() {
	   return( lastSaved );
	}

	/**
	 * Sets the date this report was saved.
	 * @param lastSaved the new date.
	 */
	public void setLastSaved(Date lastSaved) {
		this.lastSaved = lastSaved;
	}

	/**
	 * Sets a thumbnail for this report.
	 * @param img The Image for the thumbnail (see thumbnail width and height).
	 */
	public void setThumbnail(Image img){
		// A null image clears the thumbnail, so getThumbnail returns null afterwards.
		if (img == null){
			thumbnailIcon = null;
			return;
		}

		int bw, bh;
		// With a null observer these return -1 while the size of the image is still unknown, and
		// the scaling below depends on real dimensions.
		bw = img.getWidth(null);
		bh = img.getHeight(null);
		// The longer side is scaled to 96 and the other side keeps the aspect ratio, e.g. 400x200
		// gives f = 400/96 ≈ 4.17, so the result is 96x48.
		if (bw>bh){
			double f = bw/(double)THUMBNAIL_WIDTH;
			bw = THUMBNAIL_WIDTH;
			// The cast truncates, so a very flat or very narrow image can yield a side of 0, and
			// BufferedImage rejects a zero width or height.
			bh = (int)(bh/f);
		} else {
			double f = bh/(double)THUMBNAIL_HEIGHT;
			bh = THUMBNAIL_HEIGHT;
			bw = (int)(bw/f);
		}
		Image useimg = img.getScaledInstance(bw,bh, Image.SCALE_SMOOTH);
		// The thumbnail is painted into a 4-byte ABGR buffer, so transparency in the source is
		// kept.
		BufferedImage big = new BufferedImage(bw,bh,BufferedImage.TYPE_4BYTE_ABGR);
		Graphics bigg = big.getGraphics();

		bigg.drawImage(useimg,0,0,null);


		// The rendered copy is wrapped in an ImageIcon, so later changes to the caller's image do
		// not reach the thumbnail.
		thumbnailIcon = new ImageIcon(big);
	}

	/**
	 * Gets the Thumbnail for this report.<br>
	 * Thumbnails have a standard size, that is kept in a constant in this class source.
	 * It's the biggest possible dimension that can get into a 96x96 box.
	 * @return The thumbnail as a Image, or null if none was set or defined.
	 */
	public Image getThumbnail(){
		if (thumbnailIcon == null) return( null );
		return(thumbnailIcon.getImage());
	}

}
