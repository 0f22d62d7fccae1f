package com.inet.report.renderer.xlsx;

import com.inet.graphics.encode.PNGEncoder;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * A image inside a Excel file. Could have a alt label.
 */
class XlsxImage {

    private XlsxWriter archive;

    private int rowIndex = -1;

    private String altText;

    private int drawingIndex = -1;

    private int imageIndex = -1;

    private Image image;

    private String relationId;

    private Rectangle bounds;

    private Rectangle cropBounds;

    /**
     * Creates the image with all the information for the drawing.
     * 
     * @param archive that will contain the image.
     * @param image to add to
     * @param relationId id of the relation.
     * @param bounds with the position and size of the image.
     * @param cropBounds with the boundaries to crop the picture.
     */
    XlsxImage( XlsxWriter archive, Image image, String relationId, Rectangle bounds, Rectangle cropBounds ) {
        this.archive = archive;
        this.image = image;
        this.relationId = relationId;
        this.bounds = bounds;
        this.cropBounds = cropBounds;
    }

    /**
     * Write the <tt>image</tt> into the archive. Use the image index as name
     * of the image.
     * 
     * @param image The bytes of the image.
     * @return filename of the image in the archive.
     */
    private String saveImage( byte[] image ) {
        String name = "image" + imageIndex + ".png";
        archive.addFile(name, image);
        return name;
    }

    /**
     * Encode the image as PNG and write it into the archive.
     * 
     * @param image to write
     * @return the name of the image in the file
     */
    String writeImage( Image image ) {
        // The image passed in is encoded, not the image given to the constructor.
        return saveImage(PNGEncoder.getPNGImageData(image));
    }

    /**
     * Set the row index of the image.
     * 
     * @param rowIndex of the row
     */
    public void setRowIndex( int rowIndex ) {
        this.rowIndex = rowIndex;
    }

    /**
     * Get the row index of the image.
     * 
     * @return rowIndex of the row
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Set the index of the image inside the document index.
     * 
     * @param imageIndex index of the image
     */
    public void setImageIndex( int imageIndex ) {
        this.imageIndex = imageIndex;
    }

    /**
     * Get the index of the image inside the document index.
     * 
     * @return index of the image
     */
    public int getImageIndex() {
        return imageIndex;
    }

    /**
     * Get the index of the drawing inside the document index.
     * 
     * @return index of the drawing
     */
    public int getDrawingIndex() {
        // No setter exists in this class, so this always returns -1.
        return drawingIndex;
    }

    /*
     * Any not null and not blank alt label returns true.
     */
    boolean hasAltText() {
        // Whitespace-only text counts as no alt text.
        return altText != null && altText.trim().length() != 0;
    }

    /**
     * The alt label to display if the image isn't shown.
     * 
     * @return alt label
     */
    public String getAltText() {
        return altText;
    }

    /**
     * Get the file image.
     * 
     * @return file image
     */
    public Image getImage() {
        return image;
    }

    /**
     * Id of the relation.
     * 
     * @return the relationId
     */
    public String getRelationId() {
        return relationId;
    }

    /**
     * Get the bounds of the image.
     * 
     * @return the bounds
     */
    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Get the bounds to crop the image.
     * 
     * @return the cropBounds the bounds to crop the image.
     */
    public Rectangle getCropBounds() {
        return cropBounds;
    }
}
