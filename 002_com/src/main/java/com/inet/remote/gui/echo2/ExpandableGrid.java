package com.inet.remote.gui.echo2;

import com.inet.remote.gui.StaticImageReference;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * A expandable/collapsable grid component
 *
 *
 */
public class ExpandableGrid extends Grid {

    /**
     * A function to receive the expanded state
     */
    public interface ExpandStateListener {

        /**
         * The Grid is expanded
         */
        public void onExpand();

        /**
         * The Grid is collapsed
         */
        public void onCollapse();
    }

    /**
     * The open state is not stored separately. isOpen reads this grid's visibility, so setOpen and
     * isOpen need it to be non-null.
     */
    private Grid contentGrid;

    private Button toggleButton;

    private ExpandStateListener listener;

    private String styleBase = "repositorybrowser.expandableButton";

    private GridLayoutData layoutData;

    private Button spacerButton;

    /**
     * Create a new Expandable grid
     *
     * @param title The title of the grid
     * @param contentGrid A grid with content to expand/collapse
     * @param open true to start with an expanded grid
     */
    public ExpandableGrid( String title, Grid contentGrid, boolean open )
    {
        this( title, contentGrid, open, false );
    }

    /**
     * Create a new Expandable grid
     *
     * @param title The title of the grid
     * @param contentGrid A grid with content to expand/collapse
     * @param open true to start with an expanded grid
     * @param insertSpacerButton true to insert spacer button as a drop-downn icon.
     */
    public ExpandableGrid( String title, Grid contentGrid, boolean open, boolean insertSpacerButton )
    {
        // The grid has two columns. Without a spacer the toggle button spans both (100% and 0%).
        // With a spacer the button sits in column 0 (10%) and the spacer in column 1 (90%). The
        // content grid always spans both columns, so it lands on the next row.
        super( 2 );
        super.setWidth( new Extent(99, Extent.PERCENT) );
        super.setColumnWidth( 0, insertSpacerButton ? new Extent(10, Extent.PERCENT) : new Extent(100, Extent.PERCENT) );
        super.setColumnWidth( 1, insertSpacerButton ? new Extent(90, Extent.PERCENT) : new Extent(0, Extent.PERCENT) );

        this.contentGrid = contentGrid;

        // This one layout data instance is shared by the toggle button and the content grid; both
        // only use its two-column span.
        layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );

        toggleButton = new Button(title);
        // This style is provisional. setOpen at the end of the constructor replaces it with the
        // Open or Closed variant.
        toggleButton.setStyleName( styleBase + "Open" );

        ActionListener onC = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The toggle flips the current visibility of the content grid, so it stays in step
                // even after setOpen is called from elsewhere.
                setOpen( !isOpen() );
            }
        };
        toggleButton.addActionListener( onC );

        add( toggleButton );

        if ( !insertSpacerButton )
        {
            toggleButton.setLayoutData( layoutData );
        } else
        {
            spacerButton = new Button( new StaticImageReference( "/com/inet/remote/gui/template/images/space.gif" ) );
            spacerButton.setHeight( new Extent( 14, Extent.PX ) );
            // The spacer uses the same listener, so clicking either button toggles the grid.
            spacerButton.addActionListener( onC );
            add( spacerButton );
        }
        if ( contentGrid != null )
        {
            contentGrid.setLayoutData( layoutData );
        }

        setContentGrid( contentGrid );

        // No listener can be set yet, so the initial state never fires onExpand or onCollapse.
        setOpen( open );
    }

    /**
     * Set the button title
     *
     * @param title
     */
    public void setTitle( String title )
    {
        toggleButton.setText( title );
    }

    /**
     * Set the button style
     *
     * @param styleBase the name of the style. The Echo2 style name will be
     * concatenate with "Open" to describe the expanded grid and "Closed" to
     * describe the collapsed grid.
     */
    public void setStyleBase( String styleBase )
    {
        this.styleBase = styleBase;
        // The new base takes effect at once, with the suffix taken from the current visibility.
        // For example, the default base gives "repositorybrowser.expandableButtonClosed" while
        // collapsed.
        toggleButton.setStyleName( styleBase + (contentGrid.isVisible() ? "Open" : "Closed") );
    }

    /**
     * Set the style of spacer button.
     *
     * @param spacerStyle the style of the spacer.
     */
    public void setSpacerStyle( String spacerStyle )
    {
        if ( spacerButton != null )
        {
            spacerButton.setStyleName( spacerStyle );
        }
    }

    /**
     * Set the grid to expand/collapse
     *
     * @param contentGrid a content grid
     */
    public void setContentGrid( Grid contentGrid )
    {
        // Only the constructor gives a content grid the two-column span. A grid set here keeps its
        // own layout data and visibility, and isOpen then reports that visibility.
        if ( this.contentGrid != null )
        {
            remove( this.contentGrid );
        }
        this.contentGrid = contentGrid;
        add( this.contentGrid );
    }

    /**
     * Set if the ExpandableGrid is expanded or collapsed
     *
     * @param open true to expand the Grid
     */
    public void setOpen( boolean open )
    {
        // The listener runs before the visibility changes, so isOpen still returns the old state
        // inside onExpand and onCollapse. It is also called when the state does not change.
        if ( listener != null )
        {
            if ( open )
            {
                listener.onExpand();
            } else
            {
                listener.onCollapse();
            }
        }

        contentGrid.setVisible( open );
        toggleButton.setStyleName( styleBase + (open ? "Open" : "Closed") );
    }

    /**
     * @return if the ExpandableGrid is open
     */
    public boolean isOpen()
    {
        return contentGrid.isVisible();
    }

    /**
     * Set the state listener to expand or collapse this Grid
     *
     * @param listener A listener that will receive an event when this Grid is
     * expanded
     */
    public void setListener( ExpandStateListener listener )
    {
        this.listener = listener;
    }

}
