/*
 * Draws one link between two table windows as a group of positioned black 1-pixel lines, arrow
 * images and a small drop-down menu, and lets the user change the link's join type or operator, or
 * delete it. The menu listeners write the choice into the Link (the join type goes to
 * link.getOwner()), redraw the menu icons and, for a join-type change, ask the hosting
 * JoinLinkPanel to lay out its links again. setBounds reads the layout type and both panels, so
 * setType, setLeftPanel and setRightPanel must come before it. setBounds derives border offsets
 * from the left panel's style, centers the menu and hands over to layoutConnectors.
 * layoutConnectors places the lines and arrows and ends with updateArrowVisibility, which shows
 * the arrows that fit the join type and the panels' relative positions.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.Link;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.ContainerEx;
import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.FloatingPane;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * A window for selecting join type and link type
 */
public class JoinTypePane extends ContainerEx implements FloatingPane {
    /** Layout types defining how the connection between the two tables is drawn **/
    public static final int TYPE_LOWERLEFT_TO_UPPERRIGHT = 0;

    /**
     * The top line runs from the left edge to the vertical segment and the bottom line from there
     * to the right edge, with the left arrow at the top and the right arrow at the bottom;
     * LOWERLEFT_TO_UPPERRIGHT mirrors this vertically.
     */
    public static final int TYPE_UPPERLEFT_TO_LOWERRIGHT = 1;

    public static final int TYPE_LEFT_UPPERLARGE = 2;

    /**
     * Swaps the two lines of UPPERLARGE: the top line is 30 * index long and the bottom line spans
     * the full width.
     */
    public static final int TYPE_LEFT_LOWERLARGE = 3;

    /**
     * Right layouts put the vertical segment at x = width and use only the two left arrows; the
     * short line starts at width - 30 * index so it ends at the right edge, e.g. at 140 for width
     * 200 and index 2.
     */
    public static final int TYPE_RIGHT_UPPERLARGE = 4;

    /**
     * Puts the short line at the top and the full-width line at the bottom.
     */
    public static final int TYPE_RIGHT_LOWERLARGE = 5;

    /**
     * Join type icons for join types 0 to 3, in join-menu order; the button uses them as they are,
     * while the items get them composed with the selection marker by createIcon.
     */
    private static final ResourceImageReference innerJoinIcon = AdhocModule.getImageReference( "JoinType_I.png" );

    private static final ResourceImageReference leftOuterJoinIcon = AdhocModule.getImageReference( "JoinType_LO.png" );

    private static final ResourceImageReference rightOuterJoinIcon = AdhocModule.getImageReference( "JoinType_RO.png" );

    private static final ResourceImageReference fullOuterJoinIcon = AdhocModule.getImageReference( "JoinType_FO.png" );

    /**
     * Operator icons for join operators 0 to 5, in operator-menu order.
     */
    private static final ResourceImageReference equalOpIcon = AdhocModule.getImageReference( "JoinOp_EQ.png" );

    private static final ResourceImageReference greaterEqualOpIcon = AdhocModule.getImageReference( "JoinOp_GET.png" );

    private static final ResourceImageReference greaterOpIcon = AdhocModule.getImageReference( "JoinOp_GT.png" );

    private static final ResourceImageReference lesserEqualOpIcon = AdhocModule.getImageReference( "JoinOp_LET.png" );

    private static final ResourceImageReference lesserOpIcon = AdhocModule.getImageReference( "JoinOp_LT.png" );

    private static final ResourceImageReference notEqualOpIcon = AdhocModule.getImageReference( "JoinOp_NE.png" );

    /**
     * Marker that createIcon draws at the left of an item icon when that item is the current
     * choice.
     */
    private static final ResourceImageReference selectedIcon = AdhocModule.getImageReference( "Selected.png" );

    /** The link this pane belongs to **/
    private Link link;

    /** Left TableSourceWindow **/
    private TableSourceWindow leftPanel;

    /** Right TableSourceWindow **/
    private TableSourceWindow rightPanel;

    /** The container holding the menu bar of this pane **/
    private ContainerEx menuContainer;

    /** The layout type of this connection **/
    private int type = TYPE_LOWERLEFT_TO_UPPERRIGHT;

    /** The button for choosing the join type **/
    private MenuButton joinMenu;

    /**
     * Parses the item's action command (0 to 3) into the join type stored on link.getOwner(). It
     * then refreshes the item markers, the button icon and the arrows, and asks the host to lay
     * out its links again.
     */
    private ActionListener joinTypeListener = new ActionListener() {

        public void actionPerformed( ActionEvent event ) {
            int selectedValue = Integer.parseInt( event.getActionCommand() );
            link.getOwner().setJoinType( selectedValue );

            updateJoinTypeIcons();
            updateJoinTypeButtonIcon();
            updateArrowVisibility();
            host.layoutLinks();
        }

    };

    private ActionListener joinOpListener = new ActionListener() {

        public void actionPerformed( ActionEvent event ) {
            // The old marker is cleared before setJoinOp because updateJoinOpIcon picks its item
            // from link.getJoinOp(); done afterwards, it would clear the new item and leave the
            // old one marked.
            updateJoinOpIcon( false );
            int selectedValue = Integer.parseInt( event.getActionCommand() );
            link.setJoinOp( selectedValue );
            updateJoinOpIcon( true );
        }

    };

    /**
     * The -1 command of the delete item is never read here; the link is removed from the host and
     * both windows are refreshed, so leftPanel and rightPanel must already be set.
     */
    private ActionListener deleteListener = new ActionListener() {

        public void actionPerformed( ActionEvent event ) {
            host.removeLink( link );
            leftPanel.refresh();
            rightPanel.refresh();
        }

    };

    /** The container hosting this object **/
    private final JoinLinkPanel host;

    /** Container for arrowshowing **/
    private ContainerEx leftArrowTop;

    /**
     * Each arrow is 10 x 7 pixels; layoutConnectors decides which arrows are added and where, and
     * updateArrowVisibility decides which are shown.
     */
    private ContainerEx rightArrowTop;

    private ContainerEx leftArrowBottom;

    private ContainerEx rightArrowBottom;

    /** MenuItems showing the currently choosen jointype */
    private MenuItem innerItem;

    /**
     * Kept as fields so updateJoinTypeIcons can replace their icons after a change.
     */
    private MenuItem rightOuterItem;

    private MenuItem leftOuterItem;

    private MenuItem fullOuterItem;

    /**
     * updateJoinOpIcon re-renders only the item that matches the link's current operator.
     */
    private MenuItem equalItem;

    private MenuItem greaterItem;

    private MenuItem greaterEqualItem;

    private MenuItem lesserItem;

    private MenuItem lesserEqualItem;

    private MenuItem notEqualItem;

    /** Containers for showing the link */
    private ContainerEx topLine;

    /**
     * Created on the first layoutConnectors call and repositioned on every later one.
     */
    private ContainerEx middleLine;

    private ContainerEx bottomLine;

    /**
     * An index used for calculation offsets to allow the connections to overlap each other with some width.
     */
    private int index = 0;

    /**
     * Construct the JoinTypePane.
     *
     * @param host the container hosting this pane
     * @param link the link for this join type pane
     * @param messages the localization of the module
     */
    public JoinTypePane( JoinLinkPanel host, Link link, MessageBundle messages ) {
        super();
        this.host = host;
        this.link = link;
        setPosition( 2 );

        // The menu is 40 x 20 pixels; setBounds subtracts half of each, 20 and 10, to center it on
        // its anchor point.
        menuContainer = new ContainerEx();
        menuContainer.setPosition( 2 );
        menuContainer.setWidth( new Extent( 40 ) );
        menuContainer.setHeight( new Extent( 20 ) );

        // Arrows are 7 pixels high and later placed at y - 3, so each is centered on a 1-pixel
        // line at y; right arrows sit at width - 10 so they end at the right edge.
        leftArrowTop = new ContainerEx();
        leftArrowTop.setBackgroundImage( new FillImage( AdhocModule.getImageReference( "arrow_left.gif" ) ) );
        leftArrowTop.setPosition( 2 );
        leftArrowTop.setWidth( new Extent( 10 ) );
        leftArrowTop.setHeight( new Extent( 7 ) );

        rightArrowTop = new ContainerEx();
        rightArrowTop.setBackgroundImage( new FillImage( AdhocModule.getImageReference( "arrow_right.gif" ) ) );
        rightArrowTop.setPosition( 2 );
        rightArrowTop.setWidth( new Extent( 10 ) );
        rightArrowTop.setHeight( new Extent( 7 ) );

        leftArrowBottom = new ContainerEx();
        leftArrowBottom.setBackgroundImage( new FillImage( AdhocModule.getImageReference( "arrow_left.gif" ) ) );
        leftArrowBottom.setPosition( 2 );
        leftArrowBottom.setWidth( new Extent( 10 ) );
        leftArrowBottom.setHeight( new Extent( 7 ) );

        rightArrowBottom = new ContainerEx();
        rightArrowBottom.setBackgroundImage( new FillImage( AdhocModule.getImageReference( "arrow_right.gif" ) ) );
        rightArrowBottom.setPosition( 2 );
        rightArrowBottom.setWidth( new Extent( 10 ) );
        rightArrowBottom.setHeight( new Extent( 7 ) );

        // This is the button shown on the link; the constructor gives it no icon, which it first
        // gets when setBounds or the join-type listener calls updateJoinTypeButtonIcon.
        joinMenu = new MenuButton();
        joinMenu.setKeepAlive( false );
        joinMenu.setLeftOffset( -1 );
        joinMenu.setMenuAlwaysOnTop( true );
        joinMenu.setStyleName( AdHocStyle.defaultDropDown.getName() );
        joinMenu.setBorder( new Border( 0, Color.BLACK, 0 ) );
        joinMenu.setBackground( null );
        joinMenu.setInsets( new Insets( 0 ) );
        joinMenu.setOutsets( new Insets( 0 ) );
        joinMenu.setMenuOutsets( new Insets( 0 ) );
        joinMenu.setMenuInsets( new Insets( 0 ) );
        joinMenu.setIconTextMargin( new Extent( 0 ) );
        MenuBar menuBar = new MenuBar( joinMenu );
        menuBar.setStyleName( "gibtsnicht" );

        menuBar.setBorder( new Border( 1, Color.BLACK, 1 ) );
        menuBar.setBackground( null );
        menuBar.setInsets( new Insets( 0 ) );
        menuBar.setOutsets( new Insets( 0 ) );
        menuContainer.add( menuBar );

        // Each item's command equals the join type it selects, and its selected flag compares that
        // value with the owner's join type at construction time.
        MenuButton joinType = new MenuButton( messages.getMsg( "VisualLink.joinType" ) );
        joinType.setLeftOffset( -2 );
        joinType.setTopOffset( -1 );
        joinType.setMenuOutsets( new Insets( 0 ) );
        joinType.setMenuInsets( new Insets( 0 ) );
        joinType.setStyleName( AdHocStyle.defaultDropDown.getName() );
        joinType.setSubmenuImage( AdhocModule.getImageReference( "Submenu.png" ) );
        innerItem =
            createMenuItem( 0, messages.getMsg( "VisualLink.inner" ), innerJoinIcon, joinTypeListener,
                            0 == link.getOwner().getJoinType() );
        joinType.add( innerItem );
        leftOuterItem =
            createMenuItem( 1, messages.getMsg( "VisualLink.left_outer" ), leftOuterJoinIcon, joinTypeListener,
                            1 == link.getOwner().getJoinType() );
        joinType.add( leftOuterItem );
        rightOuterItem =
            createMenuItem( 2, messages.getMsg( "VisualLink.right_outer" ), rightOuterJoinIcon, joinTypeListener,
                            2 == link.getOwner().getJoinType() );
        joinType.add( rightOuterItem );
        fullOuterItem =
            createMenuItem( 3, messages.getMsg( "VisualLink.full_outer" ), fullOuterJoinIcon, joinTypeListener,
                            3 == link.getOwner().getJoinType() );
        joinType.add( fullOuterItem );
        joinMenu.add( joinType );

        // Commands 0 to 5 equal the operator values compared with link.getJoinOp().
        MenuButton joinOperator = new MenuButton( messages.getMsg( "VisualLink.linkType" ) );
        joinOperator.setLeftOffset( -2 );
        joinOperator.setTopOffset( -1 );
        joinOperator.setMenuOutsets( new Insets( 0 ) );
        joinOperator.setMenuInsets( new Insets( 0 ) );
        joinOperator.setStyleName( AdHocStyle.defaultDropDown.getName() );
        joinOperator.setSubmenuImage( AdhocModule.getImageReference( "Submenu.png" ) );
        equalItem =
            createMenuItem( 0, messages.getMsg( "VisualLink.equal" ), equalOpIcon, joinOpListener, 0 == link.getJoinOp() );
        joinOperator.add( equalItem );
        greaterItem =
            createMenuItem( 1, messages.getMsg( "VisualLink.greater" ), greaterOpIcon, joinOpListener, 1 == link
                .getJoinOp() );
        joinOperator.add( greaterItem );
        greaterEqualItem =
            createMenuItem( 2, messages.getMsg( "VisualLink.greater_equal" ), greaterEqualOpIcon, joinOpListener,
                            2 == link.getJoinOp() );
        joinOperator.add( greaterEqualItem );
        lesserItem =
            createMenuItem( 3, messages.getMsg( "VisualLink.lesser" ), lesserOpIcon, joinOpListener, 3 == link.getJoinOp() );
        joinOperator.add( lesserItem );
        lesserEqualItem =
            createMenuItem( 4, messages.getMsg( "VisualLink.lesser_equal" ), lesserEqualOpIcon, joinOpListener,
                            4 == link.getJoinOp() );
        joinOperator.add( lesserEqualItem );
        notEqualItem =
            createMenuItem( 5, messages.getMsg( "VisualLink.not_equal" ), notEqualOpIcon, joinOpListener, 5 == link
                .getJoinOp() );
        joinOperator.add( notEqualItem );
        joinMenu.add( joinOperator );

        // Add the delete item
        joinMenu.add( createMenuItem( -1, messages.getMsg( "VisualLink.delete" ), null, deleteListener, false ) );

        // Only the menu is added here; lines and arrows are added by layoutConnectors.
        add( menuContainer );
    }

    /**
     * Values of zero or below are raised to 1 on the next setBounds. Each step above 1 shifts the
     * vertical segment and the menu by 30 pixels, e.g. index 3 moves them 60 pixels right in
     * diagonal layouts.
     */
    public void setIndex( int index ) {
        this.index = index;
    }

    /**
     * Update the join type icons according to the current join type
     */
    private void updateJoinTypeIcons() {
        // Rebuilds all four icons, so exactly one item carries the marker when the join type is 0
        // to 3 and none does otherwise; every call loads and composes four images.
        innerItem.setIcon( createIcon( innerJoinIcon, link.getOwner().getJoinType() == 0 ) );
        leftOuterItem.setIcon( createIcon( leftOuterJoinIcon, link.getOwner().getJoinType() == 1 ) );
        rightOuterItem.setIcon( createIcon( rightOuterJoinIcon, link.getOwner().getJoinType() == 2 ) );
        fullOuterItem.setIcon( createIcon( fullOuterJoinIcon, link.getOwner().getJoinType() == 3 ) );
    }

    /**
     * Set the current join operation icon to selected or not, depending on given flag
     *
     * @param selected
     *            the flag indicating, if the icon should be shown as selected or not
     */
    private void updateJoinOpIcon( boolean selected ) {
        // Operators outside 0 to 5 match no case and leave every icon unchanged.
        switch( link.getJoinOp() ) {
            case 0:
                equalItem.setIcon( createIcon( equalOpIcon, selected ) );
                break;
            case 1:
                greaterItem.setIcon( createIcon( greaterOpIcon, selected ) );
                break;
            case 2:
                greaterEqualItem.setIcon( createIcon( greaterEqualOpIcon, selected ) );
                break;
            case 3:
                lesserItem.setIcon( createIcon( lesserOpIcon, selected ) );
                break;
            case 4:
                lesserEqualItem.setIcon( createIcon( lesserEqualOpIcon, selected ) );
                break;
            case 5:
                notEqualItem.setIcon( createIcon( notEqualOpIcon, selected ) );
                break;
        }
    }

    /**
     * Create a simple menuItem with given content
     *
     * @param command
     *            The action command to set at the menuitem
     * @param body
     *            The text of the menuitem
     * @param icon
     *            The icon to be shown
     * @param listener
     *            The action listener to be set
     * @param selected
     *            The flag for showing the method as selected or not
     * @return The new menuitem
     */
    private MenuItem createMenuItem( int command, String body, ResourceImageReference icon, ActionListener listener,
                                     boolean selected ) {
        // The command is stored as text and read back with Integer.parseInt by the listeners; the
        // delete item passes a null icon, so it shows text only.
        MenuItem mm = new MenuItem( body );
        mm.setStyleName( AdHocStyle.defaultDropDown.getName() );
        mm.addActionListener( listener );
        mm.setActionCommand( String.valueOf( command ) );
        if( icon != null ) {
            mm.setIcon( createIcon( icon, selected ) );
        }
        mm.setInsets( new Insets( 0 ) );
        return mm;

    }

    /**
     * Get the selected icon as AwtImageReference
     *
     * @param icon
     *            The icon given as ResourceImageReference
     * @param selected
     *            if true, indicates that this icon is to be marked selected
     * @return The corresponding AwtImageReference
     */
    private AwtImageReference createIcon( ResourceImageReference icon, boolean selected ) {
        // Composes a 32 x 16 image: the given icon is drawn at x = 17 and, when selected, the
        // marker at x = 0, so the marker sits left of the icon.
        BufferedImage img = new BufferedImage( 32, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB );
        Graphics g = img.getGraphics();
        // Loaded from the classpath as the reference's resource path with a leading slash.
        Image match =
            Toolkit.getDefaultToolkit().getImage( this.getClass()
                .getResource( "/" + icon.getResource() ) );

        // wait for loading the image
        MediaTracker tracker = new MediaTracker( new JLabel() );
        // MediaTracker needs a component, so a new JLabel is used. Each wait is capped at 2000 ms,
        // and after a timeout or an interrupt whatever has loaded so far is drawn.
        tracker.addImage( match, 1 );
        try {
            tracker.waitForAll( 2000 );
        } catch( InterruptedException e ) {
            // ok, then without icon
        }
        g.drawImage( match, 17, 0, null );
        if( selected ) {
            Image selectedImg =
                Toolkit.getDefaultToolkit().getImage( this.getClass()
                    .getResource( "/" + selectedIcon.getResource() ) );
            // The second waitForAll covers both tracked images, including the one already waited
            // for.
            tracker.addImage( selectedImg, 2 );
            try {
                tracker.waitForAll( 2000 );
            } catch( InterruptedException e ) {
                // ok, then without icon
            }
            g.drawImage( selectedImg, 0, 0, null );
        }
        // Every call builds a new image; nothing is cached between calls.
        return new AwtImageReference( img );
    }

    /**
     * Get the Link this window is belonging to
     *
     * @return The corresponding link
     */
    public Link getLink() {
        return link;
    }

    /**
     * Set the left related panel this object is connected to
     *
     * @param panel The sourcePanel
     */
    public void setLeftPanel( TableSourceWindow panel ) {
        // Both panels must be set before setBounds, because layout reads their z-index, their
        // positions and the left panel's style.
        this.leftPanel = panel;
    }

    /**
     * Get the left related panel this object is connected to
     *
     * @return The sourcePanel
     */
    public TableSourceWindow getLeftPanel() {
        return this.leftPanel;
    }

    /**
     * Set the right related panel this object is connected to
     *
     * @param panel The sourcePanel
     */
    public void setRightPanel( TableSourceWindow panel ) {
        this.rightPanel = panel;
    }

    /**
     * Get the right related panel this object is connected to
     *
     * @return The sourcePanel
     */
    public TableSourceWindow getRightPanel() {
        return this.rightPanel;
    }

    /**
     * Applies the bounds to this pane and then recomputes the whole inner layout from scratch on
     * every call.
     */
    public void setBounds( Rectangle bounds ) {
        setLeft( new Extent( bounds.x ) );
        setWidth( new Extent( bounds.width ) );
        setTop( new Extent( bounds.y ) );
        setHeight( new Extent( bounds.height ) );

        // The default index 0, or any lower value, is treated as 1, which means no 30-pixel shift.
        if( index <= 0 ) {
            index = 1;
        }
         // Icons are refreshed on every layout, which is also where the menu button first gets its
         // icon.
         updateJoinTypeButtonIcon();
         updateJoinTypeIcons();

        int borderTop = 0;
        int borderLeft = 0;

        Insets insets = new Insets( 0 );

        // With no active application instance, or when the left panel's style has no
        // FillImageBorder, the insets stay 0 and no border offset is applied.
        ApplicationInstance instance = ApplicationInstance.getActive();
        if( instance != null ) {
            Style style =
                instance.getStyle( getLeftPanel().getClass(), getLeftPanel().getStyleName() );
            if( style != null ) {
                Object border = style.getProperty( "border" );
                if( border instanceof FillImageBorder ) {
                    FillImageBorder fib = (FillImageBorder)border;
                    insets = fib.getBorderInsets();
                }
            }
        }
        borderTop = insets.getTop().getValue();
        // Only half the left inset is used horizontally, e.g. a left inset of 8 shifts the line
        // ends by 4.
        borderLeft = insets.getLeft().getValue() / 2;

        // Calculate boundaries of the menu so that it is a straight line between the two tables
        int menuPositionX = 0 - menuContainer.getWidth().getValue() / 2;
        if( ( type == TYPE_LOWERLEFT_TO_UPPERRIGHT ) || ( type == TYPE_UPPERLEFT_TO_LOWERRIGHT ) ) {
            // Diagonal layouts: width 200 and index 2 give 100 + 30 - 20 = 110, which centers the
            // menu on the vertical segment at 130.
            menuPositionX = bounds.width / 2 + ( ( index - 1 ) * 30 ) - menuContainer.getWidth().getValue() / 2;
        } else if( type == TYPE_RIGHT_UPPERLARGE || type == TYPE_RIGHT_LOWERLARGE ) {
            // Right layouts center the menu on the vertical segment at x = width.
            menuPositionX = bounds.width - menuContainer.getWidth().getValue() / 2;
        }
        // Centers the menu on the vertical segment, e.g. height 80 and borderTop 4 give 40 - 10 +
        // 4 = 34, so its middle is at 44, the segment's middle.
        int menuPositionY = bounds.height / 2 - menuContainer.getHeight().getValue() / 2 + borderTop;

        menuContainer.setLeft( new Extent( menuPositionX ) );
        menuContainer.setTop( new Extent( menuPositionY ) );

        layoutConnectors( bounds, borderTop, borderLeft );
    }

    /**
     * Sets the plain icon without the selection marker; join types outside 0 to 3 keep the
     * previous icon.
     */
    private void updateJoinTypeButtonIcon() {
        switch( link.getOwner().getJoinType() ) {
            case 0:
                joinMenu.setIcon( innerJoinIcon );
                break;
            case 1:
                joinMenu.setIcon( leftOuterJoinIcon );
                break;
            case 2:
                joinMenu.setIcon( rightOuterJoinIcon );
                break;
            case 3:
                joinMenu.setIcon( fullOuterJoinIcon );
                break;
        }
    }

    /**
     * Coordinates are relative to this pane's bounds. Horizontal lines are 1 pixel high, and the
     * vertical line is 1 pixel wide and bounds.height tall; all of them are shifted down by
     * borderTop.
     */
    private void layoutConnectors( Rectangle bounds, int borderTop, int borderLeft ) {
        // The first call creates each line with a placeholder 1 x 1 geometry, which the branches
        // below overwrite.
        if( topLine == null ) {
            topLine = configureLine( null, 1, 1, 1, 1 );
            add( topLine );
        }
        if( middleLine == null ) {
            middleLine = configureLine( null, 1, 1, 1, 1 );
            add( middleLine );
        }
        if( bottomLine == null ) {
            bottomLine = configureLine( null, 1, 1, 1, 1 );
            add( bottomLine );
        }

        // All arrows are removed first and only those the current layout uses are added back, so
        // arrows from an earlier type do not remain.
        remove( leftArrowTop );
        remove( rightArrowTop );
        remove( leftArrowBottom );
        remove( rightArrowBottom );

        int boundStart = bounds.width / 2;
        if( type == TYPE_LOWERLEFT_TO_UPPERRIGHT ) {
            // Width 200 and index 2 put the vertical at x = 130; the top line runs from 130 to 200
            // + borderLeft, and the bottom line from -borderLeft to 130.
            configureLine( topLine, boundStart + ( ( index - 1 ) * 30 ), 0 + borderTop, boundStart - ( 30 * ( index - 1 ) ) + borderLeft,
                           1 );
            configureLine( middleLine, boundStart + ( ( index - 1 ) * 30 ), 0 + borderTop, 1, bounds.height );
            configureLine( bottomLine, 0 - borderLeft, bounds.height + borderTop, boundStart + ( ( index - 1 ) * 30 ) + borderLeft,
                           1 );

            // The arrows sit at the left end of the bottom line and at the right end of the top
            // line.
            leftArrowTop.setLeft( new Extent( 0 - borderLeft ) );
            leftArrowTop.setTop( new Extent( bounds.height - 3 + borderTop ) );
            add( leftArrowTop );

            rightArrowTop.setLeft( new Extent( bounds.width - 10 + borderLeft ) );
            rightArrowTop.setTop( new Extent( -3 + borderTop ) );
            add( rightArrowTop );

        } else if( type == TYPE_UPPERLEFT_TO_LOWERRIGHT ) {
            // This mirrors the case above: the top line runs from the left edge to the vertical
            // and the bottom line from the vertical to the right edge.
            configureLine( topLine, 0 - borderLeft, 0 + borderTop, boundStart + ( ( index - 1 ) * 30 ) + borderLeft, 1 );
            configureLine( middleLine, boundStart + ( ( index - 1 ) * 30 ), 0 + borderTop, 1, bounds.height );
            configureLine( bottomLine, boundStart + ( ( index - 1 ) * 30 ), bounds.height + borderTop, boundStart - ( 30 * ( index - 1 ) ) + borderLeft,
                           1 );

            leftArrowTop.setLeft( new Extent( 0 - borderLeft ) );
            leftArrowTop.setTop( new Extent( -3 + borderTop ) );
            add( leftArrowTop );

            rightArrowTop.setLeft( new Extent( bounds.width - 10 + borderLeft ) );
            rightArrowTop.setTop( new Extent( bounds.height - 3 + borderTop ) );
            add( rightArrowTop );
        } else if( type == TYPE_LEFT_UPPERLARGE || type == TYPE_LEFT_LOWERLARGE ) {
            // In left layouts the vertical and both horizontal lines start at x = 0, not at
            // -borderLeft.
            configureLine( middleLine, 0, 0 + borderTop, 1, bounds.height );
            add( middleLine );
            if( type == TYPE_LEFT_UPPERLARGE ) {
                configureLine( topLine, 0, 0 + borderTop, bounds.width + borderLeft, 1 );
                configureLine( bottomLine, 0, bounds.height + borderTop, ( 30 * index ) + borderLeft, 1 );

                rightArrowTop.setLeft( new Extent( bounds.width - 10 + borderLeft ) );
                rightArrowTop.setTop( new Extent( -3 + borderTop ) );
                add( rightArrowTop );

                // The bottom arrow ends where the short line ends, e.g. its left edge is at 50 +
                // borderLeft for index 2.
                rightArrowBottom.setLeft( new Extent( ( 30 * index ) - 10 + borderLeft ) );
                rightArrowBottom.setTop( new Extent( bounds.height - 3 + borderTop ) );
                add( rightArrowBottom );
            } else {
                configureLine( topLine, 0, 0 + borderTop, ( 30 * index ) + borderLeft, 1 );
                configureLine( bottomLine, 0, bounds.height + borderTop, bounds.width + borderLeft, 1 );

                rightArrowTop.setLeft( new Extent( ( 30 * index ) - 10 + borderLeft ) );
                rightArrowTop.setTop( new Extent( -3 + borderTop ) );
                add( rightArrowTop );

                rightArrowBottom.setLeft( new Extent( bounds.width - 10 + borderLeft ) );
                rightArrowBottom.setTop( new Extent( bounds.height - 3 + borderTop ) );
                add( rightArrowBottom );
            }
        } else if( type == TYPE_RIGHT_UPPERLARGE || type == TYPE_RIGHT_LOWERLARGE ) {
            // configureLine returns the same container it updated, so placing and adding happen in
            // one step.
            add( configureLine( middleLine, bounds.width, 0 + borderTop, 1, bounds.height ) );
            if( type == TYPE_RIGHT_UPPERLARGE ) {
                configureLine( topLine, 0 - borderLeft, 0 + borderTop, bounds.width + borderLeft, 1 );
                configureLine( bottomLine, bounds.width - ( 30 * index ) - borderLeft, bounds.height + borderTop,
                               ( 30 * index ) + borderLeft, 1 );

                leftArrowTop.setLeft( new Extent( 0 - borderLeft ) );
                leftArrowTop.setTop( new Extent( -3 + borderTop ) );
                add( leftArrowTop );

                // The bottom arrow starts where the short bottom line starts, at width - 30 *
                // index - borderLeft.
                leftArrowBottom.setLeft( new Extent( bounds.width - ( 30 * index ) - borderLeft ) );
                leftArrowBottom.setTop( new Extent( bounds.height - 3 + borderTop ) );
                add( leftArrowBottom );

            } else {
                configureLine( topLine, bounds.width - ( 30 * index ) - borderLeft, 0 + borderTop, ( 30 * index ) + borderLeft, 1 );
                configureLine( bottomLine, 0 - borderLeft, bounds.height + borderTop, bounds.width + borderLeft, 1 );

                leftArrowTop.setLeft( new Extent( bounds.width - ( 30 * index ) - borderLeft ) );
                leftArrowTop.setTop( new Extent( -3 + borderTop ) );
                add( leftArrowTop );

                leftArrowBottom.setLeft( new Extent( 0 - borderLeft ) );
                leftArrowBottom.setTop( new Extent( bounds.height - 3 + borderTop ) );
                add( leftArrowBottom );
            }
        }

        // Fix z-order and make menu container above everything
        int newZIndex = Math.min( leftPanel.getZIndex(), rightPanel.getZIndex() ) + 1;
        // Lines stay at the lower of the two panels' z-index, set in configureLine, so the menu
        // and arrows end up exactly one level above them.
        menuContainer.setZIndex( newZIndex );
        leftArrowTop.setZIndex( newZIndex );
        leftArrowBottom.setZIndex( newZIndex );
        rightArrowTop.setZIndex( newZIndex );
        rightArrowBottom.setZIndex( newZIndex );

        // Runs after the arrows are re-added, since layout only adds and places them without
        // deciding whether they are shown.
        updateArrowVisibility();
    }

    /**
     * Update the arrow icon visibility according to the selected join type
     */
    private void updateArrowVisibility() {
        // All four are hidden first, so each case below only has to turn on the arrows it shows.
        leftArrowTop.setVisible( false );
        leftArrowBottom.setVisible( false );
        rightArrowTop.setVisible( false );
        rightArrowBottom.setVisible( false );
        switch( link.getOwner().getJoinType() ) {
            case 0: /* inner join */
                leftArrowTop.setVisible( false );
                leftArrowBottom.setVisible( false );
                rightArrowTop.setVisible( false );
                rightArrowBottom.setVisible( false );
                break;

            case 1: /* left outer join */
                // In diagonal layouts the x positions decide: with the left panel at or left of
                // the right panel, a left outer join shows the right arrow; otherwise it shows the
                // left arrow.
                if( type == TYPE_LOWERLEFT_TO_UPPERRIGHT || type == TYPE_UPPERLEFT_TO_LOWERRIGHT ) {
                    if( getLeftPanel().getPositionX().getValue() <= getRightPanel().getPositionX().getValue() ) {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( true );
                        rightArrowBottom.setVisible( false );
                    } else {
                        leftArrowTop.setVisible( true );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( false );
                    }
                } else if( type == TYPE_LEFT_UPPERLARGE || type == TYPE_LEFT_LOWERLARGE ) {
                    // In left and right layouts the y positions decide, e.g. in a left layout with
                    // the left panel at or above the right one, a left outer join shows the bottom
                    // right arrow.
                    if( getLeftPanel().getPositionY().getValue() <= getRightPanel().getPositionY().getValue() ) {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( true );
                    } else {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( true );
                        rightArrowBottom.setVisible( false );
                    }
                } else if( type == TYPE_RIGHT_UPPERLARGE || type == TYPE_RIGHT_LOWERLARGE ) {
                    if( getLeftPanel().getPositionY().getValue() <= getRightPanel().getPositionY().getValue() ) {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( true );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( false );
                    } else {
                        leftArrowTop.setVisible( true );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( false );
                    }
                }
                break;

            case 2: /* right outer join */
                // A right outer join shows, in each branch, the opposite arrow of the matching
                // left outer case.
                if( type == TYPE_LOWERLEFT_TO_UPPERRIGHT || type == TYPE_UPPERLEFT_TO_LOWERRIGHT ) {
                    if( getLeftPanel().getPositionX().getValue() <= getRightPanel().getPositionX().getValue() ) {
                        leftArrowTop.setVisible( true );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( false );
                    } else {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( true );
                        rightArrowBottom.setVisible( false );
                    }
                } else if( type == TYPE_LEFT_UPPERLARGE || type == TYPE_LEFT_LOWERLARGE ) {
                    if( getLeftPanel().getPositionY().getValue() <= getRightPanel().getPositionY().getValue() ) {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( true );
                        rightArrowBottom.setVisible( false );
                    } else {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( true );
                    }
                } else if( type == TYPE_RIGHT_UPPERLARGE || type == TYPE_RIGHT_LOWERLARGE ) {
                    if( getLeftPanel().getPositionY().getValue() <= getRightPanel().getPositionY().getValue() ) {
                        leftArrowTop.setVisible( true );
                        leftArrowBottom.setVisible( false );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( false );
                    } else {
                        leftArrowTop.setVisible( false );
                        leftArrowBottom.setVisible( true );
                        rightArrowTop.setVisible( false );
                        rightArrowBottom.setVisible( false );
                    }
                }
                break;

            case 3: /* full outer join */
                // All four arrows are turned on, but only those the current layout added are on
                // screen.
                leftArrowTop.setVisible( true );
                leftArrowBottom.setVisible( true );
                rightArrowTop.setVisible( true );
                rightArrowBottom.setVisible( true );
                break;
        }
    }

    /**
     * Create/Use and config a line with given parameters
     *
     * @param line the line to configure
     * @param x the left position in pixel
     * @param y the top position in pixel
     * @param width the width in pixel
     * @param height the height in pixel
     * @return The container which represents the configured line
     */
    private ContainerEx configureLine( ContainerEx line, int x, int y, int width, int height ) {
        // Lines take the lower of the two panels' z-index. A null line is created here as a black
        // container; otherwise the given one is updated in place and returned.
        int zIndex = Math.min( leftPanel.getZIndex(), rightPanel.getZIndex() );

        if( line == null ) {
            line = new ContainerEx();
            line.setPosition( 2 );
            line.setBackground( Color.BLACK );
        }
        line.setWidth( new Extent( width ) );
        line.setHeight( new Extent( height ) );
        line.setLeft( new Extent( x ) );
        line.setTop( new Extent( y ) );
        line.setZIndex( zIndex );
        return line;
    }

    /**
     * Set the type of join to be shown
     *
     * @param type
     *            One of the constants for referencing the current layout needed to place the connectors
     */
    public void setType( int type ) {
        // Takes effect on the next setBounds. Any value other than the six constants matches no
        // layout branch, so the lines keep their previous geometry, no arrow is added back and the
        // menu takes the left-layout position.
        this.type = type;
    }
}
