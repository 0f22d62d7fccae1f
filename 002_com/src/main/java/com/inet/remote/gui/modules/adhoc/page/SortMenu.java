/*
 * A one-button menu bar for a table cell that works in one of two modes, chosen by the
 * constructor: picking a sort order, or picking a time period plus an interval type. Sort mode
 * holds exactly when sortOrder is non-null, so the first constructor must get a non-null order.
 * buildMenu creates the MenuButton and one MenuItem per offered enum constant. Each item carries
 * its constant under the attribute "KEY_VALUE" and its name as the action command, and sends
 * clicks to the shared listener. The setters move the selected check icon by matching that
 * attribute. Only setSortOrder and setEnabled refresh the button's own image.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.GroupVO;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;
import echopointng.Separator;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.ActionListener;

/**
 * Sort sub menu for a selected column of a table.
 */
public class SortMenu extends MenuBar
{
    /** icon */
    public static final ResourceImageReference sortIcon = AdhocModule.loadImage( "Sort.png" );

    /** icon */
    public static final ResourceImageReference sortOriginalIcon = AdhocModule.loadImage( "SortOriginal.png" );

    /** icon */
    public static final ResourceImageReference sortOriginalDisabledIcon =
        AdhocModule.loadImage( "SortOriginal_disabled.png" );

    /** icon */
    public static final ResourceImageReference sortUpIcon = AdhocModule.loadImage( "SortUp.png" );

    /** icon */
    public static final ResourceImageReference sortUpDisabledIcon = AdhocModule.loadImage( "SortUp_disabled.png" );

    /** icon */
    public static final ResourceImageReference sortDownIcon = AdhocModule.loadImage( "SortDown.png" );

    /** icon */
    public static final ResourceImageReference sortDownDisabledIcon = AdhocModule.loadImage( "SortDown_disabled.png" );

    /** icon */
    public static final ResourceImageReference submenuIcon = AdhocModule.loadImage( "Submenu.png" );

    /** icon */
    public static final ResourceImageReference selectedIcon = AdhocModule.loadImage( "Selected.png" );

    /** icon */
    public static final ResourceImageReference emptyIcon = AdhocModule.loadImage( "empty.png" );

    /** icon */
    public static final ResourceImageReference intervalIcon = AdhocModule.loadImage( "Interval.png" );

    /** icon */
    public static final ResourceImageReference intervalDisabledIcon =
        AdhocModule.loadImage( "Interval_disabled.png" );

    /**
     * Shared by every menu item, so the listener must tell entries apart by action command or by
     * the item's "KEY_VALUE" attribute.
     */
    private ActionListener actionListener;

    /**
     * Non-null only in sort mode; isSortMode depends on it, and the button image shows its current
     * value.
     */
    private GroupVO.SortOrder sortOrder;

    private GroupVO.TimePeriod timePeriod;

    private GroupVO.IntervalType intervalType;

    private MenuButton menuButton;

    private final MessageBundle messages;

    /**
     * Only read in sort mode; it defaults to true, so the time-period constructor leaves it
     * unused.
     */
    private boolean includeOriginal = true;

    /**
     * Stays 0 in sort mode; in time mode the value 3 limits which periods are offered.
     */
    private int valueType;

    /**
     * Constructor for sorting field
     * @param listener related ActionListener
     * @param order default order selection
     * @param includeOriginal add original item in sorting
     * @param messages to display messages
     */
    public SortMenu( ActionListener listener, GroupVO.SortOrder order, boolean includeOriginal,
                     MessageBundle messages )
    {
        this.actionListener = listener;
        this.sortOrder = order;
        this.includeOriginal = includeOriginal;
        this.messages = messages;
        // Must run after the fields are assigned, because buildMenu reads the mode and the initial
        // selection from them.
        buildMenu();
    }

    /**
     * Constructor for grouping time field
     * @param listener related ActionListener
     * @param timePeriod default time period
     * @param intervalType default interval type
     * @param messages to display messages
     * @param valueType field value type
     */
    public SortMenu( ActionListener listener, GroupVO.TimePeriod timePeriod, GroupVO.IntervalType intervalType,
                     MessageBundle messages, int valueType, String locale )
    {
        this.actionListener = listener;
        this.timePeriod = timePeriod;
        this.intervalType = intervalType;
        this.messages = messages;
        this.valueType = valueType;
        // The locale argument is not used here.
        buildMenu();
    }

    /**
     * Build the menu with the given submenu items
     */
    private void buildMenu()
    {
        setInsets( new Insets( 0 ) );
        setOutsets( new Insets( 0 ) );
        setHeight( new Extent( 16 ) );
        setWidth( new Extent( 16 ) );
        setIconTextMargin( new Extent( 0 ) );
        setRolloverEnabled( false );
        setStyleName( AdHocStyle.buttonInTable.getName() );

        // Created before updateSubmenuIcon runs, because that method dereferences menuButton.
        menuButton = new MenuButton();
        menuButton.setSubmenuImageAlignment( 3 );
        menuButton.setIconTextMargin( new Extent( 0 ) );
        menuButton.setInsets( new Insets( 0 ) );
        menuButton.setOutsets( new Insets( 0 ) );
        menuButton.setClickToOpen( true );
        menuButton.setBorder( new Border( 0, null, 0 ) );
        menuButton.setRolloverBorder( new Border( 0, null, 0 ) );
        menuButton.setRolloverEnabled( false );
        menuButton.setMenuAlwaysOnTop( true );
        // The tooltip key follows the mode: "Sorting" for sort mode, "TimePeriod" otherwise.
        menuButton.setToolTipText( isSortMode() ? messages.getMsg( "Sorting" ) : messages.getMsg( "TimePeriod" ) );
        menuButton.setStyleName( AdHocStyle.buttonInTable.getName() );
        updateSubmenuIcon();

        if( isSortMode() )
        {
            for( GroupVO.SortOrder order : GroupVO.SortOrder.values() )
            {
                // With includeOriginal false, only the Original entry is skipped and every other
                // order is still listed.
                if( includeOriginal || order != GroupVO.SortOrder.Original )
                {
                    // The item matching the initial order gets the selected icon; all other items
                    // get the empty icon.
                    MenuItem item = createMenuItem( order.getI18nKey(), order, sortOrder == order );
                    menuButton.add( item );
                }
            }
        }
        else
        {
            for( GroupVO.TimePeriod timePeriod_ : GroupVO.TimePeriod.values() )
            {
                // This compares ordinals, so it depends on TimePeriod's declaration order:
                // reordering the enum changes which periods appear for value type 3.
                if( valueType != 3 || timePeriod_.ordinal() >= GroupVO.TimePeriod.Second.ordinal() )
                { // value type 3 only offers periods from Second upward
                    MenuItem item = createMenuItem( timePeriod_.getI18nKey(), timePeriod_, timePeriod == timePeriod_ );
                    menuButton.add( item );
                }
            }

            // Separates the period items from the interval items, which share one button and one
            // listener.
            menuButton.add( new Separator() );

            for( GroupVO.IntervalType intervalType_ : GroupVO.IntervalType.values() )
            {
                MenuItem item = createMenuItem( intervalType_.getI18nKey(), intervalType_, intervalType == intervalType_ );
                menuButton.add( item );
            }
        }

        // The bar holds this single button, and the whole menu opens from it.
        add( menuButton );
    }

    boolean isSortMode()
    {
        return sortOrder != null;
    }

    /**
     * @see nextapp.echo2.app.Component#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // The image is refreshed after the state change so that the disabled variants show while
        // the menu is disabled.
        super.setEnabled( enabled );
        updateSubmenuIcon();
    }

    /**
     * Update the icon to the sort selection
     */
    private void updateSubmenuIcon()
    {
        // Sort mode maps Ascending to the up icon, Descending to the down icon, and any other
        // order, including Original, to the original icon. Time mode always shows the interval
        // icon, whatever the selection.
        final boolean enabled = isEnabled();
        if( isSortMode() )
        {
            if( enabled )
            {
                menuButton.setSubmenuImage( sortOrder == GroupVO.SortOrder.Ascending ? sortUpIcon
                                : ( sortOrder == GroupVO.SortOrder.Descending ? sortDownIcon : sortOriginalIcon ) );
            }
            else
            {
                menuButton.setSubmenuImage( sortOrder == GroupVO.SortOrder.Ascending ? sortUpDisabledIcon
                                : ( sortOrder == GroupVO.SortOrder.Descending ? sortDownDisabledIcon : sortOriginalDisabledIcon ) );
            }
        }
        else
        {
            if( enabled )
            {
                menuButton.setSubmenuImage( intervalIcon );
            }
            else
            {
                menuButton.setSubmenuImage( intervalDisabledIcon );
            }
        }
    }

    /**
     * Set the selected sort order
     * @param order selected order of the appropriate menu item
     */
    public void setSortOrder( GroupVO.SortOrder order )
    {
        // The identity comparison works because enum constants are singletons. Items whose
        // attribute is not a SortOrder keep their icons.
        sortOrder = order;
        for( MenuItem item : menuButton.getMenuItems() )
        {
            Object key = item.getAttribute( "KEY_VALUE" );
            if( key instanceof GroupVO.SortOrder )
            {
                item.setIcon( key == order ? selectedIcon : emptyIcon );
            }
        }
        // Needed because the button image reflects the sort order.
        updateSubmenuIcon();
    }

    /**
     * Set the selected time period
     * @param timePeriod selected time period
     */
    public void setTimePeriod( GroupVO.TimePeriod timePeriod )
    {
        // Unlike setSortOrder, the button image is not refreshed here, because in time mode it
        // does not depend on the selection.
        this.timePeriod = timePeriod;

        for( MenuItem item : menuButton.getMenuItems() )
        {
            Object key = item.getAttribute( "KEY_VALUE" );
            if( key instanceof GroupVO.TimePeriod )
            {
                item.setIcon( key == timePeriod ? selectedIcon : emptyIcon );
            }
        }
    }

    /**
     * Set the selected interval type
     * @param intervalType selected interval type
     */
    public void setIntervalType( GroupVO.IntervalType intervalType )
    {
        // Only interval items are touched, so the checked time period stays as it is.
        this.intervalType = intervalType;

        for( MenuItem item : menuButton.getMenuItems() )
        {
            Object key = item.getAttribute( "KEY_VALUE" );
            if( key instanceof GroupVO.IntervalType )
            {
                item.setIcon( key == intervalType ? selectedIcon : emptyIcon );
            }
        }
    }

    /**
     * Create a menu item with icon and listener
     * @param key the i18n key
     * @param value corresponding enumeration value
     * @param initialSelected initial selected state
     * @return the new menu item
     */
    private MenuItem createMenuItem( final String key, final Enum<?> value, boolean initialSelected )
    {
        // The label is the localized key. The action command (the enum name) and the attribute
        // (the constant itself) are what the listener and the setters rely on.
        MenuItem item = new MenuItem( messages.getMsg( key ) );
        item.addActionListener( actionListener );
        item.setActionCommand( value.name() );
        item.setAttribute( "KEY_VALUE", value );
        item.setIcon( initialSelected ? selectedIcon : emptyIcon );
        item.setStyleName( AdHocStyle.defaultDropDown.getName() );
        return item;
    }

}
