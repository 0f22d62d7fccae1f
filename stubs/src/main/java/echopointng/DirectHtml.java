// Stand-in for the EchoPointNG library class echopointng.DirectHtml, which no served artifact
// offers. It holds only the members the web GUI calls; the DirectHtmlPeer stand-in renders it.
package echopointng;

import nextapp.echo2.app.Component;

/**
 * Shows a piece of HTML markup as it is.
 */
public class DirectHtml extends Component {

    private static final long serialVersionUID = 1L;

    /** The HTML markup. */
    public static final String PROPERTY_TEXT = "text";

    /**
     * Empty markup.
     */
    public DirectHtml() {
        this( null );
    }

    /**
     * @param text the HTML markup
     */
    public DirectHtml( String text ) {
        setText( text );
    }

    /**
     * @param text the HTML markup
     */
    public void setText( String text ) {
        setProperty( PROPERTY_TEXT, text );
    }

    /**
     * @return the HTML markup
     */
    public String getText() {
        return (String)getProperty( PROPERTY_TEXT );
    }

    /**
     * The markup has no child components.
     * {@inheritDoc}
     */
    @Override
    public boolean isValidChild( Component child ) {
        return false;
    }
}
