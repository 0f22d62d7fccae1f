/*
 * Shows one toggle button per control of a ControlManager in a vertical box inside a side bar, and
 * keeps those buttons in step with the manager's controls. ButtonList builds the buttons and keeps
 * entries, the box's children and selectedIndex in the same order. The shared SelectionListener
 * turns a click into a "SELECTED" property change that carries the control name. propertyChange
 * reacts to "SELECTED", "ADD" and "REMOVE" events by moving the selection or by inserting or
 * removing buttons, and then revalidates. Each button is matched to its control only by the
 * control name stored as a client property, so two controls with the same name cannot be told
 * apart.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.Searchable;
import com.inet.lib.swing.border.GlassButtonBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A {@link NavigationBar} that shows a button for each {@link Control} in a side bar.
 */
public class SideNavigationBar extends SideBar implements NavigationBar {

    /** The min width for a button */
    public static final String PROPERTY_MIN_WIDTH = "NavigationBar.MinWidth";

    /**
     * Client property key under which each button stores its control's name; removeControl,
     * propertyChange and SelectionListener find buttons by this value.
     */
    private final static String PROPERTY_NAME = "CONTROL_NAME";

    /**
     * Return the preferred width for a control without scrollbars.
     * 
     * @param control the control.
     * @return width in pixel.
     */
    public static int getWidthForControl( Control control ) {
        // Builds a throwaway button with the same text and icon layout as the bar's buttons, and
        // never adds it to any container. It keeps the default UI, border and sizing, so the glass
        // UI, the padded border and the min/max width clamp used in the bar are not part of the
        // result.
        JToggleButton button = new JToggleButton();
        button.setHorizontalAlignment( SwingConstants.LEFT );
        button.setHorizontalTextPosition( SwingConstants.RIGHT );
        button.setText( control.getName() );
        button.setIcon( control.getIcon() );
        return button.getMinimumSize().width;
    }

    /**
     * Pairs a button with the BorderLayout panel that wraps it, which is the component actually
     * added to the box.
     */
    static final class ButtonHolder {
        private JPanel panel;
        private JToggleButton button;
    }

    /**
     * Hold the JToggleButtons and the panels around them.
     */
    final class ButtonList {
        /**
         * Children alternate between wrapper panels and 10 px vertical struts, as in panel, strut,
         * panel; insertControl and removeControl depend on this pattern to find where to insert
         * and what to remove.
         */
        private Box box = Box.createVerticalBox();
        /**
         * Index into entries of the selected button; insertControl and removeControl shift it so
         * that it keeps pointing at the same entry.
         */
        private int selectedIndex = 0;
        private ArrayList<ButtonHolder> entries = new ArrayList<ButtonHolder>();
        private ButtonGroup buttonGroup = new ButtonGroup();
        /**
         * Set once from the control count at construction, so controls added later do not change
         * it.
         */
        private boolean multipleControls; // if true the buttons are registered as activate objects at Searchable controls

        ButtonList( JPanel background, ControlManager manager ) {
            background.add( box );
            
            multipleControls = manager.getControlCount() > 1;
            
            for( int i = 0; i < manager.getControlCount(); i++ ) {
                Control control = manager.getControl( i );
                addControl( control );
            }

            // The listener is registered after the initial loop, so only later additions and
            // removals trigger checkSize.
            box.addContainerListener( new ContainerAdapter() {
                @Override
                public final void componentAdded( ContainerEvent e ) {
                    checkSize();
                }

                @Override
                public final void componentRemoved( ContainerEvent e ) {
                    checkSize();
                }
            } );
        }

        final void addControl( Control control ) {
            // Appending means inserting at the current size, which takes the append branch of
            // insertControl.
            insertControl( control, entries.size() );
        }

        final void insertControl( Control control, int index ) {
            final ButtonHolder holder = new ButtonHolder();

            JToggleButton button = new JToggleButton() {
                private static final long serialVersionUID = 1L;

                @Override
                public final Dimension getPreferredSize() {
                    Dimension preferredSize = super.getPreferredSize();
                    // Clamps the width to the bar's range; with minWidth 100 and maxWidth 250, a
                    // natural width of 80 becomes 100 and one of 300 becomes 250.
                    preferredSize = new Dimension( Math.min( maxWidth, Math.max( minWidth, preferredSize.width ) ),
                                                   preferredSize.height );
                    return preferredSize;
                }

                @Override
                public final Dimension getMinimumSize() {
                    Dimension minimumSize = super.getMinimumSize();
                    minimumSize = new Dimension( Math.max( minWidth, minimumSize.width ), minimumSize.height );
                    return minimumSize;
                }

                @Override
                public final Dimension getMaximumSize() {
                    Dimension maximumSize = super.getMaximumSize();
                    maximumSize = new Dimension( Math.min( maxWidth, maximumSize.width ), maximumSize.height );
                    return maximumSize;
                }
            };
            // The button is only registered as an activate object when the bar started with more
            // than one control.
            if( multipleControls && (control instanceof Searchable) ) {
                ((Searchable)control).setActivateObjects( button );
            }
            button.setHorizontalAlignment( SwingConstants.LEFT );
            button.setHorizontalTextPosition( SwingConstants.RIGHT );
            button.setText( control.getName() );
            button.setIcon( control.getIcon() );
            button.setName( "com.inet.lib.navigationbar." + control.getName() );
            button.putClientProperty( PROPERTY_NAME, control.getName() );
            holder.button = button;

            // The same button is referenced here so that it can be placed into the wrapper panel
            // below.
            JComponent component = holder.button;

            // buttonGroup
            buttonGroup.add( holder.button );

            // Every button shares the one selectionListener, which reads the control name from the
            // clicked button's client property.
            holder.button.setUI( new GlassButtonUI( holder.button ) );
            GlassButtonBorder border = new GlassButtonBorder( new Insets( 3, 6, 3, 6 ) );
            holder.button.setBorder( border );
            holder.button.setRolloverEnabled( true );

            // listener
            holder.button.addActionListener( selectionListener );

            // panel
            final JPanel panel = new JPanel( new BorderLayout() );
            panel.add( component, BorderLayout.CENTER );
            holder.panel = panel;

            // insert
            if( entries.size() == 0 ) {
                // The first entry gets no strut, so the box never starts with a gap.
                box.add( holder.panel );
                entries.add( 0, holder );
            } else if( index == entries.size() ) {
                // Appending puts a strut before the new panel, which keeps one strut between each
                // pair of neighbours.
                box.add( Box.createVerticalStrut( 10 ) );
                box.add( holder.panel );
                entries.add( holder );
            } else {
                // Inserting in the middle locates the box position of the panel currently at
                // index, puts the new panel there and adds its strut right after it.
                int componentIndex = -1;
                JPanel nextPanel = entries.get( index ).panel;
                for( int i = 0; i < box.getComponentCount(); i++ ) {
                    if( nextPanel == box.getComponent( i ) ) {
                        componentIndex = i;
                        break;
                    }
                }
                if( componentIndex == -1 ) {
                    // should never happen
                    componentIndex = box.getComponentCount();
                }

                // For example, with entry 2 selected, inserting at index 1 moves the selection to
                // 3 so that it stays on the same button; this shift happens only in this
                // middle-insert branch.
                if( selectedIndex >= index ) {
                    selectedIndex++;
                }

                box.add( holder.panel, componentIndex );
                box.add( Box.createVerticalStrut( 10 ), componentIndex + 1 );
                entries.add( index, holder );
            }
        }

        final void removeControl( Control control ) {
            int removeIndex = -1;
            // Finds the entry by comparing the stored client-property name with the control's
            // name, and stops at the first match.
            for( int i = 0; i < entries.size(); i++ ) {
                ButtonHolder holder = entries.get( i );
                String name = (String)holder.button.getClientProperty( PROPERTY_NAME );
                if( name.equals( control.getName() ) ) {
                    removeIndex = i;
                    break;
                }
            }
            if( removeIndex == -1 ) {
                // should never happen
                return;
            }
            ButtonHolder holder = entries.get( removeIndex );
            holder.button.removeActionListener( selectionListener );
            buttonGroup.remove( holder.button );
            int componentIndex = -1;
            for( int i = 0; i < box.getComponentCount(); i++ ) {
                if( holder.panel == box.getComponent( i ) ) {
                    componentIndex = i;
                    break;
                }
            }
            // Removes the strut that follows the panel when there is one; the last panel has no
            // strut after it.
            if( componentIndex < box.getComponentCount() - 1 ) {
                box.remove( componentIndex + 1 );
            }
            box.remove( componentIndex );
            // For example, with three entries and entry 2 selected, removing entry 2 sets
            // selectChange. The index stays 2, is then clamped to 1 because the size is now 2, and
            // the name of entry 1 is fired as "SELECTED".
            boolean selectChange = selectedIndex == removeIndex;
            if( selectedIndex > removeIndex ) {
                selectedIndex--;
            }
            entries.remove( holder );
            // With the list empty this gives -1, and then no neighbour is selected.
            if( selectedIndex >= entries.size() ) {
                selectedIndex = entries.size() - 1;
            }
            if( selectChange && selectedIndex >= 0 ) {
                holder = entries.get( selectedIndex );
                String name = (String)holder.button.getClientProperty( PROPERTY_NAME );
                if( name != null && name.trim().length() > 0 ) {
                    firePropertyChange( "SELECTED", null, name );
                }
            }
        }

    }

    /**
     * One listener instance is shared by all buttons and is removed from each button in
     * removeControl.
     */
    private SelectionListener selectionListener = new SelectionListener();

    private ButtonList buttonList;
    /**
     * Width bounds applied by every button's size overrides; setBarProperties can change minWidth,
     * and maxWidth stays 250.
     */
    int minWidth = 100;
    int maxWidth = 250;

    /**
     * Creates the bar
     */
    public SideNavigationBar( ControlManager manager ) {
        JPanel panel = new JPanel();
        panel.setBackground( Color.WHITE );
        panel.setOpaque( true );
        panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // ButtonList adds its box to this panel, and the panel then becomes the side bar's
        // content.
        buttonList = new ButtonList( panel, manager );
        setContent( panel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if( evt.getPropertyName().equals( "SELECTED" ) ) {
            Control control = (Control)evt.getNewValue();
            String controlName = control.getName();
            // Finds the button whose stored name matches the new control, records its index and
            // asks for the area at its location to be scrolled into view. If no button matches,
            // selectedIndex keeps its old value.
            for( int i = 0; i < buttonList.entries.size(); i++ ) {
                JToggleButton button = buttonList.entries.get( i ).button;
                String name = (String)button.getClientProperty( PROPERTY_NAME );
                if( name.equals( controlName ) ) {
                    buttonList.selectedIndex = i;
                    // make sure, the button is visible
                    Point location = button.getLocation();
                    // The result is used as a zero-size rectangle, so the call only requests
                    // scrolling to that point.
                    Point esy = SwingUtilities.convertPoint( button, location, SideNavigationBar.this );
                    button.scrollRectToVisible( new Rectangle( esy ) );
                    break;
                }
            }
            // Selecting through the ButtonGroup deselects the previously selected button.
            buttonList.entries.get( buttonList.selectedIndex ).button.setSelected( true );
        }

        if( evt.getPropertyName().equals( "ADD" ) ) {
            Control control = (Control)evt.getNewValue();
            // The old value is the insertion index; a null index appends the control at the end.
            Integer index = (Integer)evt.getOldValue();
            if( index == null ) {
                buttonList.addControl( control );
            } else {
                buttonList.insertControl( control, index.intValue() );
            }
            super.revalidate();
        }
        if( evt.getPropertyName().equals( "REMOVE" ) ) {
            Control control = (Control)evt.getNewValue();
            buttonList.removeControl( control );
            super.revalidate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBarProperties( Properties props ) {
        if( props.containsKey( PROPERTY_MIN_WIDTH ) ) {
            // The value is parsed with Integer.valueOf, so a non-numeric value throws
            // NumberFormatException. The new width takes effect the next time the buttons' sizes
            // are queried.
            minWidth = Integer.valueOf( props.getProperty( PROPERTY_MIN_WIDTH ) );
        }
    }

    final class SelectionListener implements ActionListener {
        private SideNavigationBar owner = SideNavigationBar.this;

        SelectionListener() {
        }

        /**
         * Walks up from the component through its parents until one carries a non-blank name, and
         * returns null when it reaches a parent that is missing or is not a JComponent. For the
         * bar's buttons the name sits on the button itself, so the first step finds it.
         */
        private String findControlName( JComponent comp ) {
            String name = null;
            while( name == null || name.trim().length() <= 0 ) {
                name = (String)comp.getClientProperty( PROPERTY_NAME );
                if( name == null || name.trim().length() <= 0 ) {
                    Container p = comp.getParent();
                    if( p == null || !(p instanceof JComponent) )
                        return null;
                    comp = (JComponent)p;
                }
            }
            return name;
        }

        /**
         * Only fires when a non-blank name is found; the event's new value is the control name as
         * a String.
         */
        public final void actionPerformed( ActionEvent e ) {
            if( e.getSource() instanceof JComponent ) {
                JComponent source = (JComponent)e.getSource();
                String name = findControlName( source );
                if( name != null && name.trim().length() > 0 ) {
                    owner.firePropertyChange( "SELECTED", null, name );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent() {
        return this;
    }
}
