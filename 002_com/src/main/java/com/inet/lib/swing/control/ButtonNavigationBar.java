/*
 * Shows one toggle button per managed control in a left-aligned inner toolbar and keeps those
 * buttons in step with the controls. A click walks from the button up through its parents to the
 * first non-blank CONTROL_NAME client property, then fires SELECTED on this bar with that name.
 * Incoming property changes carry a Control: SELECTED marks the button whose stored name matches,
 * ADD inserts a new button at an optional position, and REMOVE drops the first match. A search
 * panel can be placed at the east side of the bar.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.SearchPanel;
import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;
import com.inet.lib.swing.ButtonFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A navigation bar that consists of buttons.
 *
 */
public class ButtonNavigationBar extends JToolBar implements NavigationBar {

    /**
     * Property name for the minimal width of the navigation bar.
     */
    public final static String PROPERTY_MIN_WIDTH = "NavigationBar.MinWidth";

    /**
     * Client property key under which each toggle button stores its control's name. Selection,
     * lookup and removal all compare against this value.
     */
    private final static String PROPERTY_NAME = "CONTROL_NAME";

    final class ControlSelectListener implements ActionListener {

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent e ) {
            // Sources that are not JComponents are ignored, and so is a blank name; no SELECTED
            // event fires for either.
            if( e.getSource() instanceof JComponent ) {
                String name = findControlName( (JComponent) e.getSource() );
                if( name != null && name.trim().length() > 0 ) {
                    // The outgoing new value is the name as a String, whereas the SELECTED events
                    // handled in propertyChange carry a Control. With a null old value the event
                    // fires on every click.
                    firePropertyChange( "SELECTED", null, name );
                }
            }

        }

        /**
         * Returns the first non-blank name found from source upward. Reaching a parent that is
         * null or not a JComponent ends the search with null. Buttons made by createToggleButton
         * carry the property themselves, so for them the first step already finds it.
         */
        private String findControlName( JComponent source ) {
            JComponent component = source;
            String name = null;
            Container parent;
            do {
                name = (String) component.getClientProperty( ButtonNavigationBar.PROPERTY_NAME );
                if( name != null && name.trim().length() > 0 ) {
                    break;
                }
                parent = component.getParent();
                if( parent != null && parent instanceof JComponent ) {
                    component = (JComponent) parent;
                } else {
                    return null;
                }
            } while( true );
            return name;
        }
    }

    private ControlManager controlManager;

    private ControlSelectListener selectListener = new ControlSelectListener();

    private ButtonGroup buttonGroup = new ButtonGroup();

    /**
     * The toggle buttons live in this inner toolbar, and it is the only container the SELECTED and
     * REMOVE handlers scan. The outer bar only frames it and the search panel.
     */
    private JToolBar toolBar = new JToolBar();

    /**
     * Creates the navigation bar with a button for each control of the given manager.
     * @param controlManager the manager of the controls
     */
    public ButtonNavigationBar( ControlManager controlManager ) {
        this.controlManager = controlManager;

        initToolBar();
    }

    private JToggleButton createToggleButton( Control control ) {
        JToggleButton newButton = null;
        javax.swing.Icon icon = control.getIcon();
        // A control without an icon gets a blank 32 by 32 image, so its button still has an icon
        // of that size.
        if( icon == null ) {
            BufferedImage empty = new BufferedImage( 32, 32, BufferedImage.TYPE_4BYTE_ABGR );
            icon = new ImageIcon( empty );
        }
        newButton = ButtonFactory.createToggleButton( icon, control.getName() );
        newButton.setSize( 32, 32 );

        // A searchable control is handed its own button.
        if( control instanceof Searchable ) {
            ( (Searchable) control ).setActivateObjects( newButton );
        }

        // The component name uses the control's index as reported by the manager; index 2 gives
        // ButtonNavigationBar.tab2.
        newButton.setName( "ButtonNavigationBar.tab" + controlManager.indexOf( control ) );
        newButton.putClientProperty( PROPERTY_NAME, control.getName() );
        newButton.addActionListener( selectListener );

        // The group lets at most one toggle button be selected at a time.
        buttonGroup.add( newButton );
        return newButton;
    }

    private void initToolBar() {
        setLayout( new BorderLayout() );

        add( toolBar, BorderLayout.CENTER );

        toolBar.setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );

        //Die Reiter hinzufuegen
        for( int i = 0; i < controlManager.getControlCount(); i++ ) {
            Control tab = controlManager.getControl( i );
            toolBar.add( createToggleButton( tab ) );
        }

        //try to prevent orientation change and unwanted things for JToolBar
        toolBar.setFloatable( false );
        toolBar.setBorderPainted( false );
        toolBar.setOpaque( false );

        // The outer bar is also fixed, so it cannot be dragged out of its container.
        setFloatable( false );
    }

    /**
     * Add a Searchpanel and activate it with the given searchable.
     * @param searcher - the searcher to activate
     */
    public void addSearchPanel( Searcher searcher ) {
        SearchPanel panel = new SearchPanel();
        panel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

        panel.setOpaque( false );
        panel.setSearcher( searcher );
        // Goes east of the button toolbar, which fills the center.
        add( panel, BorderLayout.EAST );
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        if( evt.getPropertyName().equals( "SELECTED" ) ) {
            final Control source = (Control) evt.getNewValue();
            String name = source.getName();
            Component[] comps = toolBar.getComponents();
            for( Component component : comps ) {
                if( component instanceof AbstractButton ) {
                    final AbstractButton button = (AbstractButton) component;
                    Object controlName = button.getClientProperty( PROPERTY_NAME );
                    // The matching button is selected later through the event queue, while every
                    // other button is deselected at once.
                    if( controlName.equals( name ) ) {
                        SwingUtilities.invokeLater( new Runnable() {

                            /**
                             * {@inheritDoc}
                             */
                            public void run() {
                                button.setSelected( true );

                            }
                        } );
                    } else {
                        button.setSelected( false );
                    }
                }
            }
        }

        if( evt.getPropertyName().equals( "ADD" ) ) {
            final Control source = (Control) evt.getNewValue();
            Integer pos = (Integer) evt.getOldValue();
            JToggleButton newButton = createToggleButton( source );
            // Without a position the button is appended; otherwise it is inserted at that index in
            // the toolbar, so 0 puts it first.
            if( pos == null ) {
                toolBar.add( newButton );
                buttonGroup.add( newButton );
            } else {
                toolBar.add( newButton, pos.intValue() );
                buttonGroup.add( newButton );
            }
            // Revalidates so the layout makes room for the new button.
            revalidate();
        }

        if( evt.getPropertyName().equals( "REMOVE" ) ) {
            Control source = (Control) evt.getNewValue();
            String name = source.getName();
            Component[] comps = toolBar.getComponents();
            for( Component component : comps ) {
                if( component instanceof AbstractButton ) {
                    AbstractButton button = (AbstractButton) component;
                    Object controlName = button.getClientProperty( PROPERTY_NAME );
                    // Only the first button with the control's name is removed, and the return
                    // ends the whole handler.
                    if( controlName.equals( name ) ) {
                        toolBar.remove( button );
                        buttonGroup.remove( button );
                        return;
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

    /**
     * {@inheritDoc}
     */
    public JComponent getComponent() {
        // The bar itself is the component to place in a layout.
        return this;
    }

}
