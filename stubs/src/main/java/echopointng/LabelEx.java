// Stand-in for the EchoPointNG library class echopointng.LabelEx, which no served artifact offers. It
// holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;

/**
 * A label that can show the line breaks of its text. It renders through Echo2's label peer, or
 * through the LabelExPeer stand-in where that is bound.
 */
public class LabelEx extends Label {

    private static final long serialVersionUID = 1L;

    /** The background image of the label, a FillImage. */
    public static final String PROPERTY_BACKGROUND_IMAGE = "backgroundImage";

    /** The width, an Extent. */
    public static final String PROPERTY_WIDTH = "width";

    /** The height, an Extent. */
    public static final String PROPERTY_HEIGHT = "height";

    /** The space around the text, an Insets. */
    public static final String PROPERTY_INSETS = "insets";

    /** True if line breaks of the text are shown as line breaks. */
    public static final String PROPERTY_INTERPRET_NEWLINES = "intepretNewlines";

    /**
     * A label without text.
     */
    public LabelEx() {
        super();
    }

    /**
     * @param text the text
     */
    public LabelEx( String text ) {
        super( text );
    }

    /**
     * @param icon the icon
     */
    public LabelEx( ImageReference icon ) {
        super( icon );
    }

    /**
     * @param text the text
     * @param icon the icon
     */
    public LabelEx( String text, ImageReference icon ) {
        super( text, icon );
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
     * @param insets the space around the text
     */
    public void setInsets( Insets insets ) {
        setProperty( PROPERTY_INSETS, insets );
    }

    /**
     * @return the space around the text
     */
    public Insets getInsets() {
        return (Insets)getProperty( PROPERTY_INSETS );
    }

    /**
     * @param interpret true if line breaks of the text are shown as line breaks
     */
    public void setIntepretNewlines( boolean interpret ) {
        setProperty( PROPERTY_INTERPRET_NEWLINES, Boolean.valueOf( interpret ) );
    }

    /**
     * @return true if line breaks of the text are shown as line breaks
     */
    public boolean isIntepretNewlines() {
        Boolean value = (Boolean)getProperty( PROPERTY_INTERPRET_NEWLINES );
        return value != null && value.booleanValue();
    }
}
