package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.WindowPane;

/**
 * A WindowPane that keeps the scroll offsets of its content as properties.
 */
public class ScrollEventWindow extends WindowPane
{
    public static final String PROPERTY_HORIZONTAL_SCROLL = "horizontalScroll";

    public static final String PROPERTY_VERTICAL_SCROLL = "verticalScroll";

    /**
     * Stored in place of the -1 vertical extent.
     */
    private static final Extent zeroExtent = new Extent( 0 );

    private static final Extent autoExtent = new Extent( -1 );

    /**
     * @see nextapp.echo2.app.WindowPane#WindowPane(java.lang.String, nextapp.echo2.app.Extent, nextapp.echo2.app.Extent)
     */
    public ScrollEventWindow( String title, Extent width, Extent height )
    {
        super( title, width, height );
    }

    /**
     * @see nextapp.echo2.app.Component#processInput(java.lang.String, java.lang.Object)
     */
    @Override
    public void processInput( String inputName, Object inputValue )
    {
        // Scroll offsets sent by the client are consumed here and never reach the WindowPane input
        // handling.
        if( PROPERTY_HORIZONTAL_SCROLL.equals( inputName ) )
        {
            setHorizontalScroll( (Extent)inputValue );
            return;
        }
        else if( PROPERTY_VERTICAL_SCROLL.equals( inputName ) )
        {
            setVerticalScroll( (Extent)inputValue );
            return;
        }
        super.processInput( inputName, inputValue );
    }

    /**
     * Sets the vertical scroll position.
     * 
     * @param newValue a vertical offset from the top border of the child content
     */
    public void setVerticalScroll( Extent newValue )
    {
        // An extent of -1 is stored as 0, so the vertical scroll property never holds that value;
        // horizontal values are stored unchanged.
        if( autoExtent.equals( newValue ) )
        {
            setProperty( PROPERTY_VERTICAL_SCROLL, zeroExtent );
        }
        else
        {
            setProperty( PROPERTY_VERTICAL_SCROLL, newValue );
        }
    }

    /**
     * Sets the horizontal scroll position.
     * 
     * @param newValue a horizontal offset from the left border of the content panel
     */
    public void setHorizontalScroll( Extent newValue )
    {
        setProperty( PROPERTY_HORIZONTAL_SCROLL, newValue );
    }

    /**
     * @return horizontal offset from the left border of the child content
     */
    public Extent getHorizontalScroll()
    {
        // Returns null until a horizontal offset has been set.
        return (Extent)getProperty( PROPERTY_HORIZONTAL_SCROLL );
    }

    /**
     * @return vertical offset from the top border of the child content
     */
    public Extent getVerticalScroll()
    {
        return (Extent)getProperty( PROPERTY_VERTICAL_SCROLL );
    }

}
