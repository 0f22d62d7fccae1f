package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;
import echopointng.Separator;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.ActionListener;

/**
 * Menu with a {@link MenuButton} used to show a selected column sorting and to change it to ascending or descending.
 * The origin order might also be activated. Alternatively it shows and changes the time period and interval type.
 * 
 * 
 */
public class SortMenuButton extends MenuBar
{
    /**
     * Icon for this button.
     */
    public static final ResourceImageReference sortIcon = AdhocModule.getImageReference( "Sort.png" );

    /**
     * Icon for original order.
     */
    public static final ResourceImageReference sortOriginalIcon = AdhocModule.getImageReference( "SortOriginal.png" );

    /**
     * Icon for original order if disabled.
     */
    public static final ResourceImageReference sortOriginalDisabledIcon = AdhocModule.getImageReference( "SortOriginal_disabled.png" );

    /**
     * Icon for ascending sort.
     */
    public static final ResourceImageReference sortUpIcon = AdhocModule.getImageReference( "SortUp.png" );

    /**
     * Icon for ascending sort if disabled.
     */
    public static final ResourceImageReference sortUpDisabledIcon = AdhocModule.getImageReference( "SortUp_disabled.png" );

    /**
     * Icon for descending sort.
     */
    public static final ResourceImageReference sortDownIcon = AdhocModule.getImageReference( "SortDown.png" );

    /**
     * Icon for descending sort if disabled.
     */
    public static final ResourceImageReference sortDownDisabledIcon = AdhocModule.getImageReference( "SortDown_disabled.png" );

    /**
     * Icon for the submenu symbol.
     */
    public static final ResourceImageReference submenuIcon = AdhocModule.getImageReference( "Submenu.png" );

    /**
     * Icon for the selected icon.
     */
    public static final ResourceImageReference selectedIcon = AdhocModule.getImageReference( "Selected.png" );

    /**
     * Icon for the empty icon.
     */
    public static final ResourceImageReference emptyIcon = AdhocModule.getImageReference( "empty.png" );
    
    /**
     * Icon for the interval menu.
     */
    public static final ResourceImageReference intervalIcon = AdhocModule.getImageReference( "Interval.png" );
        
    /**
     * Icon for the interval menu if disabled.
     */
    public static final ResourceImageReference intervalDisabledIcon = AdhocModule.getImageReference( "Interval_disabled.png" );

    /**
     * Key for the value attribute on menu item.
     */
    public static final String KEY_VALUE = "KEY_VALUE";

    /**
     * Is called for every menu item; the action command is the enum constant's name.
     */
    private ActionListener actionListener;

    private GroupVO.SortOrder sortOrder;

    private GroupVO.TimePeriod timePeriod;
    private GroupVO.IntervalType intervalType;

    /**
     * In sort mode, decides whether SortOrder.Original is offered.
     */
    private boolean includeOriginal = true;

    private MenuButton menuButton;

    private final MessageBundle messages;

    /**
     * Used only in time-period mode to limit the periods that are offered.
     */
    private int valueType;

    /**
     * Create a sort button with the given sort order.
     * 
     * @param actionListener {@link ActionListener} to inform about clicks
     * @param sortOrder the selected sort order
     * @param includeOriginal include the original order menu item
     * @param messages the MessageBundle
     */
    public SortMenuButton( ActionListener actionListener, SortOrder sortOrder, boolean includeOriginal,
                           MessageBundle messages )
    {
        super();
        this.actionListener = actionListener;
        // The mode depends on whether sortOrder is null: a null sortOrder here puts the button
        // into time-period mode.
        this.sortOrder = sortOrder;
        this.includeOriginal = includeOriginal;
        this.messages = messages;
        init();
    }

    /**
     * Create a button with the given time period and interval type.
     * 
     * @param actionListener {@link ActionListener} to inform about clicks
     * @param timePeriod the selected time period
     * @param intervalType the selected interval type
     * @param messages the MessageBundle
     * @param valueType
     * @param string 
     */
    public SortMenuButton( ActionListener actionListener,
                           TimePeriod timePeriod, IntervalType intervalType,
                           MessageBundle messages, int valueType, String string )
    {
        super();
        this.actionListener = actionListener;
        this.timePeriod = timePeriod;
        this.intervalType = intervalType;
        this.messages = messages;
        this.valueType = valueType;
        init();
    }

    /**
     * Builds a 16x16 bar holding one click-to-open menu button. Its icon is shown through the
     * submenu image, so the button needs no icon of its own.
     */
    private void init()
    {
        setInsets( new Insets( 0 ) );
        setOutsets( new Insets( 0 ) );
        setHeight( new Extent( 16 ) );
        setWidth( new Extent( 16 ) );
        setIconTextMargin( new Extent( 0 ) );
        setRolloverEnabled( false );
        setStyleName( AdHocStyle.buttonInTable.getName() );

        menuButton = new MenuButton();
        // menu button has no icon
        menuButton.setSubmenuImageAlignment( Alignment.LEFT );
        menuButton.setIconTextMargin( new Extent( 0 ) );
        menuButton.setInsets( new Insets( 0 ) );
        menuButton.setOutsets( new Insets( 0 ) );
        menuButton.setClickToOpen( true );
        menuButton.setBorder( new Border( 0, null, 0 ) );
        menuButton.setRolloverBorder( new Border( 0, null, 0 ) );
        menuButton.setRolloverEnabled( false );
        menuButton.setMenuAlwaysOnTop( true );
        menuButton.setToolTipText( isSortMode() ? messages.getMsg( "Sorting" ) : messages.getMsg( "TimePeriod" ) );
        menuButton.setStyleName( AdHocStyle.buttonInTable.getName() );

        // This must run after menuButton is created, because the icon is set on menuButton.
        updateSubmenuIcon();

        if( isSortMode() )
        {
            for( SortOrder s : SortOrder.values() )
            {
                if( this.includeOriginal || s != SortOrder.Original )
                {
                    MenuItem item = createMenuItem( s.getI18nKey(), s, this.sortOrder == s );
                    menuButton.add( item );
                }
            }
        }
        else
        {
            for( TimePeriod tp : TimePeriod.values() )
            {
                // value type 3 only offers the periods from Second on
                if( valueType != 3 || tp.ordinal() >= TimePeriod.Second.ordinal() )
                {
                    MenuItem item = createMenuItem( tp.getI18nKey(), tp, this.timePeriod == tp );
                    menuButton.add( item );
                }
            }
            // The separator parts the period items from the interval items in a single menu.
            menuButton.add( new Separator() );
            for( IntervalType type : IntervalType.values() )
            {
                MenuItem item = createMenuItem( type.getI18nKey(), type, this.intervalType == type );
                menuButton.add( item );
            }
        }

        add( menuButton );
    }

    boolean isSortMode()
    {
        return sortOrder != null;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        // The icon shows whether the button is enabled, so it is refreshed whenever the enabled
        // state changes.
        super.setEnabled( enabled );
        updateSubmenuIcon();
    }

    private void updateSubmenuIcon()
    {
        boolean enabled = isEnabled();
        if( isSortMode() )
        {
            if( enabled )
            {
                // Ascending and Descending get their own icons; any other order, including
                // Original, shows the original-order icon.
                menuButton.setSubmenuImage( sortOrder == SortOrder.Ascending
                                                                             ? sortUpIcon
                                                                             : sortOrder == SortOrder.Descending
                                                                                                                ? sortDownIcon
                                                                                                                : sortOriginalIcon );
            }
            else
            {
                menuButton.setSubmenuImage( sortOrder == SortOrder.Ascending
                                                                             ? sortUpDisabledIcon
                                                                             : sortOrder == SortOrder.Descending
                                                                                                                ? sortDownDisabledIcon
                                                                                                                : sortOriginalDisabledIcon );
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
     * Set the selected sort order for the menu items.
     * 
     * @param sortOrder the sort order
     */
    public void setSortOrder( SortOrder sortOrder )
    {
        this.sortOrder = sortOrder;

        for( MenuItem item : menuButton.getMenuItems() )
        {
            Object attribute = item.getAttribute( KEY_VALUE );
            if( attribute instanceof SortOrder )
            {
                // The check is by identity, which works for enums; items of other kinds are left
                // as they are.
                item.setIcon( attribute == sortOrder
                                                    ? selectedIcon
                                                    : emptyIcon );
            }
        }

        updateSubmenuIcon();
    }

    /**
     * Set the selected time period for the menu items.
     * 
     * @param timePeriod the time period
     */
    public void setTimePeriod( TimePeriod timePeriod )
    {
        // No icon refresh is needed here because the time-period mode always shows the interval
        // icon.
        this.timePeriod = timePeriod;

        for( MenuItem item : menuButton.getMenuItems() )
        {
            Object attribute = item.getAttribute( KEY_VALUE );
            if( attribute instanceof TimePeriod )
            {
                item.setIcon( attribute == timePeriod
                                                     ? selectedIcon
                                                     : emptyIcon );
            }
        }
    }

    /**
     * Set the selected interval type for the menu items.
     * 
     * @param intervalType the interval type
     */
    public void setIntervalType( IntervalType intervalType )
    {
        this.intervalType = intervalType;

        for( MenuItem item : menuButton.getMenuItems() )
        {
            Object attribute = item.getAttribute( KEY_VALUE );
            if( attribute instanceof IntervalType )
            {
                item.setIcon( attribute == intervalType
                                                       ? selectedIcon
                                                       : emptyIcon );
            }
        }
    }

    private MenuItem createMenuItem( String key, Enum<?> e, boolean selected )
    {
        MenuItem item = new MenuItem( messages.getMsg( key ) );
        item.addActionListener( actionListener );
        // The listener finds the choice either by this name or through the KEY_VALUE attribute.
        item.setActionCommand( e.name() );
        item.setAttribute( KEY_VALUE, e );
        item.setIcon( selected
                               ? selectedIcon
                               : emptyIcon );
        item.setStyleName( AdHocStyle.defaultDropDown.getName() );
        return item;
    }
}
