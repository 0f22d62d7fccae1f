/*
 * Lays a text out as a three-column grid row: an unwrapped label, an empty spacer label, and an
 * extended label that renders a single newline. The overrides forward style and enabled state to
 * both text labels and to the grid itself, while the tooltip goes to the two labels only.
 */
package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;

/**
 * A Grid with style and some little changes to support multiline strings.
 * Use this when you show multiline text in Labels.
 * 
 */
public class LabelGrid extends Grid
{
  private static final long serialVersionUID = 1L;

  private Label label;

  private LabelEx newlineLabel;

  /**
   * @param text
   */
  public LabelGrid( String text )
  {
    super( 3 );
    setWidth( new Extent( 100, Extent.PERCENT ) );
    setInsets( new Insets( 0 ) );

    // The text column is given 0 percent, so the full 100 percent is split between the spacer (2)
    // and the newline label (98).
    setColumnWidth( 0, new Extent( 0, Extent.PERCENT ) );
    setColumnWidth( 1, new Extent( 2, Extent.PERCENT ) );
    setColumnWidth( 2, new Extent( 98, Extent.PERCENT ) );

    label = new Label( text );
    label.setLineWrap( false );
    add( label );

    // This empty label only fills the middle column, so it receives none of the forwarded style,
    // state or tooltip.
    add( new Label() );

    newlineLabel = new LabelEx( "\n" );
    newlineLabel.setIntepretNewlines( true );
    add( newlineLabel );
  }

  /**
   * @see nextapp.echo2.app.Component#setStyleName(java.lang.String)
   */
  @Override
  public void setStyleName( String styleName )
  {
    label.setStyleName( styleName );
    newlineLabel.setStyleName( styleName );
    super.setStyleName( styleName );
  }

  /**
   * @see nextapp.echo2.app.Component#setEnabled(boolean)
   */
  @Override
  public void setEnabled( boolean enabled )
  {
    label.setEnabled( enabled );
    newlineLabel.setEnabled( enabled );
    super.setEnabled( enabled );
  }
  
  /**
   * @param string
   */
  public void setToolTipText( String string )
  {
    label.setToolTipText( string );
    newlineLabel.setToolTipText( string );
  }

}
