package com.inet.report.renderer.rtf;

import com.inet.report.encode.EMFEncoder;
import com.inet.report.renderer.doc.Layout;

/**
 * RTFLayout and Layout share some common methods. This is one level higher.
 */
abstract class RTFLayout implements Layout
{

    /**
     * Each layout owns its own bullet handler.
     */
    private RTFBullets bulletHandler = new RTFBullets();

    /**
     * True unless marked as a child layout.
     */
    private boolean isMain = true;

    /**
     * Starts at 0. A reset sets it to -1.
     */
    private int currentListLevel;

    private EMFEncoder emfCCEncoder; // EMF-Encoder used for text metafile rendering

    private int encoder_width;

    private int encoder_height;

    /**
     * Sets whether this layout is the main layout or a child layout (e.g. for header, footer)
     * @param bool true, is main, false is child layout 
     */
    protected void setIsMain( boolean bool )
    {
        isMain = bool;
    }

    /**
     * Returns true, if this layout was not set as a child layout (e.g. for header, footer)
     * @return boolean
     */
    protected boolean isMain()
    {
        return isMain;
    }

    protected int getCurrentListLevel()
    {
        return currentListLevel;
    }

    void setCurrentListLevel( int number )
    {
        currentListLevel = number;
    }

    // resets the current list level
    protected void resetCurrentListLevel()
    {
        // NOTE: this will not modify the bullet-lists themselves
        currentListLevel = -1;
    }

    /**
     * No-op here. Subclasses may override it.
     */
    protected void clearCurrentBulletList()
    {
        return;
    }

    protected RTFBullets getBulletHandler()
    {
        return bulletHandler;
    }

    /**
     * These throw unless a subclass overrides them. RTFImage casts the layout to RTFStyledLayout
     * before calling getCurrentFrame.
     */
    protected int getXOffset()
    {
        throw new UnsupportedOperationException();
    }

    protected int getYOffset()
    {
        throw new UnsupportedOperationException();
    }

    RTFFrame getCurrentFrame()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Created lazily. An unset size of 0 falls back to 8000.
     */
    EMFEncoder getEncoder()
    {
        if( emfCCEncoder == null )
        {
            int width = encoder_width != 0 ? encoder_width : 8000;
            int height = encoder_height != 0 ? encoder_height : 8000;

            emfCCEncoder = new EMFEncoder( width, height, false );
        }
        return emfCCEncoder;
    }

    /**
     * Affects only the next encoder created. An existing encoder keeps its size.
     */
    void setEncoderSize( int width, int height )
    {
        encoder_width = width;
        encoder_height = height;
    }

    void freeEncoder()
    {
        emfCCEncoder = null;
    }

    // Writes the collected metafile to the document and frees the encoder
    void closeMetafile( RTFDocumentWriter writer, float x, float y )
    {
        // No-op when no text metafile was started.
        if( emfCCEncoder != null )
        {
            int widthTwips = emfCCEncoder.getWidthTwips();
            int heightTwips = emfCCEncoder.getHeightTwips();
            int imageStripingWidth = 0;
            boolean isPlaceable = false;
            int inch = 0;
            int defaultWidth = 0;
            int defaultHeight = 0;
            int factor = 0;
            int backgroundColor = 0;

            byte[] data = emfCCEncoder.encode();

            // Coordinates are truncated before scaling, then the margins are added. For example, x
            // = 10.7 becomes 150 plus the left margin.
            writer.getRTFDocument().writeMetafile( data, (int)x * 15 + writer.getLeftMargin(), (int)y * 15 + writer.getTopMargin(), widthTwips,
                    heightTwips, imageStripingWidth, isPlaceable, inch, defaultWidth, defaultHeight, factor, backgroundColor );
            // The next getEncoder call creates a fresh encoder using the current size.
            freeEncoder();
        }
    }
}
