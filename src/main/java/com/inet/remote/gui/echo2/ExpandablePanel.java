/*
 * Shows a title button above a content grid and switches the content's visibility when that
 * button, or the optional spacer button, is clicked. The open state is the content's own
 * visibility, and the toggle button's style name is styleBase plus Open or Closed to match it. A
 * registered ExpandableListener is told about each setOpen call before the visibility changes.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.StaticImageReference;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * A component that allows to hide and show its content after user click.
 * 
 */
public class ExpandablePanel extends Grid
{
  private static final long serialVersionUID = 37213487687850757L;

  private Grid content;

  private Button toggleButton;

  private ExpandableListener listener;

  private String styleBase = "repositorybrowser.expandableButton";

  private GridLayoutData layoutData;

  private Button spacerButton;

  /**
   * @param title
   * @param content
   * @param open
   */
  public ExpandablePanel( String title, Grid content, boolean open )
  {
    this(title, content, open, false);
  }

  /**
   * @param title
   * @param content
   * @param open
   * @param withSpacer
   */
  public ExpandablePanel( String title, Grid content, boolean open, boolean withSpacer )
  {
    super( 2 );
    
    setWidth(new Extent( 99, Extent.PERCENT ));
    // Without a spacer, the first column takes the full width and the toggle button spans both
    // columns. With one, the toggle gets 10 percent and the spacer image button the remaining 90.
    setColumnWidth( 0, withSpacer ? new Extent( 10, Extent.PERCENT ) : new Extent( 100, Extent.PERCENT ) );
    setColumnWidth( 1, withSpacer ? new Extent( 90, Extent.PERCENT ) : new Extent( 0, Extent.PERCENT ) );

    this.content = content;
    layoutData = new GridLayoutData();
    // The same span-two layout data is shared by the toggle and the content, so the content takes
    // a full row below the buttons.
    layoutData.setColumnSpan( 2 );
    

    toggleButton = new Button( title );
    toggleButton.setStyleName( styleBase + "Open" );

    ActionListener listener = new ActionListener()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e )
      {
        setOpen( !ExpandablePanel.this.content.isVisible() );
      }
    };
    toggleButton.addActionListener( listener );
    add(toggleButton);
    
    if( !withSpacer )
    {
      toggleButton.setLayoutData( layoutData );
    }
    else
    {
      spacerButton = new Button( new StaticImageReference( "/com/inet/remote/gui/template/images/space.gif" ) );
      spacerButton.setHeight( new Extent(14, Extent.PX) );
      spacerButton.addActionListener( listener );
      add(spacerButton);
    }
    
    if( content != null )
    {
      content.setLayoutData( layoutData );
    }
    setContent( content );

    // Runs before any listener can be set, so the initial state never notifies one.
    setOpen( open );
  }

  /**
   * @param title
   */
  public void setTitle( String title )
  {
    toggleButton.setText( title );
  }

  /**
   * @param styleBaseIA
   */
  public void setStyleBase( String styleBaseIA )
  {
    this.styleBase = styleBaseIA;
    // Picks the suffix from the current visibility; for example, base x on a closed panel gives
    // style xClosed.
    toggleButton.setStyleName( styleBase + (content.isVisible() ? "Open" : "Closed") );
  }
  
  public void setSpacerStyleName(String styleName){
    if(spacerButton!=null){
      spacerButton.setStyleName( styleName );
    }
  }

  /**
   * @param content
   */
  public void setContent( Grid content )
  {
    // Content passed here gets no column-span layout data; only the constructor applies it.
    if( this.content != null )
    {
      remove( this.content );
    }
    this.content = content;
    add( this.content );
  }

  /**
   * @param open
   */
  public void setOpen( boolean open )
  {
    // The listener fires even when open equals the current state, and it sees the old visibility
    // through isOpen.
    if( listener != null )
    {
      if( open )
      {
        listener.onOpen();
      }
      else
      {
        listener.onClose();
      }
    }

    content.setVisible( open );
    toggleButton.setStyleName( styleBase + (open ? "Open" : "Closed") );
  }

  /**
   * @return boolean is open
   */
  public boolean isOpen()
  {
    return content.isVisible();
  }

  /**
   * @param _listener
   */
  public void setListener( ExpandableListener _listener )
  {
    this.listener = _listener;
  }

  /**
   * Notified when the panel is opened or closed.
   */
  public static interface ExpandableListener
  {
    void onOpen();

    void onClose();
  }

}
