package com.inet.report.config.structure.model.client;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PluginApi;
import com.inet.report.config.structure.model.Localizable;
import com.inet.report.config.structure.model.LocalizedMessageProvider;

/**
 * The units in which values can be measured at the client. Each unit contains the relationship
 * between the unit and {@link Unit#TWIPS}.
 *
 */
@PluginApi
@InternalApi
public enum Unit implements Localizable {
  /**
   * The inch is a unit of length in the imperial and US customary systems of measurement. It is equal to 1/36 of
   * a yard.
   */
  INCH( "unit.inch", 1440, false ),
  /**
   * The typographic point, 1/72 of an inch.
   */
  POINT( "unit.points", 20, false ),
  /**
   * The centimetre is a unit of length in the metric system, equal to one hundredth of a metre.
   */
  CM( "unit.cm", 566.9291338582677, true ),
  /**
   * The millimetre is a unit of length in the metric system, equal to one thousandth of a metre.
   */
  MM( "unit.mm", 56.69291338582677, true ),
  /**
   * The twip is a unit of screen-independent measure used in font and screen programming.
   */
  TWIPS( "unit.twips", 1, false ),
  /**
   * The pixel normally refers to a screen pixel and is a relative unit. The
   * resolution of the screen will determine the absolute length.
   */
  PIXEL( "unit.pixel", 15, false );

  private String key;

  /**
   * Twips in one unit, with 1440 per inch: a point is 1440 / 72 = 20, a centimetre 1440 / 2.54,
   * and a pixel 15, which is 96 pixels per inch.
   */
  private double twipsPerUnit;

  private Unit( String keyIn, double twipsPerUnitIn, boolean metric ) {
    key = keyIn;
    twipsPerUnit = twipsPerUnitIn;
  }

  /**
   * Get the twips representation of the given unit value.
   *
   * @param unitValue the unit value
   * @return the twips representation of the unit value
   */
  public int getTwips( double unitValue ) {
    // Rounds to the nearest twip and narrows to int, e.g. MM.getTwips(10) = round(566.93) = 567.
    return Double.valueOf( Math.round( unitValue * twipsPerUnit ) ).intValue();
  }

  /**
   * Return the relationship between this unit and the {@link Unit#TWIPS}. If TWIPS are measured with the same unit
   * provided from this method, it is the same length.
   *
   * @return the amount of TWIPS measured with the unit
   */
  public double getTwips() {
    return twipsPerUnit;
  }

  /**
   * Convert the twips value into this unit.
   *
   * @param twipsValue the twips value that should be converted into this unit
   * @return the twips value converted into this unit.
   */
  public double convertTwipsToUnit( int twipsValue ) {
    // This does not exactly undo getTwips(double): MM.convertTwipsToUnit(567) gives about 10.0013,
    // not 10.
    return twipsValue / twipsPerUnit;
  }

  /**
   * @see Enum#toString()
   */
  @Override
  public String toString() {
    // Returns the message key, not the constant name, so valueOf(toString()) does not find the
    // constant.
    return key;
  }

  /**
   * @see Localizable#toLocalizedString(LocalizedMessageProvider)
   */
  @Override
  public String toLocalizedString( LocalizedMessageProvider provider ) {
    // No args are passed; a missing key comes back as "$unit.mm$"-style text.
    return provider.getMessage( key );
  }

  /**
   * @return key
   */
  public String getKey() {
    return key;
  }

}
