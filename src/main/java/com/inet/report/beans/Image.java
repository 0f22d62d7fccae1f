package com.inet.report.beans;

import com.inet.report.PicturePropertiesUtils;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Java bean for displaying an image from an url
 */
public class Image extends Component {

    private static final long serialVersionUID = 3520480259836221498L;
    private String            pathOrUrlToImage;
    private boolean           scaleToFit;
    private boolean           keepRatio;

    /**
     * @return the URL
     */
    private URL getUrl()
    {
        URL url = null;
        try
        {
            // First tries the value as a URL; if that fails, it falls back to treating it as a
            // file path.
            url = new URL( pathOrUrlToImage );
        }
        catch( MalformedURLException e )
        {
            // first try is one try
        }
        if( url == null )
        {
            try
            {
                url = new File( pathOrUrlToImage ).toURI().toURL();
            }
            catch( MalformedURLException e )
            {
                // second is the last try
            }
        }
        return url;
    }

    @Override
    public void paint( Graphics g )
    {
        // The setter turns "" into null, but the empty check here still covers subclasses and
        // direct field use.
        if( pathOrUrlToImage != null && getWidth() > 0 && !pathOrUrlToImage.equals( "" ) )
        {
            // Returns early without drawing if the image cannot be loaded.
            java.awt.Image image = PicturePropertiesUtils.getImageFromUrl( getUrl(), getWidth(), getHeight() );
            if( image == null )
            {
                return;
            }
            int imgHeight = image.getHeight( this );
            int imgWidth = image.getWidth( this );
            if( scaleToFit )
            {
                if( keepRatio )
                {
                    // Fits the width first; if the resulting height overflows, it fits the height
                    // instead. For example, a 200x100 image in a 100x100 box gives ratioW 2, which
                    // draws the image at 100x50.
                    double ratioW = (double)imgWidth / getWidth();
                    double ratioH = (double)imgHeight / getHeight();
                    int ih = (int)(imgHeight / ratioW);
                    int iw = getWidth();
                    if( ih > getHeight() )
                    {
                        ih = getHeight();
                        iw = (int)(imgWidth / ratioH);
                    }
                    g.drawImage( image, 0, 0, iw, ih, 0, 0, imgWidth, imgHeight, this );
                }
                else
                {
                    g.drawImage( image, 0, 0, getWidth(), getHeight(), this );
                }
            }
            else
            {
                // Without scaling, the image is cropped at its top left to whichever is smaller,
                // the component or the image.
                int w = Math.min( getWidth(), imgWidth );
                int h = Math.min( getHeight(), imgHeight );
                g.drawImage( image, 0, 0, w, h, 0, 0, w, h, this );
            }
        }
    }

    /**
     * @return keepRatio
     */
    public boolean isKeepRatio()
    {
        return keepRatio;
    }

    /**
     * @param keepRatio Must have been set
     */
    public void setKeepRatio( boolean keepRatio )
    {
        this.keepRatio = keepRatio;
    }

    /**
     * @return scaleToFit
     */
    public boolean isScaleToFit()
    {
        return scaleToFit;
    }

    /**
     * @param scaleToFit Must have been set
     */
    public void setScaleToFit( boolean scaleToFit )
    {
        this.scaleToFit = scaleToFit;
    }

    /**
     * @return pathOrUrlToImage
     */
    public String getPathOrUrlToImage()
    {
        return pathOrUrlToImage;
    }

    /**
     * @param pathOrUrlToImage URL to image or a path to the image (e.g. "file:c:/picture.jpg" or "C:/picture.jpg")
     * Must have been set
     */
    public void setPathOrUrlToImage( String pathOrUrlToImage )
    {
        // a bean just with only a empty property tag does set the property to ""
        // we do not want such values in the pathOrUrlToImage
        if( "".equals( pathOrUrlToImage ) )
        {
            this.pathOrUrlToImage = null;
        }
        else
        {
            this.pathOrUrlToImage = pathOrUrlToImage;
        }
    }
}
