// Stand-in for the EchoPointNG library class echopointng.DropDown, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * A target component with a toggle button beside it; the toggle shows or hides a pop up
 * component below the target.
 */
public class DropDown extends ContainerEx {

    private static final long serialVersionUID = 1L;

    /** Boolean: true if the toggle is highlighted under the mouse. */
    public static final String PROPERTY_ROLLOVER_ENABLED = "rolloverEnabled";

    private final ContainerEx targetArea = new ContainerEx();

    private final Button toggle = new Button( "\u25be" );

    private final ContainerEx popUpArea = new ContainerEx();

    private boolean popUpOnRollover;

    private boolean popUpNextToToggle = true;

    private boolean popUpAlwaysOnTop;

    /**
     * A drop down without target and pop up.
     */
    public DropDown() {
        setPosition( RELATIVE );
        targetArea.setProperty( PROPERTY_HORIZONTAL, Boolean.TRUE );
        super.add( targetArea, -1 );
        targetArea.add( new ContainerEx() );
        targetArea.add( toggle );
        popUpArea.setPosition( ABSOLUTE );
        popUpArea.setZIndex( 10 );
        popUpArea.setVisible( false );
        super.add( popUpArea, -1 );
        toggle.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                setExpanded( !isExpanded() );
            }
        } );
    }

    /**
     * @param target the component beside the toggle
     * @param popUp the component that the toggle shows
     */
    public DropDown( Component target, Component popUp ) {
        this();
        setTarget( target );
        setPopUp( popUp );
    }

    /**
     * @param target the component beside the toggle
     */
    public void setTarget( Component target ) {
        targetArea.remove( 0 );
        targetArea.add( target == null ? new ContainerEx() : target, 0 );
    }

    /**
     * @return the component beside the toggle
     */
    public Component getTarget() {
        return targetArea.getComponent( 0 );
    }

    /**
     * @param popUp the component that the toggle shows
     */
    public void setPopUp( Component popUp ) {
        popUpArea.removeAll();
        if( popUp != null ) {
            popUpArea.add( popUp );
        }
    }

    /**
     * @return the component that the toggle shows
     */
    public Component getPopUp() {
        return popUpArea.getComponentCount() == 0 ? null : popUpArea.getComponent( 0 );
    }

    /**
     * @param expanded true to show the pop up
     */
    public void setExpanded( boolean expanded ) {
        popUpArea.setVisible( expanded && isEnabled() );
    }

    /**
     * @return true if the pop up is shown
     */
    public boolean isExpanded() {
        return popUpArea.isVisible();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        toggle.setEnabled( enabled );
        if( !enabled ) {
            setExpanded( false );
        }
    }

    /**
     * @param icon the icon of the toggle; null shows an arrow character
     */
    public void setToggleIcon( ImageReference icon ) {
        toggle.setIcon( icon );
        toggle.setText( icon == null ? "\u25be" : null );
    }

    /**
     * @param icon the icon of the toggle under the mouse
     */
    public void setToggleRolloverIcon( ImageReference icon ) {
        toggle.setRolloverIcon( icon );
        toggle.setRolloverEnabled( icon != null );
    }

    /**
     * @param icon the icon of the pressed toggle
     */
    public void setTogglePressedIcon( ImageReference icon ) {
        toggle.setPressedIcon( icon );
        toggle.setPressedEnabled( icon != null );
    }

    /**
     * @param onRollover true if the pop up should open when the mouse is over the toggle; it opens
     *            on a click in any case
     */
    public void setPopUpOnRollover( boolean onRollover ) {
        this.popUpOnRollover = onRollover;
    }

    /**
     * @return true if the pop up should open when the mouse is over the toggle
     */
    public boolean isPopUpOnRollover() {
        return popUpOnRollover;
    }

    /**
     * @param nextToToggle true to open the pop up below the toggle, false below the target
     */
    public void setPopUpNextToToggle( boolean nextToToggle ) {
        this.popUpNextToToggle = nextToToggle;
    }

    /**
     * @return true if the pop up opens below the toggle
     */
    public boolean isPopUpNextToToggle() {
        return popUpNextToToggle;
    }

    /**
     * @param onTop true if the pop up is drawn above all other components
     */
    public void setPopUpAlwaysOnTop( boolean onTop ) {
        this.popUpAlwaysOnTop = onTop;
        popUpArea.setZIndex( onTop ? 1000 : 10 );
    }

    /**
     * @return true if the pop up is drawn above all other components
     */
    public boolean isPopUpAlwaysOnTop() {
        return popUpAlwaysOnTop;
    }
}
