package com.inet.report.renderer.od.ods;

/**
 * <p>
 * A <code>OdGradientFillStyle</code> contains the style of filling a <code>OdDrawElement</code> with a specified gradient.
 * </p>
 */
abstract class OdGradientFillStyle extends OdAbstractFillStyle
{

  /**
   * Set by generateName and setDisplayName; stays null until one of them runs.
   */
  private String displayName;

  /**
   * <p>
   * Creates a new gradient fill style.
   * </p>
   *
   * @param document the document this style belongs to
   */
  OdGradientFillStyle( OdsDocument document )
  {
    super( document );
  }


  @Override
  void generateName( int index )
  {
    // The internal name and the display name share the index, so index 3 gives "Gradient_3" and
    // "Gradient 3".
    setName( "Gradient_" + index );
    // The field is assigned here and again inside setDisplayName, so both hold the same value.
    setDisplayName( this.displayName = "Gradient " + index );
  }

  /**
   * <p>
   * Returns the name the user sees for this gradient.
   * </p>
   *
   * @return the name the user sees for this gradient.
   */
  String getDisplayName()
  {
    return this.displayName;
  }


  void setDisplayName( String displayName )
  {
    this.displayName = displayName;
  }
}
