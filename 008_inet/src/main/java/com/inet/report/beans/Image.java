/*
 * Paints an image given by a path or URL string. resolveUrl turns the string into a URL, and paint
 * passes that URL with the component size to ImageLoader.load. The loaded image is then drawn in
 * one of three ways set by scaleToFit and keepRatio: stretched to the component, fitted with its
 * aspect ratio kept, or unscaled and cropped.
 */
package com.inet.report.beans;

import com.inet.report.util.ImageLoader;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Image extends Component {

    private String pathOrUrlToImage;
    private boolean scaleToFit;
    private boolean keepRatio;
    
    /**
     * A string without a recognised protocol makes the URL constructor throw
     * MalformedURLException, so the code falls through to treat it as a file path. The method
     * returns null only if both attempts fail.
     */
    private URL resolveUrl() {
        URL url = null;

        /** first try resolving to URL */
        try {
            url = new URL(pathOrUrlToImage);
        } catch (MalformedURLException e1) {
        }
        
        if (url == null) {
            /** second try resolving to file URL */
            try {
                url = new File(pathOrUrlToImage).toURI().toURL();
            } catch (MalformedURLException e1) {
            }
        }
        
        return url;
    }
    
    /**
     * Paints the image.
     */
    @Override
    public void paint(Graphics g) {
        // Nothing is painted when no path is set or the width is zero. Nothing is painted either
        // when ImageLoader.load returns null.
        if (pathOrUrlToImage != null && getWidth() > 0 && !pathOrUrlToImage.equals("")) {
            
            java.awt.Image image = ImageLoader.load(resolveUrl(), getWidth(), getHeight());
            if (image == null) {
                return;
            }
            int imageHeight = image.getHeight(this);
            int imageWidth = image.getWidth(this);
            if (scaleToFit) {
                if (keepRatio) {
                    // The image is fitted to the full width first and then to the full height if
                    // it would be too tall. For a 200x100 component and a 400x100 image, xExpanded
                    // is 2.0 and neededHeight is 50, so the image is drawn at 200x50. For a
                    // 100x200 image, neededHeight is 400, which exceeds 100, so it becomes 100 and
                    // neededWidth becomes 200/2.0, that is 50.
                    double xExpanded = imageWidth / ((double)getWidth());
                    double yExpanded = imageHeight / ((double)getHeight());
                    int neededHeight = (int)(imageHeight / xExpanded);
                    int neededWidth = getWidth();
                    if (neededHeight > getHeight()) {
                        neededHeight = getHeight();
                        neededWidth = (int)(imageWidth / yExpanded);
                    }
                    g.drawImage(image, 0, 0, neededWidth, neededHeight, 0, 0, imageWidth, imageHeight, this);
                } else {
                    g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
                }
            } else {
                // height is bounded by the two widths and width by the two heights, and each
                // serves as both source and destination extent. The image is therefore drawn 1:1
                // from the top-left and cropped at the component's right and bottom edges.
                int height = Math.min(getWidth(), imageWidth);
                int width = Math.min(getHeight(), imageHeight);
                g.drawImage(image, 0, 0, height, width, 0, 0, height, width, this);
            }
        }
    }

    /**
     * @return the keepRatio
     */
    public boolean isKeepRatio() {
        return keepRatio;
    }

    /**
     * @param keepRatio the keepRatio to set
     */
    public void setKeepRatio( boolean keepRatio ) {
        this.keepRatio = keepRatio;
    }

    /**
     * @return the scaleToFit
     */
    public boolean isScaleToFit() {
        return scaleToFit;
    }

    /**
     * @param scaleToFit the scaleToFit to set
     */
    public void setScaleToFit( boolean scaleToFit ) {
        this.scaleToFit = scaleToFit;
    }

    public String getPathOrUrlToImage() {
        return pathOrUrlToImage;
    }

    
    /**
     * An empty string is stored as null, so a null check in paint covers both cases.
     */
    public void setPathOrUrlToImage( String pathOrUrlToImage ) {
        if ("".equals(pathOrUrlToImage)) {
            this.pathOrUrlToImage = null;
        } else {
            this.pathOrUrlToImage = pathOrUrlToImage;
        }
    }
}
