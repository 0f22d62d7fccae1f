// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.BorderPane, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Pane;
import nextapp.echo2.app.PaneContainer;

/**
 * A pane that draws a FillImageBorder around its single child. The BorderPanePeer stand-in
 * renders it.
 */
public class BorderPane extends Component implements Pane, PaneContainer {

    private static final long serialVersionUID = 1L;

    /** The FillImageBorder. */
    public static final String PROPERTY_BORDER = "border";

    /** The insets of a child that is no pane. */
    public static final String PROPERTY_INSETS = "insets";

    /**
     * @param border the border
     */
    public void setBorder( FillImageBorder border ) {
        setProperty( PROPERTY_BORDER, border );
    }

    /**
     * @return the border
     */
    public FillImageBorder getBorder() {
        return (FillImageBorder)getProperty( PROPERTY_BORDER );
    }

    /**
     * @param insets the insets of a child that is no pane
     */
    public void setInsets( Insets insets ) {
        setProperty( PROPERTY_INSETS, insets );
    }

    /**
     * @return the insets of a child that is no pane
     */
    public Insets getInsets() {
        return (Insets)getProperty( PROPERTY_INSETS );
    }

    /**
     * A border pane holds one child.
     * {@inheritDoc}
     */
    @Override
    public boolean isValidChild( Component child ) {
        return getComponentCount() == 0 || child.getParent() == this;
    }
}
