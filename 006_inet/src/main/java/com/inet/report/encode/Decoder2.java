package com.inet.report.encode;

import com.inet.report.FormulaFormatter;
import com.inet.report.PictureProperties;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Decoder class that implement the methods required for the print() operation. The Decoder can rework the given
 * Graphics to print page after page for vector and pixel based pictures 
 * 
 */
public abstract class Decoder2 extends AbstractPicture
{
    protected Decoder2()
    {   
        
    }
    /**
     * @param buffer buffer with the image data (>32bit are not supported)
     * @param offset start index of the image data inside the buffer array
     * @param length data length inside the buffer array
     */
    public Decoder2( byte[] buffer, int offset, int length )
    {
        super(buffer, offset, length);        
    }
    
    /**
     * @param g2d graphic context 
     * @param blob additional information like position of the image and size
     * @param imageWidth the image width is the maximal bounds
     * @param imageHeight the image height is the maximal bounds
     * @return Actual used dimensions by the printed image part.
     */
    public abstract Point draw(Graphics2D g2d, PictureProperties blob, int imageWidth, int imageHeight);
    
    
    /**
     * @return {@code true} if all remaining pixel should be printed on one file
     */
    public abstract boolean isFinished();
    
    
    /**
     *  called after the {@link #isFinished()} return true, to reset the printing position
     */
    public abstract void reset();
    
    
    /**
     * @param width image target width in pixel
     * @param height  image target height in pixel
     */
    @Override
    Image decodeImage( int width, int height )
    {
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        PictureProperties blob = new DefaultPictureProperties();
        blob.setWidth( width * 15 );
        blob.setHeight( height * 15 );
        blob.setScalingOption( 6 );
        draw( img.createGraphics(), blob, width, height );
        return img;
    }
    
    
    /**
     * @param blob Additional information like the blob original size and target size of a field inside the report 
     * @param docWidth The image originale width
     * @param docHeight The image originale height
     * @return A Point with the horizontal and vertical scale factor
     */
    public Point2D.Double getScaling( PictureProperties blob, int docWidth, int docHeight )
    {
        int w = blob.getWidth();
        int h = blob.getHeight();
        double hFactor = 1;
        double vFactor = 1;
        switch( blob.getScalingOption() )
        {
            case 0:
                hFactor = (double)w / docWidth;
                vFactor = (double)h / docHeight;
                break;

            case 1:
                hFactor = blob.getWidthRenderingFactor();
                vFactor = blob.getHeightRenderingFactor();
                break;

            case 2:
                hFactor = (double)w / docWidth;
                vFactor = blob.getHeightRenderingFactor();
                break;

            case 3:
                hFactor = blob.getWidthRenderingFactor();
                vFactor = (double)h / docHeight;
                break;

            case 4:
                hFactor = (double)w / docWidth;
                vFactor = hFactor;
                break;

            case 5:
                vFactor = (double)h / docHeight;
                hFactor = vFactor;
                break;

            case 6:
                hFactor = (double)w / docWidth;
                vFactor = (double)h / docHeight;
                if( hFactor < vFactor )
                {
                    vFactor = hFactor;
                }
                else
                {
                    hFactor = vFactor;
                }
                break;
        }

        return new Point2D.Double( hFactor, vFactor );
    }
    
    
    
    /**
     * @param blob Additional information like the blob original size and target size of a field inside the report
     * @param usedHeight The usedHeight to print the image
     * @param availableHeight The report field height that can be used
     * @return the used height
     */
    public int getUsedHeight( PictureProperties blob, int usedHeight, int availableHeight )
    {
        int maxImageHeight = blob.getHeight();
        if( blob.isCanGrow() || FormulaFormatter.evaluateBooleanFormula( blob.getCanGrowFormula(), false, null ) )
        {
            maxImageHeight = availableHeight;
        }

        usedHeight = Math.min( usedHeight, maxImageHeight );

        if( blob.isCanShrink() || FormulaFormatter.evaluateBooleanFormula( blob.getCanShrinkFormula(), false, null ) )
        {
            return usedHeight;
        }
        // ensure that the report-box grows to the field height
        return Math.max( usedHeight, Math.min( blob.getHeight(), availableHeight ) );
    }
    

    /**
     * @param blob Additional information like the blob original size and target size of a field inside the report
     * @param usedWidth The usedWidth to print the image
     * @param availableWidth The report field width that can be used
     * @return the usedWidth
     */
    public int getUsedWidth( PictureProperties blob, int usedWidth, int availableWidth )
    {
        int maxImageWidth = blob.getWidth();
        if( blob.isCanGrow() || FormulaFormatter.evaluateBooleanFormula( blob.getCanGrowFormula(), false, null ) )
        {
            maxImageWidth = availableWidth;
        }

        usedWidth = Math.min( usedWidth, maxImageWidth );

        if( blob.isCanShrink() || FormulaFormatter.evaluateBooleanFormula( blob.getCanShrinkFormula(), false, null ) )
        {
            return usedWidth;
        }
        // ensure that the report-box grows to the field width
        return Math.max( usedWidth, Math.min( blob.getWidth(), availableWidth ) );
    }
    

    /**
     * @param blob Additional information like the blob original size and target size of a field inside the report
     * @param width The used width of the image
     * @param height The used height of the image
     * @param availableWidth The with that is available to print the blob
     * @param availableHeight The height that is available to print the blob
     * @return A Point that contains the X and Y start position (top,left corner) where to draw the image
     */
    public Point getDrawPosition( PictureProperties blob, int width, int height, int availableWidth, int availableHeight )
    {
        Point drawPoint = new Point();

        int maxFitWidth = blob.getWidth();
        if( blob.isCanGrow() || FormulaFormatter.evaluateBooleanFormula( blob.getCanGrowFormula(), false, null ) )
        {
            if( width > maxFitWidth )
            {
                maxFitWidth = width <= availableWidth ? width : availableWidth;
            }
        }
        if( !(blob.isCanShrink() || FormulaFormatter.evaluateBooleanFormula( blob.getCanShrinkFormula(), false, null )) || width > maxFitWidth )
        {
            // calculate the horizontal alignment
            if( blob.getHorAlign() == 2 )
            {
                drawPoint.x = (maxFitWidth - width) / 2;
            }
            else if( blob.getHorAlign() == 3 )
            {
                drawPoint.x = maxFitWidth - width;
            }
        }

        // get the vertical alignment and placement calculation if image has been shrinked, grown or nothing
        int maxFitHeight = blob.getHeight();
        if( (blob.isCanGrow() || FormulaFormatter.evaluateBooleanFormula( blob.getCanGrowFormula(), false, null )) && height > maxFitHeight )
        {
            maxFitHeight = height <= availableHeight ? height : availableHeight;
        }
        else if( (blob.isCanShrink() || FormulaFormatter.evaluateBooleanFormula( blob.getCanShrinkFormula(), false, null )) && height < maxFitHeight )
        {
            // a shrunk image gets no vertical alignment
            return drawPoint;
        }

        // calculate the vertical alignment
        if( blob.getVerAlign() == 2 )
        {
            drawPoint.y = (maxFitHeight - height) / 2;
        }
        else if( blob.getVerAlign() == 3 )
        {
            drawPoint.y = maxFitHeight - height;
        }
        return drawPoint;
    }
    
    /**
     * @return true.
     */
    @Override
    public boolean isAutoScaledAndAligned()
    {
        return true;
    }
    
    
    /**
     * 
     * @param maxWidth The maximal width that the thumbnail is allowed to be
     * @param maxHeight The maximal height that the thumbnail is allowed to be
     * @return the decoded image in the given size
     */    
    @Override
    public Image createThumbnail(int maxWidth, int maxHeight)
    {
        return decodeImage( maxWidth, maxHeight );
    }
}
