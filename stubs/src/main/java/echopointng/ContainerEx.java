// Stand-in for the EchoPointNG library class echopointng.ContainerEx, which no served artifact
// offers. It holds only the members the web GUI calls; the ContainerExPeer stand-in renders it.
package echopointng;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.Insets;

/**
 * A container of any number of children, drawn as a div that can be sized, positioned and
 * scrolled.
 */
public class ContainerEx extends Component {

    private static final long serialVersionUID = 1L;

    /** Position as the page flows. */
    public static final int STATIC = 1;

    /** Position relative to the next positioned ancestor. */
    public static final int ABSOLUTE = 2;

    /** Position moved from where the page flow puts it. */
    public static final int RELATIVE = 4;

    /** Position relative to the window. */
    public static final int FIXED = 8;

    /** Content beyond the size is cut off. */
    public static final int SCROLLBARS_NEVER = 1;

    /** Scroll bars always. */
    public static final int SCROLLBARS_ALWAYS = 2;

    /** Scroll bars as the content needs them. */
    public static final int SCROLLBARS_AUTO = 4;

    public static final String PROPERTY_BORDER = "border";

    public static final String PROPERTY_INSETS = "insets";

    public static final String PROPERTY_OUTSETS = "outsets";

    public static final String PROPERTY_WIDTH = "width";

    public static final String PROPERTY_HEIGHT = "height";

    public static final String PROPERTY_LEFT = "left";

    public static final String PROPERTY_TOP = "top";

    public static final String PROPERTY_RIGHT = "right";

    public static final String PROPERTY_BOTTOM = "bottom";

    public static final String PROPERTY_POSITION = "position";

    public static final String PROPERTY_Z_INDEX = "zIndex";

    public static final String PROPERTY_SCROLL_BAR_POLICY = "scrollBarPolicy";

    /** The space between horizontally laid out children, an Extent. */
    public static final String PROPERTY_CELL_SPACING = "cellSpacing";

    /** The background image, a FillImage. */
    public static final String PROPERTY_BACKGROUND_IMAGE = "backgroundImage";

    /** Boolean: true if the height stretches to the parent. */
    public static final String PROPERTY_HEIGHT_STRETCHED = "heightStretched";

    /** The vertical scroll position, an Extent. */
    public static final String PROPERTY_VERTICAL_SCROLL = "verticalScroll";

    /** Boolean: true to lay the children out side by side instead of one below the other. */
    public static final String PROPERTY_HORIZONTAL = "horizontal";

    /**
     * @param image the background image
     */
    public void setBackgroundImage( FillImage image ) {
        setProperty( PROPERTY_BACKGROUND_IMAGE, image );
    }

    /**
     * @return the background image
     */
    public FillImage getBackgroundImage() {
        return (FillImage)getProperty( PROPERTY_BACKGROUND_IMAGE );
    }

    /**
     * @param scroll the vertical scroll position, set on the client when the container is drawn
     */
    public void setVerticalScroll( Extent scroll ) {
        setProperty( PROPERTY_VERTICAL_SCROLL, scroll );
    }

    /**
     * @return the vertical scroll position
     */
    public Extent getVerticalScroll() {
        return (Extent)getProperty( PROPERTY_VERTICAL_SCROLL );
    }

    /**
     * @param border the border
     */
    public void setBorder( Border border ) {
        setProperty( PROPERTY_BORDER, border );
    }

    /**
     * @return the border
     */
    public Border getBorder() {
        return (Border)getProperty( PROPERTY_BORDER );
    }

    /**
     * @param insets the space between the border and the children
     */
    public void setInsets( Insets insets ) {
        setProperty( PROPERTY_INSETS, insets );
    }

    /**
     * @return the space between the border and the children
     */
    public Insets getInsets() {
        return (Insets)getProperty( PROPERTY_INSETS );
    }

    /**
     * @param outsets the space around the border
     */
    public void setOutsets( Insets outsets ) {
        setProperty( PROPERTY_OUTSETS, outsets );
    }

    /**
     * @return the space around the border
     */
    public Insets getOutsets() {
        return (Insets)getProperty( PROPERTY_OUTSETS );
    }

    /**
     * @param width the width
     */
    public void setWidth( Extent width ) {
        setProperty( PROPERTY_WIDTH, width );
    }

    /**
     * @return the width
     */
    public Extent getWidth() {
        return (Extent)getProperty( PROPERTY_WIDTH );
    }

    /**
     * @param height the height
     */
    public void setHeight( Extent height ) {
        setProperty( PROPERTY_HEIGHT, height );
    }

    /**
     * @return the height
     */
    public Extent getHeight() {
        return (Extent)getProperty( PROPERTY_HEIGHT );
    }

    /**
     * @param left the left offset
     */
    public void setLeft( Extent left ) {
        setProperty( PROPERTY_LEFT, left );
    }

    /**
     * @param top the top offset
     */
    public void setTop( Extent top ) {
        setProperty( PROPERTY_TOP, top );
    }

    /**
     * @param right the right offset
     */
    public void setRight( Extent right ) {
        setProperty( PROPERTY_RIGHT, right );
    }

    /**
     * @param bottom the bottom offset
     */
    public void setBottom( Extent bottom ) {
        setProperty( PROPERTY_BOTTOM, bottom );
    }

    /**
     * @param position one of STATIC, RELATIVE, ABSOLUTE, FIXED
     */
    public void setPosition( int position ) {
        setProperty( PROPERTY_POSITION, Integer.valueOf( position ) );
    }

    /**
     * @return the position, STATIC if none is set
     */
    public int getPosition() {
        Integer position = (Integer)getProperty( PROPERTY_POSITION );
        return position == null ? STATIC : position.intValue();
    }

    /**
     * @param zIndex the stacking order
     */
    public void setZIndex( int zIndex ) {
        setProperty( PROPERTY_Z_INDEX, Integer.valueOf( zIndex ) );
    }

    /**
     * @param policy one of SCROLLBARS_AUTO, SCROLLBARS_NEVER, SCROLLBARS_ALWAYS
     */
    public void setScrollBarPolicy( int policy ) {
        setProperty( PROPERTY_SCROLL_BAR_POLICY, Integer.valueOf( policy ) );
    }

    /**
     * @return the scroll bar policy, SCROLLBARS_AUTO if none is set
     */
    public int getScrollBarPolicy() {
        Integer policy = (Integer)getProperty( PROPERTY_SCROLL_BAR_POLICY );
        return policy == null ? SCROLLBARS_AUTO : policy.intValue();
    }
}
