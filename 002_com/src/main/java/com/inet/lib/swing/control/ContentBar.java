package com.inet.lib.swing.control;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The standard implementation of a content bar in which a set of controls will be stored.
 *
 */
public class ContentBar extends JPanel implements ControlBar {

    /**
     * Each control is a card keyed by its name, and SELECTED switches to the card with that name.
     */
    private CardLayout cardLayout = new CardLayout();

    /**
     * Creates the content bar with all controls of the given manager.
     * @param controlManager the manager of the controls
     */
    public ContentBar( ControlManager controlManager ) {
        initControls( controlManager );
    }

    private void initControls( ControlManager controlManager ) {
        setLayout( cardLayout );

        for( int i = 0; i < controlManager.getControlCount(); i++ ) {
            Control tempTab = controlManager.getControl( i );
            addControl( tempTab );
        }
    }

    private void addControl( Control control ) {
        // Appends after the current last component; with no components the index is 0. With 3
        // components the new one goes to index 3.
        int scrollPaneIndex = getComponentCount();
        addControlAt( control, Math.max( 0, scrollPaneIndex ) );
    }

    private void addControlAt( Control control, int pos ) {
        // Every Control handled here must be a JComponent, or the cast fails.
        JComponent component = (JComponent) control;
        // Controls marked CONTROL_SCROLLABLE are wrapped in a borderless scroll pane that scrolls
        // 10 pixels per unit.
        if( Boolean.TRUE.equals( component.getClientProperty( "CONTROL_SCROLLABLE" ) ) ) {
            component = new JScrollPane( (JComponent) control );
            component.setBorder( null );
            ( (JScrollPane) component ).getVerticalScrollBar().setUnitIncrement( 10 );
        }
        add( component, control.getName(), pos );
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        if( evt.getPropertyName().equals( "SELECTED" ) ) {
            //Show the panel
            final Control source = (Control) evt.getNewValue();
            // CardLayout ignores a name that matches no card, so the current card stays visible.
            cardLayout.show( this, source.getName() );
        }

        if( evt.getPropertyName().equals( "ADD" ) ) {
            final Control source = (Control) evt.getNewValue();
            Integer pos = (Integer) evt.getOldValue();
            if( pos == null ) {
                addControl( source );
            } else {
                // pos is passed on as the container index of the new card.
                addControlAt( source, pos );
            }
        }

        if( evt.getPropertyName().equals( "REMOVE" ) ) {
            Control source = (Control) evt.getNewValue();
            //Entfernen
            Container cont = this;
            for( int i = 0; i < cont.getComponentCount(); i++ ) {
                Component comp = cont.getComponent( i );
                // A control is matched either directly or as the view of the scroll pane that
                // wraps it.
                if( comp == source ) {
                    cont.remove( comp );
                } else if( comp instanceof JScrollPane ) {
                    Component scroll = ( (JScrollPane) comp ).getViewport().getView();
                    if( scroll == source ) {
                        cont.remove( comp );
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBarProperties( Properties barProperties ) {

    }

}
