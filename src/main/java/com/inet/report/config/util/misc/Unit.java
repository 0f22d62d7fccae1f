package com.inet.report.config.util.misc;

/**
 * Data on units
 */
public class Unit {

  private String name;

  private String key;

  private double factor;

  Unit( String name, double factor, boolean metric, boolean directName ) {
    this.factor = factor;
    if( directName ) {
      this.name = name;
    } else {
      this.key = name;
    }
  }

  /**
   * The metric flag is ignored here as well; the unit's name is resolved from the key each time it
   * is shown.
   */
  Unit( String key, double factor, boolean metric ) {
    this.key = key;
    this.factor = factor;
  }

  /**
   * @param m The length in this unit
   * @return The length in twips
   */
  public int toTwips( double m ) {
    // factor is the number of twips per unit. For example, 2.5 inch multiplied by 1440 gives 3600
    // twips, rounded to the nearest whole twip.
    return (int)Math.round( m * factor );
  }

  /**
   * Get the number of twips for 1 of this unit.
   * @return The factor
   */
  public double getFactor() {
    return factor;
  }

  /**
   * @param twips The length in twips
   * @return The length in this unit
   */
  public double fromTwips( int twips ) {
    // Floating-point division. For example, 850 twips in CM is 850 / 566.93, which is about
    // 1.4993.
    return ( twips / factor );
  }

  /**
   * @return The name of the unit
   */
  @Override
  public String toString() {
    if( key == null ) {
      return name;
    }
    // The name is looked up again on every call, so it follows the current bundle.
    name = com.inet.report.config.i18n.Messages.getMsg( key );
    return name;
  }

  /**
   * Thie translation key.
   * 
   * @return key The translation key.
   */
  public String getKey() {
    return key;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    // The argument is cast without a check, so any non-Unit argument throws. hashCode is not
    // overridden to match this equality.
    Unit other = (Unit)obj;
    if( key == null || other.key == null ) {
      String name = key == null ? this.name : com.inet.report.config.i18n.Messages.getMsg( key );
      String otherName = other.key == null ? other.name : com.inet.report.config.i18n.Messages.getMsg( other.key );
      // A unit with a direct name matches a keyed unit when the translated texts and the factors
      // are equal.
      return other.factor == factor && name.equals( otherName );
    } else {
      return other.factor == factor && key.equals( other.key );
    }
  }

  /**
   * Inch
   */
  public static final Unit INCH = new Unit( "unit.inch", 1440.0, false );

  /**
   * Typograhical Point
   */
  public static final Unit POINTS = new Unit( "unit.points", 20.0, false );

  /* CM::= Centimeters */
  public static final Unit CM = new Unit( "unit.cm", 566.9291338582677, true );

  /* MM::= Millimeters */
  public static final Unit MM = new Unit( "unit.mm", 56.69291338582677, true );

  /* unit.twips::= Twips */
  public static final Unit TWIPS = new Unit( "unit.twips", 1.0, false );

  /* unit.pixel::= pixel */
  public static final Unit PIXEL = new Unit( "unit.pixel", 15.0, false );

  /**
   * All units in display order.
   */
  public static final Unit[] ALL = new Unit[]{ INCH, CM, MM, POINTS, PIXEL, TWIPS };
}
