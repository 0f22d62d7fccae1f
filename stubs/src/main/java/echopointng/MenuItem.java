// Stand-in for the EchoPointNG library class echopointng.MenuItem, which no served artifact
// offers. It holds only the members the web GUI calls; the ContainerExPeer stand-in renders it.
package echopointng;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * An entry of a menu: a button with text and icon, and a sub menu of the menu items added to it.
 * Clicking an entry with a sub menu opens or closes the sub menu; clicking an entry without one
 * tells the action listeners and closes the menus it is in.
 */
public class MenuItem extends ContainerEx {

    private static final long serialVersionUID = 1L;

    private final Button button;

    private final ContainerEx subMenu;

    private final Map<String, Object> attributes = new HashMap<>();

    private String actionCommand;

    private boolean clickToOpen = true;

    private boolean menuAlwaysOnTop;

    private int openOption;

    private int submenuImageAlignment;

    private boolean keepAlive;

    private ImageReference submenuImage;

    /**
     * An entry without text.
     */
    public MenuItem() {
        this( null, null );
    }

    /**
     * @param text the text
     */
    public MenuItem( String text ) {
        this( text, null );
    }

    /**
     * @param icon the icon
     */
    public MenuItem( ImageReference icon ) {
        this( null, icon );
    }

    /**
     * @param text the text
     * @param icon the icon
     */
    public MenuItem( String text, ImageReference icon ) {
        this( text, icon, true );
    }

    /**
     * @param text the text
     * @param icon the icon
     * @param withButton false for a bar that shows its items without a button of its own
     */
    MenuItem( String text, ImageReference icon, boolean withButton ) {
        subMenu = new ContainerEx();
        if( withButton ) {
            button = new Button( text, icon );
            button.setLineWrap( false );
            button.addActionListener( new ActionListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e ) {
                    clicked();
                }
            } );
            super.add( button, -1 );
            setPosition( RELATIVE );
            subMenu.setVisible( false );
            subMenu.setPosition( ABSOLUTE );
            subMenu.setZIndex( 10 );
        } else {
            button = null;
        }
        super.add( subMenu, -1 );
    }

    /**
     * Adds menu items to the sub menu.
     * {@inheritDoc}
     */
    @Override
    public void add( Component child, int index ) {
        subMenu.add( child, index );
    }

    /**
     * Removes an item of the sub menu.
     * {@inheritDoc}
     */
    @Override
    public void remove( Component child ) {
        subMenu.remove( child );
    }

    /**
     * Removes all items of the sub menu.
     */
    @Override
    public void removeAll() {
        subMenu.removeAll();
    }

    /**
     * @return the menu items of the sub menu
     */
    public MenuItem[] getMenuItems() {
        java.util.List<MenuItem> items = new java.util.ArrayList<>();
        for( Component child : subMenu.getComponents() ) {
            if( child instanceof MenuItem ) {
                items.add( (MenuItem)child );
            }
        }
        return items.toArray( new MenuItem[items.size()] );
    }

    /**
     * @return the outermost menu item this entry is in, or this entry if it is in none
     */
    public MenuItem getRootMenu() {
        MenuItem root = this;
        for( Component c = getParent(); c != null; c = c.getParent() ) {
            if( c instanceof MenuItem ) {
                root = (MenuItem)c;
            }
        }
        return root;
    }

    /**
     * @param insets the space between the border of the sub menu and its items
     */
    public void setMenuInsets( Insets insets ) {
        subMenu.setInsets( insets );
    }

    /**
     * @param outsets the space around the sub menu
     */
    public void setMenuOutsets( Insets outsets ) {
        subMenu.setOutsets( outsets );
    }

    /**
     * @param offset the horizontal offset of the sub menu in pixels
     */
    public void setLeftOffset( int offset ) {
        subMenu.setLeft( new Extent( offset ) );
    }

    /**
     * @param offset the vertical offset of the sub menu in pixels from below the entry
     */
    public void setTopOffset( int offset ) {
        subMenu.setOutsets( new Insets( 0, offset, 0, 0 ) );
    }

    /**
     * @param keepAlive true if the sub menu stays open after an item was chosen
     */
    public void setKeepAlive( boolean keepAlive ) {
        this.keepAlive = keepAlive;
    }

    /**
     * @param image the mark of an entry with a sub menu
     */
    public void setSubmenuImage( ImageReference image ) {
        if( button != null && subMenu.getComponentCount() > 0 && button.getIcon() == null ) {
            button.setIcon( image );
        }
        this.submenuImage = image;
    }

    /**
     * @return the mark of an entry with a sub menu
     */
    public ImageReference getSubmenuImage() {
        return submenuImage;
    }

    /**
     * @param enabled true to show the pressed look while clicked
     */
    public void setPressedEnabled( boolean enabled ) {
        if( button != null ) {
            button.setPressedEnabled( enabled );
        }
    }

    /**
     * @param border the border under the mouse
     */
    public void setRolloverBorder( Border border ) {
        if( button != null ) {
            button.setRolloverBorder( border );
        }
    }

    /**
     * @param border the border while clicked
     */
    public void setPressedBorder( Border border ) {
        if( button != null ) {
            button.setPressedBorder( border );
        }
    }

    /**
     * @param color the background under the mouse
     */
    public void setRolloverBackground( Color color ) {
        if( button != null ) {
            button.setRolloverBackground( color );
        }
    }

    /**
     * @return the button of the entry, or null for a bar
     */
    Button getButton() {
        return button;
    }

    /**
     * @return the container of the sub menu
     */
    ContainerEx getSubMenu() {
        return subMenu;
    }

    /**
     * Opens or closes the sub menu, or tells the listeners.
     */
    void clicked() {
        if( subMenu.getComponentCount() > 0 ) {
            setMenuExpanded( !subMenu.isVisible() );
        } else {
            if( !keepAlive ) {
                closeMenus();
            }
            fireActionPerformed();
        }
    }

    /**
     * @param expanded true to show the sub menu
     */
    public void setMenuExpanded( boolean expanded ) {
        if( button != null ) {
            subMenu.setVisible( expanded );
        }
    }

    /**
     * @return true if the sub menu is shown
     */
    public boolean isMenuExpanded() {
        return button != null && subMenu.isVisible();
    }

    /**
     * Closes the sub menus of all menu items this entry is in.
     */
    private void closeMenus() {
        for( Component c = getParent(); c != null; c = c.getParent() ) {
            if( c instanceof MenuItem ) {
                ((MenuItem)c).setMenuExpanded( false );
            }
        }
    }

    /**
     * Tells the action listeners that the entry was chosen.
     */
    protected void fireActionPerformed() {
        if( !hasEventListenerList() ) {
            return;
        }
        ActionEvent event = new ActionEvent( this, getActionCommand() );
        for( EventListener listener : getEventListenerList().getListeners( ActionListener.class ) ) {
            ((ActionListener)listener).actionPerformed( event );
        }
    }

    /**
     * @param listener told when the entry is chosen
     */
    public void addActionListener( ActionListener listener ) {
        getEventListenerList().addListener( ActionListener.class, listener );
    }

    /**
     * @param listener a listener added before
     */
    public void removeActionListener( ActionListener listener ) {
        if( hasEventListenerList() ) {
            getEventListenerList().removeListener( ActionListener.class, listener );
        }
    }

    /**
     * @param command the command of the action events
     */
    public void setActionCommand( String command ) {
        this.actionCommand = command;
    }

    /**
     * @return the command of the action events
     */
    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * @param name the name of a value kept with the entry
     * @param value the value
     */
    public void setAttribute( String name, Object value ) {
        attributes.put( name, value );
    }

    /**
     * @param name the name of a value kept with the entry
     * @return the value or null
     */
    public Object getAttribute( String name ) {
        return attributes.get( name );
    }

    /**
     * @param text the text
     */
    public void setText( String text ) {
        if( button != null ) {
            button.setText( text );
        }
    }

    /**
     * @return the text
     */
    public String getText() {
        return button == null ? null : button.getText();
    }

    /**
     * @param icon the icon
     */
    public void setIcon( ImageReference icon ) {
        if( button != null ) {
            button.setIcon( icon );
        }
    }

    /**
     * @return the icon
     */
    public ImageReference getIcon() {
        return button == null ? null : button.getIcon();
    }

    /**
     * @param icon the icon while disabled
     */
    public void setDisabledIcon( ImageReference icon ) {
        if( button != null ) {
            button.setDisabledIcon( icon );
        }
    }

    /**
     * @param text the tool tip
     */
    public void setToolTipText( String text ) {
        if( button != null ) {
            button.setToolTipText( text );
        }
    }

    /**
     * @param margin the space between icon and text
     */
    public void setIconTextMargin( Extent margin ) {
        if( button != null ) {
            button.setIconTextMargin( margin );
        }
    }

    /**
     * @param enabled true to highlight the entry under the mouse
     */
    public void setRolloverEnabled( boolean enabled ) {
        if( button != null ) {
            button.setRolloverEnabled( enabled );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont( Font font ) {
        super.setFont( font );
        if( button != null ) {
            button.setFont( font );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        if( button != null ) {
            button.setEnabled( enabled );
        }
        if( !enabled ) {
            setMenuExpanded( false );
        }
    }

    /**
     * @param clickToOpen true if the sub menu opens on a click
     */
    public void setClickToOpen( boolean clickToOpen ) {
        this.clickToOpen = clickToOpen;
    }

    /**
     * @return true if the sub menu opens on a click
     */
    public boolean isClickToOpen() {
        return clickToOpen;
    }

    /**
     * @param onTop true if the sub menu is drawn above all other components
     */
    public void setMenuAlwaysOnTop( boolean onTop ) {
        this.menuAlwaysOnTop = onTop;
        subMenu.setZIndex( onTop ? 1000 : 10 );
    }

    /**
     * @return true if the sub menu is drawn above all other components
     */
    public boolean isMenuAlwaysOnTop() {
        return menuAlwaysOnTop;
    }

    /**
     * @param option where the sub menu opens: 0 beside the entry, any other value below it
     */
    public void setOpenOption( int option ) {
        this.openOption = option;
    }

    /**
     * @return where the sub menu opens
     */
    public int getOpenOption() {
        return openOption;
    }

    /**
     * @param alignment where the mark of a sub menu is drawn
     */
    public void setSubmenuImageAlignment( int alignment ) {
        this.submenuImageAlignment = alignment;
    }

    /**
     * @return where the mark of a sub menu is drawn
     */
    public int getSubmenuImageAlignment() {
        return submenuImageAlignment;
    }
}
