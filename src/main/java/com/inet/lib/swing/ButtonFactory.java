package com.inet.lib.swing;

import com.inet.lib.util.SwingFunctions;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * A factory class to generate different types of buttons in a common style.
 * <P>
 * These buttons have a default styling with some transparency and a mouse over effect. This
 * styling can be used in an own application or library, without changing the look and feel by the
 * user.
 */
public class ButtonFactory {

    /**
     * Shared by every styled button. It keeps no state of its own and only acts on the event
     * source, so one instance can be added to any number of buttons.
     */
    private static MouseAdapter rolloverListener = new MouseAdapter() {

        /*
         * (non-Javadoc)
         * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
         */
        public final void mouseEntered( MouseEvent e )
        {
            // The cast assumes the listener is only ever added to AbstractButton instances, which
            // holds for every call to addMouseListener in this class.
            AbstractButton button = (AbstractButton)e.getSource();
            // A disabled button shows no hover border. mouseExited still clears the border, so
            // disabling a button while it is hovered leaves no border behind.
            if( button.isEnabled() ) {
                button.setBorderPainted( true );
            }
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
         */
        public final void mouseExited( MouseEvent e )
        {
            // The cast assumes the source is an AbstractButton, the same rule as in mouseEntered.
            AbstractButton button = (AbstractButton)e.getSource();

            // dont reset the border for selected ToggleAction buttons
            if( button instanceof JToggleButton && button.getModel().isSelected() ) {
                return;
            }
            // Every other case goes back to the flat, borderless look set by the style methods.
            button.setBorderPainted( false );
        }
    };

    /**
     * Create a simple toolbar where every added action is wrapped into a toggle button created by
     * {@link #createToggleButton(Action, String)}.
     * <P>
     * This toolbar does not have a floating option and uses rollover buttons.
     * 
     * @param axis the orientation of the toolbar
     * @return the created toolbar
     */
    public static JToolBar createFixedToolBar( int axis )
    {
        // Overriding add(Action) sends every action added to this toolbar through
        // createToggleButton, so each one gets the toggle border behaviour.
        JToolBar toolbar = new JToolBar( axis ) {

            /*
             * (non-Javadoc)
             * @see javax.swing.JToolBar#add(javax.swing.Action)
             */
            public final JButton add( Action a )
            {
                // The cast to JButton holds only if super.add(Component) returns its argument.
                // Because the argument here is a JToggleButton, this line throws a
                // ClassCastException unless that call returns something else.
                return (JButton)super.add( ButtonFactory.createToggleButton( a, null ) );
            }
        };
        // A fixed toolbar cannot be dragged out into its own window.
        toolbar.setFloatable( false );
        toolbar.setRollover( true );
        return toolbar;
    }

    /**
     * Create a simple button with the the icon without any styling.
     * <P>
     * The main difference to a button created by {@link #createToolBarButton(Icon, String)} is the
     * styling with border changing. This method can be used for an extra fast creation.
     * 
     * @param icon the icon of the button
     * @return the button.
     */
    public static JButton createPlainButton( Icon icon )
    {
        return new JButton( icon );
    }

    /**
     * Create a simple button with the the icon without any styling.
     * <P>
     * The main difference to a button created by {@link #createToolBarButton(Icon, String)} is the
     * styling with border changing.
     *
     * @param icon the icon of the button
     * @param tooltip the tooltip of the button
     * @return the button.
     * @see #createPlainButton(Icon)
     */
    public static JButton createPlainButton( Icon icon, String tooltip )
    {
        JButton button = createPlainButton( icon );
        button.setToolTipText( tooltip );
        return button;
    }

    /**
     * Create a simple button with the the String without any styling.
     * <P>
     * The main difference to a button created by {@link #createToolBarButton(Icon, String)} is the
     * styling with border changing.
     *
     * @param text the text of the button
     * @return the button.
     * @see #createPlainButton(Icon)
     */
    public static JButton createPlainButton( String text )
    {
        return new JButton( text );
    }

    /**
     * Create a simple button where the action text is used as text and no icon.
     * <P>
     * The main difference to a button created by {@link #createToolBarButton(Icon, String)} is the
     * styling with border changing.
     * 
     * @param action the action defining the text and the state
     * @return the button
     * @see javax.swing.AbstractAction
     */
    public static JButton createPlainButton( Action action )
    {
        return new JButton( action );
    }

    /**
     * Create a button for a toolbar which has only an icon with default styling.
     * 
     * @param action action the action defining the icon and the state
     * @param tooltip the tooltip of the button
     * @return the button
     */
    public static JButton createToolBarButton( Action action, String tooltip )
    {
        // The icon style hides the action text, so only the action's icon is shown, at a fixed
        // size of 26x26.
        return styleToolBarButton( new JButton( action ), tooltip );
    }

    /**
     * Create a button for a toolbar which has a styled text but no icon.
     * 
     * @param action the action defining the text and the state
     * @param tooltip the tooltip of the button
     * @return the button
     */
    public static JButton createToolBarTextButton( Action action, String tooltip )
    {
        // The text style keeps the action text and does not fix the size, so the button grows with
        // its label.
        return styleToolBarTextButton( new JButton( action ), tooltip );
    }

    /**
     * Create a button for a toolbar which has a styled text but no icon.
     *
     * @param text the text
     * @param tooltip the tooltip of the button
     * @return the button
     */
    public static JButton createToolBarButton( String text, String tooltip )
    {
        return styleToolBarTextButton( new JButton( text ), tooltip );
    }

    /**
     * Create a button for a toolbar which has only an icon with default styling.
     * 
     * @param icon the icon of the button
     * @param tooltip the tooltip of the button
     * @return the button
     */
    public static JButton createToolBarButton( Icon icon, String tooltip )
    {
        return styleToolBarButton( new JButton( icon ), tooltip );
    }

    /**
     * Create a styled button to use it in a {@code JToolBar}.
     * 
     * @param action the action containing the icon and the action text
     * @param tooltip the tooltip of the action
     * @param margin the margin of the button from the default position
     * @param width the width of the button
     * @param height the height of the button
     * @return the created button
     */
    public static JButton createToolBarButton( Action action, String tooltip, Insets margin,
            int width, int height )
    {
        // A null margin keeps the button's current margin. A null or empty tooltip keeps the
        // tooltip taken from the action.
        return styleButton( new JButton( action ), tooltip, margin, width, height );
    }

    /**
     * style the button to a button look in a toolbar.
     * 
     * @param button the button to style
     * @param tooltip the tooltip of the button
     * @return the button
     */
    private static <T extends AbstractButton> T styleToolBarButton( T button, String tooltip )
    {
        // The toolbar icon size is 26x26. With 2 pixel insets on each side, that leaves 22x22 for
        // the icon.
        return styleButton( button, tooltip, new Insets( 2, 2, 2, 2 ), 26, 26 );
    }

    /**
     * Style a button for a normal action
     * 
     * @param button the button to style
     * @param tooltip the tooltip of the button
     * @param margin the margin of the button from the default position
     * @param width the width of the button
     * @param height the height of the button
     * @return the button
     */
    private static <T extends AbstractButton> T styleButton( T button, String tooltip, Insets margin,
            int width, int height )
    {
        // A null or empty tooltip leaves any existing tooltip in place, for example one supplied
        // by an Action.
        if( tooltip != null && !tooltip.isEmpty() ) {
            button.setToolTipText( tooltip );
        }
        if( margin != null ) {
            button.setMargin( margin );
        }
        // Icon-only rendering. A button built from an Action with a name would otherwise show that
        // name next to the icon.
        button.setHideActionText( true );
        SwingFunctions.setFixedSize( button, width, height );
        button.setOpaque( false );
        // The border stays hidden until rolloverListener paints it on mouse enter.
        button.setBorderPainted( false );
        // Each call adds the listener again. Styling the same button twice gives it two listeners,
        // and both run the same idempotent border toggle.
        button.addMouseListener( rolloverListener );
        return button;
    }

    /**
     * Style the button which should have only text.
     * 
     * @param button the button to style
     * @param tooltip the tooltip of the button
     * @return the button
     */
    private static <T extends AbstractButton> T styleToolBarTextButton( T button, String tooltip )
    {
        // This repeats the tooltip rule from styleButton, but leaves out the fixed size and the
        // hidden action text.
        if( tooltip != null && !tooltip.isEmpty() ) {
            button.setToolTipText( tooltip );
        }
        button.setMargin( new Insets( 2, 2, 2, 2 ) );
        button.setOpaque( false );
        button.setBorderPainted( false );
        button.addMouseListener( rolloverListener );
        return button;
    }

    /**
     * Create a small button which has only an icon with default styling.
     * 
     * @param action action the action defining the icon and the state
     * @param tooltip the tooltip of the button
     * @return the button
     */
    public static JButton createSmallButton( Action action, String tooltip )
    {
        // Like the toolbar style, but 16x16. After the 2 pixel insets, 12x12 is left for the icon.
        return styleButton( new JButton( action ), tooltip, new Insets( 2, 2, 2, 2 ), 16, 16 );
    }

    /**
     * Create a toggle button for a toolbar which has only an icon with default styling.
     * <P>
     * The behavior of the created button is like a checkbox but with rendering like a button.
     * 
     * @param action the action defining the icon and the state
     * @param tooltip the tooltip of the button
     * @return the button.
     */
    public static JToggleButton createToggleButton( Action action, String tooltip )
    {
        // The border follows the selection state, which matches the rule in
        // rolloverListener.mouseExited that keeps a selected toggle's border painted.
        JToggleButton button = new JToggleButton( action ) {

            /*
             * (non-Javadoc)
             * @see javax.swing.JToggleButton#setSelected(boolean)
             */
            public final void setSelected( boolean sel )
            {
                super.setSelected( sel );
                // The border is set after the selection changes. Deselecting from code therefore
                // also hides the border, even while the mouse is still over the button.
                setBorderPainted( sel );
            }
        };
        // styleToolBarButton then sets the border painting to false, so the initial look is always
        // flat, even if the action starts out selected.
        return styleToolBarButton( button, tooltip );
    }

    /**
     * Create a toggle button for a toolbar which has only an icon with default styling.
     * <P>
     * The behavior of the created button is like a checkbox but with rendering like a button.
     * <P>
     * This type of button has additionally the behavior that selecting an already selected button
     * will focus the button, otherwise selecting moves the focus to the focus cycle root.
     * 
     * @param icon the icon of the button
     * @param tooltip the tooltip of the button
     * @return the button.
     */
    public static JToggleButton createToggleButton( Icon icon, String tooltip )
    {
        // Unlike the Action variant, this button does not get a fixed size or a margin. It is
        // styled by hand below.
        JToggleButton button = new JToggleButton( icon ) {

            /*
             * (non-Javadoc)
             * @see javax.swing.JToggleButton#setSelected(boolean)
             */
            public final void setSelected( boolean sel )
            {
                // The "selected" client property stores the state from the previous call. That
                // lets the code tell a repeated selection apart from a new one.
                if( sel ) {
                    // A missing property counts as not previously selected, so the first selection
                    // moves focus to the focus cycle root.
                    if( getClientProperty( "selected" ) != null
                        && (Boolean)getClientProperty( "selected" ) ) {
                        requestFocus();
                    } else {
                        // getFocusCycleRootAncestor can return null if the button is not inside a
                        // focus cycle root, for example before it is added to a window. This line
                        // then throws a NullPointerException.
                        getFocusCycleRootAncestor().requestFocus();
                    }
                    // This is written before super.setSelected, so the next call sees the state
                    // that was just requested.
                    putClientProperty( "selected", Boolean.TRUE );
                } else {
                    putClientProperty( "selected", Boolean.FALSE );
                }
                // The border is tied to the selection, the same as in the Action variant.
                super.setSelected( sel );
                setBorderPainted( sel );
            }
        };
        button.setOpaque( false );
        button.setBorderPainted( false );
        button.addMouseListener( rolloverListener );
        // Unlike styleButton, this sets the tooltip even when it is null or empty, which clears
        // any existing tooltip.
        button.setToolTipText( tooltip );
        return button;
    }

    /**
     * Style a main button and its drop down button so that hovering the drop down button also
     * shows the rollover of the main button.
     * 
     * @param mainButton the main button to fire the main action
     * @param dropDownButton the button to show the drop down menu
     */
    public static void createDropDownButton( final JButton mainButton, JButton dropDownButton )
    {
        // The right inset is 0 on the main button and the left inset is 0 on the drop-down button,
        // so the two sit flush together and look like one control.
        styleButton( mainButton, null, new Insets( 2, 2, 2, 0 ), 26, 26 );
        dropDownButton.setHideActionText( true );
        dropDownButton.setMargin( new Insets( 2, 0, 2, 2 ) );
        dropDownButton.setOpaque( false );
        dropDownButton.setBorderPainted( false );
        // This listener is not rolloverListener. Hovering the drop-down button also lights up the
        // main button. Hovering the main button lights up only itself, through rolloverListener,
        // which styleButton adds.
        dropDownButton.addMouseListener( new MouseAdapter() {

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
             */
            public final void mouseEntered( MouseEvent e )
            {
                AbstractButton button = (AbstractButton)e.getSource();
                if( button.isEnabled() ) {
                    button.setBorderPainted( true );
                }
                if( mainButton.isEnabled() ) {
                    mainButton.setBorderPainted( true );
                    // Setting rollover on the model makes the look and feel draw the main button's
                    // hover state even though the mouse is not over it.
                    mainButton.getModel().setRollover( true );
                }
            }

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
             */
            public final void mouseExited( MouseEvent e )
            {
                AbstractButton button = (AbstractButton)e.getSource();
                button.setBorderPainted( false );
                // The main button is reset without checking whether the mouse has moved straight
                // onto it. Its own mouseEntered then paints the border again.
                mainButton.setBorderPainted( false );
                mainButton.getModel().setRollover( false );
            }
        } );
    }
}
