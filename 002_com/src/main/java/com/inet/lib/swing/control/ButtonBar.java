/*
 * Builds a dialog button row. The right side holds the OK, Cancel, Help and Apply buttons
 * requested by the managed controls, and the left side shows extra buttons for the currently
 * selected control. Clicking a standard button fires a property change on the bar, named after
 * that button, for its listeners to handle. Incoming property changes with the same names and the
 * values ENABLE or DISABLE switch the matching action on or off, and SELECTED rebuilds the left
 * side. registerActions ties Enter, Escape and F1 to the same actions through a root pane.
 */
package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;
import com.inet.lib.util.SwingFunctions;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The standard implementation of a button bar that contains a known set of buttons.
 *
 */
public class ButtonBar extends JPanel implements ControlBar {

    /**
     * Holds the extra buttons of the selected control; it is emptied and refilled on each SELECTED
     * event.
     */
    private JPanel leftPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );

    private JPanel rightPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

    /**
     * The button fields below are built from these actions, so the actions must be declared above
     * them. Field initializers run in text order, so an action field declared after its button
     * would still be null when the button is created.
     */
    private final AbstractAction commitAction = new AbstractAction() {

        {
            // The label is looked up by message key. The action command is the name of the event
            // this action fires and the key it is bound under in registerActions.
            putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.ok" ) );
            putValue( Action.ACTION_COMMAND_KEY, "COMMIT" );
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent evt ) {
            // The old value is null and the new value is the constant FIRE, so they never compare
            // equal and the event is delivered on every click.
            ButtonBar.this.firePropertyChange( "COMMIT", null, "FIRE" );
        }

    };

    private final AbstractAction rollbackAction = new AbstractAction() {

        {
            putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.cancel" ) );
            putValue( Action.ACTION_COMMAND_KEY, "ROLLBACK" );
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent evt ) {
            ButtonBar.this.firePropertyChange( "ROLLBACK", null, "FIRE" );
        }

    };

    private final AbstractAction helpAction = new AbstractAction() {

        {
            putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.help" ) );
            putValue( Action.ACTION_COMMAND_KEY, "HELP" );
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent evt ) {
            // Unlike commit and rollback, the old value here is the bar itself; it still differs
            // from FIRE, so each click is delivered.
            ButtonBar.this.firePropertyChange( "HELP", ButtonBar.this, "FIRE" );
        }

    };

    private final AbstractAction applyAction = new AbstractAction() {

        {
            putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.apply" ) );
            putValue( Action.ACTION_COMMAND_KEY, "APPLY" );
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent evt ) {
            ButtonBar.this.firePropertyChange( "APPLY", ButtonBar.this, "FIRE" );
        }

    };

    private JButton commitButton = new JButton( commitAction );

    private JButton rollbackButton = new JButton( rollbackAction );

    private JButton helpButton = new JButton( helpAction );

    private JButton applyButton = new JButton( applyAction );

    /**
     * Creates the button bar with the buttons requested by the controls of the given manager.
     * @param controlManager the manager of the controls
     */
    public ButtonBar( ControlManager controlManager ) {
        initButtons( controlManager );
    }

    private void initButtons( ControlManager controlManager ) {
        // The component names use the message keys, so they do not change with the translated
        // label.
        commitButton.setName( "inet.lib.ok" );
        rollbackButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );
        applyButton.setName( "inet.lib.apply" );

        //Test, welche Buttons ueberhaupt sichtbar sind und sortiere diese
        //nach inet-Standard
        int buttonCode = 0;
        // Merges the button bits of all controls with OR: 1 is OK, 2 is Cancel, 4 is Help and 8 is
        // Apply. For controls returning 3 and 4 the code is 7, so OK, Cancel and Help are shown
        // and Apply is not. With no controls the code stays 0 and no standard button is added.
        for( int i = 0; i < controlManager.getControlCount(); i++ ) {
            Control tempTab = controlManager.getControl( i );
            buttonCode |= tempTab.getButtons();
        }

        List<JButton> visibleButtons = new ArrayList<>();
        if( ( buttonCode & 1 ) != 0 ) {
            visibleButtons.add( commitButton );
        }
        if( ( buttonCode & 2 ) != 0 ) {
            visibleButtons.add( rollbackButton );
        }
        if( ( buttonCode & 4 ) != 0 ) {
            visibleButtons.add( helpButton );
        }
        if( ( buttonCode & 8 ) != 0 ) {
            visibleButtons.add( applyButton );
        }
        // The display order is decided by SwingFunctions.sortButtons on this array, not by the
        // order of the checks above.
        JButton[] buttons = visibleButtons.toArray( new JButton[visibleButtons.size()] );
        SwingFunctions.sortButtons( buttons );

        for( int i = 0; i < buttons.length; i++ ) {
            rightPanel.add( buttons[i] );
        }

        //Hauptlayout nun zusammensetzen
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
        // The horizontal glue between the two panels takes up the spare width, which pushes the
        // standard buttons to the right edge.
        add( leftPanel );
        add( Box.createHorizontalGlue() );
        add( rightPanel );
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        // The new value must be the selected Control. Its additional actions become buttons on the
        // left, replacing those of the previous selection; a null or empty array leaves the left
        // side empty.
        if( evt.getPropertyName().equals( "SELECTED" ) ) {
            //Linker Bereich
            Control source = (Control) evt.getNewValue();
            leftPanel.removeAll();
            Action[] addActions = source.getAdditionalActions();
            if( addActions != null && addActions.length > 0 ) {
                for( int i = 0; i < addActions.length; i++ ) {
                    final JButton button = new JButton( addActions[i] );
                    // The name is built from the action's NAME value, so an action named Export
                    // gives com.inet.lib.buttonbar.custom.Export.
                    button.setName( "com.inet.lib.buttonbar.custom." + addActions[i].getValue( Action.NAME ) );
                    leftPanel.add( button );
                    //Registriere einen Listener, der bei Veraenderungen an der
                    //Action den Status an den Button uebermittelt
                    addActions[i].addPropertyChangeListener( new PropertyChangeListener() {

                        /**
                         * {@inheritDoc}
                         */
                        public void propertyChange( PropertyChangeEvent evt ) {
                            // Copies the action's enabled state to the button whenever any
                            // property of the action changes.
                            button.setEnabled( button.getAction().isEnabled() );
                        }

                    } );
                }
            }
        }
        //User bzw. Control zum Aktivieren des COMMIT-Buttons
        if( evt.getPropertyName().equals( "COMMIT" ) ) {
            // Only the exact strings ENABLE and DISABLE change the state; any other value leaves
            // the action as it is.
            if( evt.getNewValue().equals( "ENABLE" ) ) {
                commitAction.setEnabled( true );
            } else if( evt.getNewValue().equals( "DISABLE" ) ) {
                commitAction.setEnabled( false );
            }
        }
        //User bzw. Control zum Aktivieren des ROLLBACK-Buttons
        if( evt.getPropertyName().equals( "ROLLBACK" ) ) {
            if( evt.getNewValue().equals( "ENABLE" ) ) {
                rollbackAction.setEnabled( true );
            } else if( evt.getNewValue().equals( "DISABLE" ) ) {
                rollbackAction.setEnabled( false );
            }
        }
        //User bzw. Control zum Aktivieren des HELP-Buttons
        if( evt.getPropertyName().equals( "HELP" ) ) {
            if( "ENABLE".equals( evt.getNewValue() ) ) {
                helpAction.setEnabled( true );
            } else if( "DISABLE".equals( evt.getNewValue() ) ) {
                helpAction.setEnabled( false );
            }
        }
        //User bzw. Control zum Aktivieren des APPLY-Buttons
        if( evt.getPropertyName().equals( "APPLY" ) ) {
            if( "ENABLE".equals( evt.getNewValue() ) ) {
                applyAction.setEnabled( true );
            } else if( "DISABLE".equals( evt.getNewValue() ) ) {
                applyAction.setEnabled( false );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setBarProperties( Properties barProperties ) {

    }

    /**
     * {@inheritDoc}
     */
    public void registerActions( JRootPane rootPane ) {
        // Register Enter
        rootPane.setDefaultButton( commitButton );
        // Register ESC and F1
        InputMap botInputMap = rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );

        // WHEN_IN_FOCUSED_WINDOW makes these keys work whichever component in the window has
        // focus. Each input-map key must match an action-map key below.
        botInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "COMMIT" );
        botInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "ROLLBACK" );
        botInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "HELP" );

        // The keys are the action command strings set on the actions, so pressing a key runs the
        // same action as clicking its button and fires the same event.
        ActionMap combinedActionMap = rootPane.getActionMap();
        combinedActionMap.put( "COMMIT", commitAction );
        combinedActionMap.put( "ROLLBACK", rollbackAction );
        combinedActionMap.put( "HELP", helpAction );
    }

}
