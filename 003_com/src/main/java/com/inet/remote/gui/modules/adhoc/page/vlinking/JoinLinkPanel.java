/*
 * Hosts the canvas of the visual linking page: dropped table sources become TableSourceWindow
 * children and every join link is drawn as a JoinTypePane child. A drop sends a detail request,
 * and its reply adds the table at a free spot found by carving the existing window bounds out of
 * the panel area. setJoins builds link panes by looking up windows by alias, so the windows must
 * be added before it is called. removeLink edits the shared joins list and then calls layoutLinks,
 * which drops panes whose link is gone and positions the rest. Adding or removing tables or links
 * turns Next on only when two or more tables are present, then fires PROP_USER_DATA_CHANGE.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.remote.gui.echo2.InetContentPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;
import com.inet.remote.gui.style.AdHocStyle;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.extras.app.event.DropEvent;
import nextapp.echo2.extras.app.event.DropListener;

/**
 * The {@link nextapp.echo2.app.Component} for the background of the Layout.
 */
public class JoinLinkPanel extends InetContentPane implements DropListener
{
    /**
     * Holds the joins behind the link panes; setJoins stores the caller's list reference itself,
     * removeLink mutates it, and canLink and layoutLinks read it.
     */
    private List<JoinVO> joins = new ArrayList<JoinVO>();

    private final VisualLinkingPage page;

    /**
     * One LinkSelection instance for the panel's lifetime, handed out by getLinkState.
     */
    private final LinkSelection linkState = new LinkSelection();

    private final MessageBundle localizer;

    public JoinLinkPanel( VisualLinkingPage page, MessageBundle localizer )
    {
        setRenderId( "VLComponent" );
        this.page = page;
        this.localizer = localizer;
        setStyleName( AdHocStyle.tableWrapperInner.getName() );
    }

    @Override
    public void dropPerformed( DropEvent dropEvent )
    {
        // Only drops whose source is a DataDragSource carrying a TableSourceVO are handled; every
        // other drop is ignored.
        Object source = dropEvent.getSource();
        if( source instanceof DataDragSource )
        {
            DataDragSource dragSource = (DataDragSource)source;
            Object userData = dragSource.getUserData();

            if( userData instanceof TableSourceVO )
            {
                TableSourceVO dropObject = (TableSourceVO)userData;

                // The dropped table is not added directly; this listener receives the response to
                // the detail request and adds its result at an automatically chosen position (null
                // point).
                ActionListener listener = new ActionListener()
                {
                    @Override
                    public void actionPerformed( ActionEvent action )
                    {

                        IResponse resp = (IResponse)action.getSource();
                        // Expects the response page's user choices to be a JoinListVO and takes
                        // the first table source from it.
                        JoinListVO pageChoices = (JoinListVO)resp.getCurrentPage().getUserChoices();

                        List<TableSourceVO> l = pageChoices.getTableSourceList();
                        TableSourceVO vo = l.get( 0 );
                        addTable( vo, null );
                    }
                };

                // The request gets a copy of the dropped object together with the table sources
                // already on the canvas.
                List<TableSourceVO> tableSourceList = getTableSources();
                IRequest req = page.getViewContext().getConnection().getReqFactory().createTablesourceDetailRequest(
                        dropObject.copy(), tableSourceList );

                page.getViewContext().sendRequest( req, listener, null, false );
            }
        }
    }

    public void removeLink( Link link )
    {
        // The link's owner join is edited in place; a join left with no links is dropped from the
        // list, so getJoins never keeps an empty join from this path.
        JoinVO join = link.getOwner();
        join.remove( link );
        if( join.size() == 0 )
        {
            joins.remove( join );
        }

        if( hasMultipleTables() )
        {
            getPage().setNextEnabled( true );
        }
        else
        {
            getPage().disableNext();
        }

        // layoutLinks is what removes the pane of the removed link, because that link is no longer
        // contained in any join, and it refreshes both connected windows.
        layoutLinks();
        page.firePropertyChange( "PROP_USER_DATA_CHANGE", page.getPageType(), page.getUserChoices() );
    }

    public List<TableSourceVO> getTableSources()
    {
        // Rebuilt from the child components on each call, in child order; link panes and other
        // children are skipped.
        List<TableSourceVO> list = new ArrayList<TableSourceVO>();
        for( Component comp : getComponents() )
        {
            if( comp instanceof TableSourceWindow )
            {
                list.add( ( (TableSourceWindow)comp ).getTableSource() );
            }
        }
        return list;
    }

    public TableSourceWindow[] getTableBoxes()
    {
        List<TableSourceWindow> list = new ArrayList<TableSourceWindow>();
        for( Component comp : getComponents() )
        {
            if( comp instanceof TableSourceWindow )
            {
                list.add( (TableSourceWindow)comp );
            }
        }
        return list.toArray( new TableSourceWindow[list.size()] );
    }

    public LinkSelection getLinkState()
    {
        return linkState;
    }

    public void setJoins( List<JoinVO> joins )
    {
        // A null list only clears the current joins; link panes already on the panel stay until
        // layoutLinks runs.
        if( joins == null )
        {
            this.joins.clear();
        }
        else
        {
            // Panes are created only when the new joins differ from the current ones as judged by
            // sameJoins, which ignores order.
            if( !sameJoins( this.joins, joins ) )
            {
                for( JoinVO j : joins )
                {
                    for( Link l : j.getLinks() )
                    {
                        TableSourceWindow window1 = null;
                        TableSourceWindow window2 = null;

                        FieldVO field1 = l.getFirstField();
                        if( field1 != null )
                        {
                            // The field's table source name is matched against a window's alias,
                            // not its title.
                            window1 = findTableBox( field1.getTableSourceName() );
                        }

                        FieldVO field2 = l.getSecondField();
                        if( field2 != null )
                        {
                            window2 = findTableBox( field2.getTableSourceName() );
                        }

                        // A link whose either end has no matching window gets no pane, although it
                        // stays in the stored join list.
                        if( window1 != null && window2 != null )
                        {
                            JoinTypePane link = new JoinTypePane( this, l, localizer );
                            link.setLeftPanel( window1 );
                            link.setRightPanel( window2 );
                            add( link );
                        }
                    }
                }
            }

            // The passed list is kept as-is, so later changes by removeLink are visible to the
            // caller's list too.
            this.joins = joins;
        }
    }

    /**
     * Returns the first TableSourceWindow whose alias equals the name, or null when none matches.
     */
    private TableSourceWindow findTableBox( String tableName )
    {
        for( Component nextComponent : getComponents() )
        {
            if( !( nextComponent instanceof TableSourceWindow ) )
            {
                continue;
            }

            TableSourceWindow pseudoTableSelectionPanel = (TableSourceWindow)nextComponent;
            if( pseudoTableSelectionPanel.getTableSource().getAlias().equals( tableName ) )
            {
                return pseudoTableSelectionPanel;
            }
        }
        return null;
    }

    /**
     * Two null lists count as equal; otherwise sizes must match and every join of the first list
     * must equal some join of the second, so [A, B] and [B, A] are the same.
     */
    private boolean sameJoins( List<JoinVO> joins1, List<JoinVO> joins2 )
    {

        if( joins1 == null )
        {
            return joins2 == null;
        }
        if( joins2 == null )
        {
            return false;
        }

        if( joins1.size() != joins2.size() )
        {
            return false;
        }

        for( JoinVO next : joins1 )
        {
            boolean match = false;
            for( JoinVO next2 : joins2 )
            {
                if( next.equals( next2 ) )
                {
                    match = true;
                    break;
                }
            }
            if( !match )
            {
                return false;
            }
        }
        return true;
    }

    public List<JoinVO> getJoins()
    {
        return joins;
    }

    /**
     * Verifies if it is allowed to generate a link between these two fields.
     * 
     * @param t1 Field of tablesource 1.
     * @param t2 Field of tablesource 2.
     * @return if allowed; <code>false</code> if one of the fields is <code>null</code>.
     */
    public boolean canLink( FieldVO t1, FieldVO t2 )
    {
        if( t1 == null || t2 == null )
        {
            return false;
        }
        // Fields of different value types can never be linked.
        if( t1.getValueType() != t2.getValueType() )
        {
            return false;
        }
        // Two fields of the same table source cannot be linked to each other.
        if( t1.getTableSourceName().equals( t2.getTableSourceName() ) )
        {
            return false;
        }

        // verify that only one of the two fields is used in another link.
        for( JoinVO next : joins )
        {
            for( Link link : next.getLinks() )
            {
                // A pair is rejected only when one existing link uses both fields at either end;
                // with a link A.id to B.id, canLink(A.id, B.id) is false while canLink(A.id, C.id)
                // is true.
                boolean firstUsed = t1.equals( link.getFirstField() ) || t1.equals( link.getSecondField() );
                boolean secondUsed = t2.equals( link.getFirstField() ) || t2.equals( link.getSecondField() );
                if( firstUsed && secondUsed )
                {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean addTable( TableSourceVO table, Point controlPos )
    {
        final TableSourceWindow tablebox = new TableSourceWindow( this, table, localizer );
        // The window's own size is the starting point; with width 300 the result is 250, with
        // width 80 it is 120, and height always grows by 10.
        Dimension sizeOfFreeArea = new Dimension( tablebox.getWidth().getValue(), tablebox
                .getHeight().getValue() );
        sizeOfFreeArea.height = sizeOfFreeArea.height + 10; // plus 10 pixel heigth
        // min-width 120, max width = 250
        sizeOfFreeArea.width = Math.max( 120, Math.min( 250, sizeOfFreeArea.width ) );
        int xx, yy;
        xx = 0;
        yy = 0;

        if( controlPos == null )
        {
            // Cascade fallback based on the count of all children, link panes included; with two
            // children it gives (80, 30), and it is kept when no window exists or no free area is
            // big enough.
            xx = 50 + 15 * getComponentCount();
            yy = 10 + 10 * getComponentCount();

            List<Rectangle> freeRects = new LinkedList<Rectangle>();
            // Free space starts as the whole panel and is cut down by each existing table window
            // in turn.
            final Rectangle bounds = new Rectangle( 0, 0, getWidth().getValue(), getHeight().getValue() );
            freeRects.add( bounds );

            final List<Rectangle> usedRects = new ArrayList<Rectangle>();
            for( TableSourceWindow l : getTableBoxes() )
            {
                usedRects.add( l.getBounds() );
            }

            if( !usedRects.isEmpty() )
            {
                // build free area
                carveFreeSpace( freeRects, sizeOfFreeArea, usedRects, 0 );

                // sort to find a free place at the top
                if( !freeRects.isEmpty() )
                {
                    // Sorting by y, then x, picks the highest free area and, among those at the
                    // same height, the leftmost.
                    Collections.sort( freeRects, new Comparator<Rectangle>()
                    {
                        @Override
                        public int compare( Rectangle r1, Rectangle r2 )
                        {
                            if( r1.y != r2.y )
                            {
                                return ( (Integer)r1.y ).compareTo( r2.y );
                            }
                            else
                            {
                                return ( (Integer)r1.x ).compareTo( r2.x );
                            }
                        }
                    } );
                    Rectangle freeRect = freeRects.get( 0 );
                    // Surplus space nudges the window in by at most 50 pixels right and 10 down; a
                    // free area 150 wider than needed moves x by 50, one 5 taller moves y by 5.
                    int deltaX = freeRect.width - sizeOfFreeArea.width;
                    int deltaY = freeRect.height - sizeOfFreeArea.height;
                    if( deltaX > 0 )
                    {
                        freeRect.x += Math.min( 50, deltaX );
                    }
                    if( deltaY > 0 )
                    {
                        freeRect.y += Math.min( 10, deltaY );
                    }

                    xx = freeRect.x;
                    yy = freeRect.y;
                }
            }
        }
        else
        {
            // An explicit position is used unchanged, with no check against other windows.
            xx = controlPos.x;
            yy = controlPos.y;
        }

        add( tablebox );
        // The bounds use the clamped size, so the window may be narrower or wider than its own
        // initial width.
        tablebox.setBounds( new Rectangle( xx, yy, sizeOfFreeArea.width, sizeOfFreeArea.height ) );
        if( hasMultipleTables() )
        {
            page.setNextEnabled( true );
        }
        else
        {
            page.disableNext();
        }
        page.firePropertyChange( "PROP_USER_DATA_CHANGE", page.getPageType(), page.getUserChoices() );
        // The result is true on every path.
        return true;
    }

    /**
     * @return the page
     */
    public VisualLinkingPage getPage()
    {
        return page;
    }

    public boolean hasMultipleTables()
    {
        // Counts TableSourceWindow children only, so link panes do not count as tables.
        int sources = this.getTableSources().size();
        return sources >= 2;
    }

    /**
     * Carves free areas from the provided rects of free areas
     * 
     * @param currentFreeRects
     * @param sizeOfFreeArea
     * @param usedRects
     * @param currentUsedRectsIndex
     */
    private void carveFreeSpace( List<Rectangle> currentFreeRects, Dimension sizeOfFreeArea,
                                 List<Rectangle> usedRects, int currentUsedRectsIndex )
    {
        // Recursion ends after the last used rectangle, so the depth equals the number of existing
        // table windows.
        if( currentUsedRectsIndex >= usedRects.size() )
        {
            return;
        }
        List<Rectangle> resultFreeRects = new LinkedList<Rectangle>();

        final Rectangle currentUsedRect = usedRects.get( currentUsedRectsIndex );
        // Each free rectangle is replaced by the pieces of it that lie around the current used
        // rectangle and are big enough; the list is refilled with these pieces before the next
        // used rectangle is applied.
        while( !currentFreeRects.isEmpty() )
        {
            resultFreeRects.addAll( splitRect( sizeOfFreeArea, currentFreeRects.remove( 0 ), currentUsedRect ) );
        }
        currentFreeRects.addAll( resultFreeRects );
        carveFreeSpace( currentFreeRects, sizeOfFreeArea, usedRects, ++currentUsedRectsIndex );
    }

    /**
     * Splits the <code>surroundingRect</code> with <code>usedRect</code> and puts the (splited) areas of the
     * <code>surroundingRect</code> around the <code>usedRect</code> into a list of {@link Rectangle}.
     * 
     * @param freeArea The free area needed for allocation.
     * @param surroundingRect The total area.
     * @param usedRect The area to carve out.
     * @return A <code>Rectangle</code> list with the <code>surroundingRect</code> decomposed.
     */
    private List<Rectangle> splitRect( Dimension freeArea, Rectangle surroundingRect, Rectangle usedRect )
    {
        List<Rectangle> result = new ArrayList<Rectangle>();
        final Rectangle intersection = surroundingRect.intersection( usedRect );
        // A free rectangle not touched by the used one is kept whole, without a size check.
        if( intersection.isEmpty() )
        {
            result.add( surroundingRect );
        }
        else
        {
            // Top and bottom span the full width and left and right the full height, so the pieces
            // overlap each other; for a surrounding area (0,0,800,600) and used (100,50,200,150)
            // they are top (0,0,800,50), right (300,0,500,600), bottom (0,200,800,400) and left
            // (0,0,100,600).
            Rectangle top = new Rectangle( surroundingRect.x, surroundingRect.y, surroundingRect.width,
                    intersection.y - surroundingRect.y );
            Rectangle right = new Rectangle( intersection.x + intersection.width, surroundingRect.y,
                    ( surroundingRect.x + surroundingRect.width ) - ( intersection.x + intersection.width ),
                    surroundingRect.height );
            Rectangle bottom = new Rectangle( surroundingRect.x, intersection.y + intersection.height,
                    surroundingRect.width, ( surroundingRect.y + surroundingRect.height )
                            - ( intersection.y + intersection.height ) );
            Rectangle left = new Rectangle( surroundingRect.x, surroundingRect.y, intersection.x
                    - surroundingRect.x, surroundingRect.height );

            // Pieces smaller than the needed size are dropped; needing 250 by 110 in the example
            // keeps right and bottom only, and addTable then picks right and moves it to (350,
            // 10).
            if( top.width >= freeArea.width && top.height >= freeArea.height )
            {
                result.add( top );
            }
            if( right.width >= freeArea.width && right.height >= freeArea.height )
            {
                result.add( right );
            }
            if( bottom.width >= freeArea.width && bottom.height >= freeArea.height )
            {
                result.add( bottom );
            }
            if( left.width >= freeArea.width && left.height >= freeArea.height )
            {
                result.add( left );
            }
        }
        return result;
    }

    /**
     * Layouts all links on the component again, preserving the user's set variations.
     */
    public void layoutLinks()
    {
        // Counts links per unordered pair of window titles so that parallel links between the same
        // two tables get growing offsets.
        HashMap<String, Integer> joinLinkCount = new HashMap<String, Integer>();
        List<JoinVO> joinList = getJoins();

        for( Component overl : getComponents() )
        {
            if( !( overl instanceof JoinTypePane ) )
            {
                continue;
            }

            JoinTypePane link = (JoinTypePane)overl;
            Link l = link.getLink();
            if( l == null )
            {
                // the join pane has no link
                continue;
            }
            // A pane whose link is no longer contained in its join is removed and both connected
            // windows are refreshed.
            JoinVO l2 = JoinVO.findJoin( joinList, l.getFirstField(), l.getSecondField() );
            if( l2 == null || !l2.contains( l ) )
            {
                // the link was removed 
                remove( link );
                link.getLeftPanel().refresh();
                link.getRightPanel().refresh();
                continue;
            }

            // set the position
            TableSourceWindow leftPanel = link.getLeftPanel();
            TableSourceWindow rightPanel = link.getRightPanel();

            FieldVO leftFieldTemp = l.getFirstField();
            FieldVO rightFieldTemp = l.getSecondField();

            // Each end is reduced to a one-pixel-high strip across its window at the row of the
            // linked field.
            int leftY = leftPanel.getFieldY( leftFieldTemp );
            int leftX = leftPanel.getPositionX().getValue();
            int leftWidth = leftPanel.getWidth().getValue();
            int rightY = rightPanel.getFieldY( rightFieldTemp );
            int rightX = rightPanel.getPositionX().getValue();
            int rightWidth = rightPanel.getWidth().getValue();

            // running number to avoid overlapping
            int linkNumber = 0;
            String left = leftPanel.getTitle();
            String right = rightPanel.getTitle();
            String key;

            // Ordering the titles makes A to B and B to A share one key, so the first link of a
            // pair gets number 1, the next 2, and so on.
            if( left.compareTo( right ) < 0 )
            {
                key = left + " --- " + right;
            }
            else
            {
                key = right + " --- " + left;
            }

            if( !joinLinkCount.containsKey( key ) )
            {
                joinLinkCount.put( key, 0 );
            }
            else
            {
                joinLinkCount.put( key, joinLinkCount.get( key ) + 1 );
            }
            linkNumber = joinLinkCount.get( key );
            linkNumber++;

            link.setIndex( linkNumber );
            Rectangle leftRect = new Rectangle( leftX, leftY, leftWidth, 1 );
            Rectangle rightRect = new Rectangle( rightX, rightY, rightWidth, 1 );

            // After the swap leftRect is the upper strip and rightRect the lower one.
            if( leftRect.getMinY() > rightRect.getMinY() )
            {
                Rectangle tempRect = leftRect;
                leftRect = rightRect;
                rightRect = tempRect;
            }
            leftX = 0;
            int rightWidthh = 0;

            // Each parallel link shifts 30 pixels further; the third link between two tables uses
            // an offset of 90.
            int deltaX = 30 * linkNumber;
            int delta = 30 * linkNumber;

            // Types 0 and 1 are used when the windows are apart by more than the offset, the line
            // spanning the gap between them; with the upper strip at x 0 width 200 and the lower
            // at x 300 for link 1, 300 exceeds 230, so the pane starts at 200 with width 100 and
            // type 1.
            if( leftRect.x > rightRect.getMaxX() + delta )
            {
                leftX = (int)rightRect.getMaxX();
                rightWidthh = leftRect.x - leftX;
                link.setType( 0 );
            }
            else if( rightRect.x > leftRect.getMaxX() + delta )
            {
                leftX = (int)leftRect.getMaxX();
                rightWidthh = rightRect.x - leftX;
                link.setType( 1 );
            }
            else
            {
                // When the windows overlap horizontally, the link goes around the left side if the
                // lower strip's centre is further left, else around the right side, widened by the
                // offset.
                boolean b = rightRect.getCenterX() < leftRect.getCenterX();

                if( b )
                {
                    // Overlapping
                    leftX = Math.min( leftRect.x, rightRect.x ) - deltaX;
                    rightWidthh = Math.max( leftRect.x, rightRect.x ) - leftX;
                    // Types 2 and 3 tell which of the two strips starts further left.
                    link.setType( leftRect.x > rightRect.x ? 2 : 3 );
                }
                else
                {
                    leftX = (int)Math.min( leftRect.getMaxX(), rightRect.getMaxX() );
                    rightWidthh = (int)Math.max( leftRect.getMaxX(), rightRect.getMaxX() ) - leftX + deltaX;
                    // Types 4 and 5 tell which of the two strips ends further right.
                    link.setType( leftRect.getMaxX() < rightRect.getMaxX() ? 4 : 5 );
                }
            }
            int topY = Math.min( leftRect.y, rightRect.y );
            // Height is the vertical distance between the two field rows, zero when they are
            // level.
            int height = Math.max( leftRect.y, rightRect.y ) - topY;

            // The left edge never goes below 15; a left bracket starting at x 20 with offset 30
            // would give -10 and becomes 15.
            leftX = Math.max( leftX, 15 );

            // The pane sits 10 pixels below the upper field row, and its width is the span
            // computed for the chosen type.
            link.setBounds( new Rectangle( leftX, topY + 10, rightWidthh, height ) );
        }
    }
}
