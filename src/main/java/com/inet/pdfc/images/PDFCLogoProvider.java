/*
 * Builds the product logo image on request: four PNG resources (title, slogan and their inverted
 * variants) are read once into static fields, and provideLogo sizes an ABGR image from the
 * requested height. The logo's left square holds a vector icon from drawIcon, and unless only the
 * icon is wanted, the scaled title is drawn to its right, with the slogan below it when the height
 * allows. drawIcon paints four corner shapes in the two logo colours, then lays a faint gradient
 * over each one through a clip, which it resets before returning so the text drawn afterwards on
 * the same Graphics2D is not cut off.
 */
package com.inet.pdfc.images;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ProductLogoProvider;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Provides the product logo of PDFC.
 * 
 */
@InternalApi
public class PDFCLogoProvider implements ProductLogoProvider
{
    /**
     * Logo color for product icon.
     */
    public static final Color COLOR_LOGO_1 = new Color( Integer.parseUnsignedInt( "00a623", 16 ) );

    /**
     * Logo color for product icon.
     */
    public static final Color COLOR_LOGO_2 = new Color( Integer.parseUnsignedInt( "99dba7", 16 ) );

    /**
     * The title and slogan images are kept at their native size and scaled per call, so every
     * provideLogo call for any size shares these four images.
     */
    private static BufferedImage titleImage;

    private static BufferedImage titleInvertedImage;

    private static BufferedImage sloganImage;

    private static BufferedImage sloganInvertedImage;

    static
    {
        try
        {
            // ImageIO.read throws IllegalArgumentException when getResource returns null for an
            // absent resource, so both that case and read failures are only logged, and the images
            // not yet read stay null.
            titleImage = ImageIO.read( PDFCLogoProvider.class.getResource( "title.png" ) );
            sloganImage = ImageIO.read( PDFCLogoProvider.class.getResource( "slogan.png" ) );
            titleInvertedImage = ImageIO.read( PDFCLogoProvider.class.getResource( "title_inverted.png" ) );
            sloganInvertedImage = ImageIO.read( PDFCLogoProvider.class.getResource( "slogan_inverted.png" ) );
        }
        catch( IOException | IllegalArgumentException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage provideLogo( String title, int targetHeight, boolean icononly, boolean inverseTextColor )
    {
        // A logo is only produced for this product title or when the core plugin id matches; any
        // other request gets null.
        if( !"i-net PDFC".equals( title ) && !"pdfc.gui".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            return null;
        }
        int width = targetHeight;
        // The slogan is shown only above 48 pixels of height; at 48 or below only the title is
        // drawn.
        boolean showSlogan = targetHeight > 48;
        double fontBoxStart = 0.175 / 2;
        double fontBoxEnd = 0.175 / 2;
        BufferedImage textImage = inverseTextColor ? titleInvertedImage : titleImage;
        BufferedImage sloganImage = inverseTextColor ? sloganInvertedImage : PDFCLogoProvider.sloganImage;
        double textScale = 1;
        if( !icononly )
        {
            int heightVertical = sloganImage.getHeight();
            if( !showSlogan )
            {
                heightVertical = 0;
                // Without a slogan the top and bottom margins double from 0.0875 to 0.175 of the
                // height each.
                fontBoxStart *= 2;
                fontBoxEnd *= 2;
            }
            // The scale fits the text block into the height left after the margins, for example 48
            // pixels without slogan gives 48 * 0.65 = 31.2 pixels shared by the title image
            // height.
            textScale = targetHeight * (1 - fontBoxStart - fontBoxEnd) / (textImage.getHeight() + heightVertical);
            // The compound assignment truncates the double sum to int, so with targetHeight 48 the
            // width grows by 15.84 plus the scaled title width, rounded down once.
            width += targetHeight * 0.33 + textImage.getWidth() * textScale;
        }
        BufferedImage result = new BufferedImage( width, targetHeight, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D gr = (Graphics2D)result.getGraphics();

        // The icon fills the square at the left, and a light highlight is used when the text is
        // not inverted.
        drawIcon( gr, targetHeight, !inverseTextColor );

        if( !icononly )
        {
            // The text starts after the icon square plus a gap of a third of the height, matching
            // the width added above; 48 gives x = 63.
            int xPos = (int)(targetHeight * 1.33);
            // draw text
            gr.drawImage( textImage.getScaledInstance( (int)Math.round( textImage.getWidth() * textScale ),
                                                       (int)Math.round( textImage.getHeight() * textScale ),
                                                       Image.SCALE_SMOOTH ),
                          xPos,
                          (int)(fontBoxStart * targetHeight),
                          null );

            // draw slogan
            if( showSlogan )
            {
                // The slogan sits below the title with a gap of one margin, and since the title
                // and slogan together scale to 0.825 of the height, its bottom lands on
                // targetHeight.
                int yPos = (int)((fontBoxStart + fontBoxEnd) * targetHeight + textImage.getHeight() * textScale);
                gr.drawImage( sloganImage.getScaledInstance( (int)Math.round( sloganImage.getWidth() * textScale ),
                                                             (int)Math.round( sloganImage.getHeight() * textScale ),
                                                             Image.SCALE_SMOOTH ),
                              xPos,
                              yPos,
                              null );
            }
        }
        return result;
    }

    /**
     * Draw the icon into the bufferedimage.
     *
     * @param gr graphics object of the buffered image
     * @param s size of the logo/icon. It will be drawn in a square with the width/height of {@code s}
     * @param whiteDesign use a light highlight gradient if true, a dark one otherwise
     */
    private void drawIcon( Graphics2D gr, int s, boolean whiteDesign )
    {
        // The icon is laid out on a 21-unit grid, m being one unit in pixels, and start and end
        // snap the central gap to whole pixels, for example s = 21 gives start 10 and end 11.
        double m = s / 21.0;

        float mid = s / 2f;
        double start = Math.floor( m * 10 );
        double end = Math.ceil( m * 11 );
        // When rounding makes the gap wider than a tenth of s, end and s shrink by one and m and
        // mid are recomputed, for example s = 5 gives start 2 and end 3, so end becomes 2 and s
        // becomes 4.
        if( end - start > s / 10f )
        {
            end--;
            s--;
            m = s / 21.0;
            mid = s / 2f;
        }

        // Each corner piece is a quadrilateral bounded by the gap lines, with its inner corner cut
        // diagonally from 5 to 10 grid units, here the top-left one.
        Path2D leftTop = new Path2D.Double();
        leftTop.moveTo( start, 0 );
        leftTop.lineTo( start, m * 5 );
        leftTop.lineTo( m * 5, start );
        leftTop.lineTo( 0, start );
        leftTop.lineTo( start, 0 );

        Path2D rightTop = new Path2D.Double();
        rightTop.moveTo( end, 0 );
        rightTop.lineTo( s, start );
        rightTop.lineTo( m * 16, start );
        rightTop.lineTo( end, m * 5 );
        rightTop.lineTo( end, 0 );

        Path2D rightBottom = new Path2D.Double();
        rightBottom.moveTo( s, end );
        rightBottom.lineTo( end, s );
        rightBottom.lineTo( end, m * 16 );
        rightBottom.lineTo( m * 16, end );
        rightBottom.lineTo( s, end );

        Path2D leftBottom = new Path2D.Double();
        leftBottom.moveTo( 0, end );
        leftBottom.lineTo( m * 5, end );
        leftBottom.lineTo( start, m * 16 );
        leftBottom.lineTo( start, s );
        leftBottom.lineTo( 0, end );

        gr.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Diagonally opposite pieces share a colour: top-left and bottom-right take the first logo
        // colour, the other two the second.
        gr.setColor( COLOR_LOGO_1 );
        gr.fill( leftTop );
        gr.fill( rightBottom );
        gr.setColor( COLOR_LOGO_2 );
        gr.fill( rightTop );
        gr.fill( leftBottom );

        Color colorStart;
        Color colorEnd;
        // The white design fades a translucent white out toward the centre, while the dark design
        // fades a faint black in.
        if( whiteDesign )
        {
            colorStart = new Color( 255, 255, 255, 38 );
            colorEnd = new Color( 255, 255, 255, 0 );
        }
        else
        {
            colorStart = new Color( 0, 0, 0, 0 );
            colorEnd = new Color( 0, 0, 0, 18 );
        }

        float start2 = mid / 2;

        // Each gradient runs from a quarter of s to three eighths of s along the diagonal of its
        // quadrant, mirrored for each corner.
        GradientPaint gp1 = new GradientPaint( start2, start2, colorStart, mid * 3 / 4, mid * 3 / 4, colorEnd );
        // The clip restricts the full-square fillRect to this one piece, so the gradient tints
        // only that shape.
        gr.setClip( leftTop );
        gr.setPaint( gp1 );
        gr.fillRect( 0, 0, s, s );

        GradientPaint gp2 = new GradientPaint( s - start2, start2, colorStart, s - mid * 3 / 4, mid * 3 / 4, colorEnd );
        gr.setClip( rightTop );
        gr.setPaint( gp2 );
        gr.fillRect( 0, 0, s, s );

        GradientPaint gp3 = new GradientPaint( s - start2, s - start2, colorStart, s - mid * 3 / 4, s - mid * 3 / 4, colorEnd );
        gr.setClip( rightBottom );
        gr.setPaint( gp3 );
        gr.fillRect( 0, 0, s, s );

        GradientPaint gp4 = new GradientPaint( start2, s - start2, colorStart, mid * 3 / 4, s - mid * 3 / 4, colorEnd );
        gr.setClip( leftBottom );
        gr.setPaint( gp4 );
        gr.fillRect( 0, 0, s, s );

        // Clearing the clip keeps the title and slogan, which provideLogo draws afterwards on the
        // same Graphics2D, from being clipped to the last piece.
        gr.setClip( null );
    }

}
