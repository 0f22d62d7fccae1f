/*
 * A window on the linking panel that lists one table source's fields as rows of type icon and
 * name, and lets the user link fields of two windows into joins. A first click on a field records
 * it as the panel's pending LinkSelection. A second click in another window adds a link to a
 * matching JoinVO or to a new one, opens a JoinTypePane and clears both selections. The window
 * shares the panel's join list and link state with the other windows. Closing it drops joins
 * naming its alias, and moving, resizing or scrolling it relays the link lines, whose ends come
 * from getFieldY.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.remote.gui.echo2.ScrollEventWindow;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;
import com.inet.remote.gui.style.AdHocStyle;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.DefaultTableCellRenderer;
import nextapp.echo2.app.table.DefaultTableModel;

/**
 * The window for a table source.
 */
public class TableSourceWindow extends ScrollEventWindow
{

    /**
     * Icons for the field type column, picked by getFieldIcon from a field's value type; they are
     * static, so every window shares them.
     */
    private static final ImageReference numberIcon = AdhocModule.getImageReference( "f_n_16.png" );

    private static final ImageReference stringIcon = AdhocModule.getImageReference( "f_s_16.png" );

    private static final ImageReference dateIcon = AdhocModule.getImageReference( "f_d_16.png" );

    private static final ImageReference timeIcon = AdhocModule.getImageReference( "f_t_16.png" );

    private static final ImageReference dateTimeIcon = AdhocModule.getImageReference( "f_dt_16.png" );

    private static final ImageReference currencyIcon = AdhocModule.getImageReference( "f_cur_16.png" );

    private static final ImageReference booleanIcon = AdhocModule.getImageReference( "f_b_16.png" );

    private static final ImageReference binaryIcon = AdhocModule.getImageReference( "f_bin_16.png" );

    private static final ImageReference unknownIcon = AdhocModule.getImageReference( "f_unknown_16.png" );

    /**
     * Owning panel that holds the join list, the pending link selection and the page; click
     * handling and userClose both read and change its state.
     */
    private final JoinLinkPanel linkingPage;

    private final TableSourceVO tableSource;

    /**
     * Created in initTable; the name renderer calls getFieldAt on it, so it must exist before the
     * table is first rendered.
     */
    private FieldTableModel fieldTableModel;

    private Table fieldTable;

    private final MessageBundle messages;

    /**
     * Creates a new object.
     *
     * @param linkingPage the visual linking page
     * @param tableSource the table source informations
     * @param messages the messages
     */
    public TableSourceWindow( JoinLinkPanel linkingPage, TableSourceVO tableSource, MessageBundle messages )
    {
        // The window title is the alias, and userClose uses the same alias to find the joins to
        // remove; the initial size is 200 by 200 pixels.
        super( tableSource.getAlias(), new Extent( 200 ), new Extent( 200 ) );

        this.messages = messages;
        this.setStyleName( AdHocStyle.windowVisualLinking.getName() );

        this.linkingPage = linkingPage;
        this.tableSource = tableSource;

        // Type values other than 0, 1 and 2 leave the window without an icon.
        switch (tableSource.getType())
        {
            case 0:
                setIcon( VisualLinkingPage.tableIcon );
                break;
            case 1:
                setIcon( VisualLinkingPage.viewIcon );
                break;
            case 2:
                setIcon( VisualLinkingPage.spIcon );
                break;
        }

        // Runs last because the renderers and the action listener it installs read linkingPage,
        // tableSource and messages, which are set above.
        initTable();
    }

    @Override
    public void userClose()
    {
        super.userClose();

        // Joins are matched by alias against both table source names, so a join counts whether
        // this window is its first or its second side.
        String alias = this.getTableSource().getAlias();
        List joins = linkingPage.getJoins();

        // Becomes true when a join is removed or the pending selection is cleared, and is passed
        // to showJoinHint below.
        boolean joinHintChanged = false;
        List links = new ArrayList();
        for( Iterator it = joins.iterator(); it.hasNext(); )
        {
            JoinVO join = (JoinVO)it.next();
            if( alias.equals( join.getFirstTSName() ) || alias.equals( join.getSecondTSName() ) )
            {
                links.add( join );
                joinHintChanged = true;
            }
        }
        // Removal is done after the loop in one removeAll, so the iterator is never invalidated by
        // changing the list it walks.
        joins.removeAll( links );

        // clear the link selection if it belongs to this window
        if( this.equals( linkingPage.getLinkState().getPanel() ) )
        {
            linkingPage.getLinkState().clear();
            joinHintChanged = true;
        }
        // Relayout after both joins and selection have changed, so lines that ended at this window
        // disappear.
        linkingPage.layoutLinks();

        // hide the join-hint when there are no longer multiple table sources
        if( linkingPage.hasMultipleTables() )
        {
            linkingPage.getPage().showJoinHint( joinHintChanged );
        }
        else
        {
            linkingPage.getPage().hideJoinHint();
        }
        // Notifies the page's listeners that the user's choices changed, passing the page type and
        // the updated choices.
        linkingPage.getPage().firePropertyChange( "PROP_USER_DATA_CHANGE", linkingPage.getPage().getPageType(),
                                                  linkingPage.getPage().getUserChoices() );
    }

    /**
     * Returns the visual linking pane.
     *
     * @return the visual linking pane
     */
    public JoinLinkPanel getLinkingPage()
    {
        return linkingPage;
    }

    /**
     * Initialises the component.
     */
    private void initTable()
    {
        // The model reads the field list from the table source on every call, so changes show
        // after refresh fires a data change.
        fieldTableModel = new FieldTableModel( tableSource );
        fieldTable = new Table( fieldTableModel );
        fieldTable.setWidth( new Extent( 99, Extent.PERCENT ) );
        fieldTable.setHeaderVisible( false );
        fieldTable.setSelectionEnabled( true );
        fieldTable.setStyleName( AdHocStyle.tableList.getName() );
        // Single selection makes getMinSelectedIndex in the action listener return exactly the
        // clicked row, or -1 when nothing is selected.
        fieldTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Renderer for column 0, whose column class is ResourceImageReference; each cell sits in a
        // one-column grid with a 20 pixel row, the same row step getFieldY assumes.
        fieldTable.setDefaultRenderer( ResourceImageReference.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                Component comp = super.getTableCellRendererComponent( table, value, column, row );
                if( comp instanceof Label )
                {
                    Label label = (Label)comp;
                    label.setStyleName( "plain" );
                    if( value instanceof ResourceImageReference )
                    {
                        ResourceImageReference image = (ResourceImageReference)value;
                        label.setIcon( image );
                        // Clearing the text leaves only the icon, so the label does not also print
                        // the image reference as a string.
                        label.setText( null );
                    }
                }
                Grid grid = new Grid( 1 );
                grid.setInsets( new Insets( 0 ) );
                grid.setRowHeight( 0, new Extent( 20 ) );
                grid.add( comp );
                return grid;
            }
        } );
        // Renderer for the name column: a field is shown bold when isFieldLinked finds it pending
        // or in any link, plain otherwise.
        fieldTable.setDefaultRenderer( String.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                Component comp = super.getTableCellRendererComponent( table, value, column, row );
                if( comp instanceof Label )
                {
                    Label label = (Label)comp;
                    FieldVO field = fieldTableModel.getFieldAt( row );
                    if( field != null )
                    {
                        label.setStyleName( isFieldLinked( field ) ? "bold" : "plain" );
                    }
                }
                Grid grid = new Grid( 1 );
                grid.setInsets( new Insets( 0 ) );
                grid.setRowHeight( 0, new Extent( 20 ) );
                grid.add( comp );
                return grid;
            }
        } );
        // Fixes the icon column at 20 pixels so the name column takes the rest of the width.
        fieldTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 20 ) );

        fieldTable.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // With only one table source there is nothing to link to, so clicks are ignored.
                if( !linkingPage.hasMultipleTables() )
                {
                    return;
                }
                LinkSelection linkSelection = linkingPage.getLinkState();
                // An empty selection yields -1, for which getFieldAt returns null and the click
                // does nothing.
                int selectedRow = fieldTable.getSelectionModel().getMinSelectedIndex();

                final FieldVO field = fieldTableModel.getFieldAt( selectedRow );
                if( field != null )
                {
                    // A field is already pending, so this click completes a link between it and
                    // the clicked field.
                    if( linkSelection.hasField() )
                    {
                        boolean swapFields = false;
                        // When canLink refuses the pair, no join is changed, but the selections
                        // below are still cleared.
                        if( linkingPage.canLink( linkSelection.getField(), field ) )
                        {
                            // Reuses a join already present in the panel's list for these two
                            // fields if findJoin returns one; otherwise a new join is created
                            // below.
                            JoinVO join = JoinVO.findJoin( linkingPage.getJoins(), linkSelection.getField(), field );

                            Link link;
                            if( join != null )
                            {
                                // Argument order must follow the join's own orientation: the
                                // pending field goes first only when its table source is the
                                // join's first one; otherwise the clicked field goes first and
                                // swapFields records this for the pane.
                                if( linkSelection.getField().getTableSourceName().equals( join.getFirstTSName() ) )
                                {

                                    link = join.add( linkSelection.getField(), field, 0 );
                                }
                                else
                                {
                                    // swap fields, links cannot cross joins
                                    link = join.add( field, linkSelection.getField(), 0 );
                                    swapFields = true;
                                }
                            }
                            else
                            {
                                // A new join gets the pending field first and the clicked field
                                // second, and its first link becomes the one edited in the join
                                // type pane.
                                JoinVO newJoin = new JoinVO( linkSelection.getField(), field, 0, 0 );
                                link = newJoin.getLinks()[0];
                                linkingPage.getJoins().add( newJoin );
                            }
                            // Re-renders this window so the newly linked field turns bold; the
                            // other window is refreshed further down.
                            refresh();

                            JoinTypePane joinTypePane = new JoinTypePane( linkingPage, link, messages );

                            // The left panel is always the window whose field is first in the
                            // link, matching the order used in join.add.
                            if( swapFields )
                            {
                                joinTypePane.setLeftPanel( TableSourceWindow.this );
                                joinTypePane.setRightPanel( linkSelection.getPanel() );
                            }
                            else
                            {
                                joinTypePane.setLeftPanel( linkSelection.getPanel() );
                                joinTypePane.setRightPanel( TableSourceWindow.this );
                            }

                            linkingPage.add( joinTypePane );
                        }
                        // Reached whether or not a link was made: both tables lose their selection
                        // and the pending field is dropped, so the next click starts a new pair.
                        linkSelection.getPanel().getFieldTable().getSelectionModel().clearSelection();
                        getFieldTable().getSelectionModel().clearSelection();
                        linkSelection.getPanel().refresh();
                        linkSelection.clear();
                        linkingPage.layoutLinks();
                        linkingPage.getPage().showJoinHint( true );
                    }
                    else
                    {
                        // No field is pending yet, so recording this field as the first end is
                        // delegated to FieldSelectListener with this window, row and field.
                        FieldSelectListener listener = new FieldSelectListener( TableSourceWindow.this, selectedRow, field );
                        listener.actionPerformed( e );
                        linkingPage.getPage().showJoinHint( false );
                    }
                }
            }

        } );

        add( fieldTable );
    }

    /**
     * Refreshes the internal field table model.
     */
    public void refresh()
    {
        // Fires a full data change so every row is rendered again and bold state is re-evaluated
        // against the current joins and selection.
        fieldTableModel.fireTableDataChanged();
    }

    @Override
    public void processInput( String name, Object value )
    {
        super.processInput( name, value );
        // Any client update that moves, resizes, scrolls or restacks the window changes where link
        // lines meet it, so they are laid out again.
        if( "horizontalScroll".equals( name ) || "verticalScroll".equals( name ) || "positionX".equals( name )
            || "positionY".equals( name ) || "width".equals( name ) || "height".equals( name ) || "zIndex".equals( name ) )
        {
            // A negative y would put the title bar above the panel's top edge, so it is clamped to
            // 0 before relayout.
            if( getPositionY().getValue() < 0 )
            {
                setPositionY( new Extent( 0 ) );
            }
            linkingPage.layoutLinks();
        }
    }

    /**
     * Returns the y position of the given field's row. The position depends on the window's current position, title
     * height and vertical scroll offset and is limited to the window's bounds. Returns <code>-1</code> when the field is
     * not found in the table source.
     *
     * @param field The field the position is searched for
     * @return y The y position
     */
    public int getFieldY( FieldVO field )
    {
        // Uses indexOf, so the field is found by equals. Example: positionY 100, no title height
        // (30 used), vertical scroll 15, index 3 gives 100 + 30 - 15 + 60 = 175; with height 200
        // the range is 100 to 290, so 175 stays. Index 10 gives 315 and is clamped to 290.
        int index = tableSource.getFieldList().indexOf( field );
        if( index == -1 )
        {
            return -1;
        }

        int y = 0;
        int pos = 0;
        if( getPositionY() != null )
        {
            y += getPositionY().getValue();
            pos = getPositionY().getValue();
        }
        if( getTitleHeight() != null )
        {
            y += getTitleHeight().getValue();
        }
        else
        {
            // Default title height used when the window reports none.
            y += 30;
        }
        if( getVerticalScroll() != null )
        {
            y -= getVerticalScroll().getValue();
        }
        // Each row is 20 pixels high, matching the grid row height set by the renderers.
        y += 20 * index;
        // Clamps y to the window's top edge and to 10 pixels above its bottom edge, so a
        // scrolled-away row still yields a point on the window.
        return Math.min( Math.max( y, pos ), pos + getHeight().getValue() - 10 );
    }

    /**
     * Returns the field table component.
     *
     * @return the field table component
     */
    public Table getFieldTable()
    {
        return fieldTable;
    }

    /**
     * Return the table source.
     *
     * @return a table source
     */
    public TableSourceVO getTableSource()
    {
        return tableSource;
    }

    /**
     * Return the window position and size.
     *
     * @return the bounds
     */
    public Rectangle getBounds()
    {
        // Builds the rectangle from the pixel values of the four extents, in the same units
        // setBounds writes.
        return new Rectangle( getPositionX().getValue(), getPositionY().getValue(), getWidth().getValue(), getHeight().getValue() );
    }

    /**
     * Set the window position and size.
     *
     * @param newBounds the new bounds
     */
    public void setBounds( Rectangle newBounds )
    {
        // Replaces position and size with pixel extents taken from the rectangle.
        setPositionX( new Extent( newBounds.x ) );
        setPositionY( new Extent( newBounds.y ) );
        setWidth( new Extent( newBounds.width ) );
        setHeight( new Extent( newBounds.height ) );
    }

    /**
     * Checks if the parameter field is linked to another field. If yes the field will be displayed in a bold font on its
     * table source window.
     *
     * @param field The field to check
     * @return <code>true</code> if the field is linked, <code>false</code> otherwise
     */
    private Boolean isFieldLinked( FieldVO field )
    {
        // Returns TRUE if the field is the pending selection or appears as either end of any link
        // in any join, comparing with equals; a null field or a null join list gives FALSE.
        if( field != null )
        {
            if( linkingPage.getLinkState().hasField() && linkingPage.getLinkState().getField().equals( field ) )
            {

                return Boolean.TRUE;
            }
            List joins = linkingPage.getJoins();
            if( joins != null )
            {
                for( Iterator it = joins.iterator(); it.hasNext(); )
                {
                    JoinVO join = (JoinVO)it.next();
                    Link[] links = join.getLinks();
                    for( int i = 0; i < links.length; ++i )
                    {
                        if( links[i].getFirstField().equals( field ) || links[i].getSecondField().equals( field ) )
                        {
                            return Boolean.TRUE;
                        }
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Table model listing the fields of a table source.
     */
    private class FieldTableModel extends DefaultTableModel
    {

        /**
         * Same table source as the enclosing window; the model only reads its field list.
         */
        private final TableSourceVO tableSource;

        /**
         * @param tableSource the table source whose fields are listed
         */
        public FieldTableModel( TableSourceVO tableSource )
        {
            this.tableSource = tableSource;
        }

        @Override
        public int getColumnCount()
        {
            // Column 0 holds the type icon and column 1 the field name.
            return 2;
        }

        @Override
        public Class<?> getColumnClass( int col )
        {
            // The column class selects which of the two default renderers installed in initTable
            // draws each column.
            switch( col )
            {
                case 0:
                    return ResourceImageReference.class;
                case 1:
                    return String.class;

                default:
                    return Object.class;
            }
        }

        @Override
        public int getRowCount()
        {
            List fieldList = tableSource.getFieldList();
            // A table source without a field list shows zero rows instead of failing.
            return fieldList == null ? 0 : fieldList.size();
        }

        @Override
        public Object getValueAt( int column, int row )
        {
            List fieldList = tableSource.getFieldList();
            if( fieldList == null )
            {
                return "";
            }
            if( row < 0 || row >= fieldList.size() )
            {
                return "";
            }

            FieldVO field = (FieldVO)fieldList.get( row );
            switch( column )
            {
                case 0: //icon
                    return getFieldIcon( field );
                case 1: //name
                    return field.getName();
                default:
                    return "";
            }
        }

        /**
         * Returns null for a missing list or a row out of range, including -1 from an empty
         * selection; callers check for null before using the field.
         */
        public FieldVO getFieldAt( int row )
        {
            List fieldList = tableSource.getFieldList();
            if( fieldList == null )
            {
                return null;
            }
            if( row < 0 || row >= fieldList.size() )
            {
                return null;
            }

            return (FieldVO)fieldList.get( row );
        }

        /**
         * Returns the icon according to the field's value type.
         *
         * @param field The field to determine the icon from
         * @return The field's value type's icon
         */
        private ImageReference getFieldIcon( FieldVO field )
        {
            // Value types 0 through 7 each map to their own icon, and any other value falls back
            // to unknownIcon.
            switch( field.getValueType() )
            {
                case 0:
                    return numberIcon;

                case 1:
                    return stringIcon;

                case 2:
                    return dateIcon;

                case 3:
                    return timeIcon;

                case 4:
                    return dateTimeIcon;

                case 5:
                    return currencyIcon;

                case 6:
                    return booleanIcon;

                case 7:
                    return binaryIcon;

                default:
                    return unknownIcon;
            }
        }
    }

}
