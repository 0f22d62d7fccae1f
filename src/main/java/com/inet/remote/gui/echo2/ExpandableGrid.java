package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * A Grid that contains a button and further content can be expanded or collapsed by clicking the button.
 */
public class ExpandableGrid extends Grid
{
    /**
     * Interface to get expand/collapse events.
     */
    public interface ExpandableListener
    {
        /**
         * Is called when the component is expanded.
         */
        public void onExpand();

        /**
         * Is called when the component is collapsed.
         */
        public void onCollapse();
    }

    private Grid content;

    private Button toggleButton;

    private ExpandableListener listener;

    private String styleBase = "repositorybrowser.expandableButton";

    private GridLayoutData rowLayout;

    private Button spacerButton;

    /**
     * @see #ExpandableGrid(String, Grid, boolean, boolean)
     * @param label the label of the button
     * @param content the content which will be shown if unfolded
     * @param expanded sets if the component is expanded or collapsed initially
     */
    public ExpandableGrid( String label, Grid content, boolean expanded )
    {
        this( label, content, expanded, false );
    }

    /**
     * Expandable Grid with button and contained content.
     * 
     * @param label the label of the button
     * @param content the content which will be shown if unfolded
     * @param expanded sets if the component is expanded or collapsed initially
     * @param indent true, if the content should be indented
     */
    public ExpandableGrid( String label, Grid content, boolean expanded, boolean indent )
    {
        // Two columns: the toggle button and, when indented, the spacer button share the first
        // row; the content spans both columns below them.
        super( 2 );
        this.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Without indent, the first column takes the full width and the second is empty.
        setColumnWidth( 0, indent ? new Extent( 10, Extent.PERCENT ) : new Extent( 100, Extent.PERCENT ) );
        setColumnWidth( 1, indent ? new Extent( 90, Extent.PERCENT ) : new Extent( 0, Extent.PERCENT ) );

        this.content = content;
        rowLayout = new GridLayoutData();
        rowLayout.setColumnSpan( 2 );

        toggleButton = new Button( label );
        toggleButton.setStyleName( styleBase + "Open" );
        ActionListener toggleListener = new ActionListener()
        {
            public void actionPerformed( ActionEvent arg0 )
            {
                // The state is read from the content visibility, so content must not be null once
                // the button can be clicked.
                setExpanded( !ExpandableGrid.this.content.isVisible() );
            }
        };
        toggleButton.addActionListener( toggleListener );
        add( toggleButton );

        if( !indent )
        {
            // Without indent the button spans both columns and no spacer is created, so
            // spacerButton stays null.
            toggleButton.setLayoutData( rowLayout );
        }
        else
        {
            spacerButton = new Button( new ResourceImageReference( "/com/inet/remote/gui/template/images/space.gif" ) );
            spacerButton.setHeight( new Extent( 14, Extent.PX ) );
            // The spacer toggles as well, so clicks on the indented area also expand or collapse.
            spacerButton.addActionListener( toggleListener );
            add( spacerButton );
        }

        if( content != null )
        {
            // The shared layout data makes the content span both columns; content passed later to
            // setContent does not get it.
            content.setLayoutData( rowLayout );
        }
        // content is already assigned to the field at this point, so setContent first removes it,
        // then adds it again.
        setContent( content );

        // Must come after setContent, because it changes the visibility of the content.
        setExpanded( expanded );
    }

    /**
     * Sets the text of the toggle button.
     * 
     * @param label the new button label
     */
    public void setLabel( String label )
    {
        toggleButton.setText( label );
    }

    /**
     * Sets the basis for the styling.
     * 
     * @param base base style name
     */
    public void setStyleBase( String base )
    {
        styleBase = base;
        // Keeps the current Open or Closed suffix so a new base does not change the shown state.
        toggleButton.setStyleName( styleBase + ( content.isVisible() ? "Open" : "Closed" ) );
    }

    /**
     * Sets the style for the spacer button.
     * 
     * @param style spacer style
     */
    public void setSpacerStyle( String style )
    {
        if( spacerButton != null )
        {
            spacerButton.setStyleName( style );
        }
    }

    /**
     * Replaces the current content.
     * 
     * @param content new content
     */
    public void setContent( Grid content )
    {
        if( this.content != null )
        {
            remove( this.content );
        }
        this.content = content;
        // A null content is added as is; setExpanded and isExpanded then fail.
        add( this.content );
    }

    /**
     * Sets the expand state.
     * <p>
     * The listener, if set, is notified.
     * </p>
     * 
     * @param expanded true to expand
     */
    public void setExpanded( boolean expanded )
    {
        // The listener is notified before the visibility changes, so during the callback
        // isExpanded still gives the old state. It is also notified when the state does not
        // change.
        if( listener != null )
        {
            if( expanded )
            {
                listener.onExpand();
            }
            else
            {
                listener.onCollapse();
            }
        }
        content.setVisible( expanded );
        toggleButton.setStyleName( styleBase + ( expanded ? "Open" : "Closed" ) );
    }

    /**
     * Gets the expand states of the component.
     * 
     * @return the expand state
     */
    public boolean isExpanded()
    {
        return content.isVisible();
    }

    /**
     * Sets a listener to the component.
     * 
     * @param listener the new listener
     */
    public void setListener( ExpandableListener listener )
    {
        this.listener = listener;
    }

}
