package com.inet.report.config.structure.model.client;

import com.inet.report.config.structure.model.Localizable;
import com.inet.report.config.structure.model.LocalizedMessageProvider;

/**
 * Helper enum to calculate measures/units back and forth
 */
public enum Unit implements Localizable {

    /**
     * Factors are twips per unit: 1 inch = 1440, 1 point = 20, 1 cm = 72 / 2.54 * 20 ≈ 566.93, 1
     * mm ≈ 56.69, 1 pixel = 15.
     */
    INCH( "unit.inch", 1440.0, false ), POINT( "unit.points", 20.0, false ), CM( "unit.cm", 72.0 / 2.54D * 20.0, true ), MM(
            "unit.mm", 72.0 / 2.54D * 20.0 / 10.0, true ), TWIPS( "unit.twips", 1.0, false ), PIXEL( "unit.pixel", 15.0D, false );
    private String key;

    private double twipsPerUnit;

    /**
     * The metric flag is accepted but not stored.
     */
    private Unit( String key, double twipsPerUnit, boolean metric ) {
        this.key = key;
        this.twipsPerUnit = twipsPerUnit;
    }

    /**
     * Converts a value in this unit to twips, rounded to the nearest whole twip.
     *
     * @param unit value in this unit
     * @return twips
     */
    public int getTwips( double unit ) {
        // Example: 2.5 cm gives round(2.5 * 566.93) = 1417 twips.
        return Double.valueOf( Math.round( unit * twipsPerUnit ) ).intValue();
    }

    public double getTwips() {
        return twipsPerUnit;
    }

    /**
     * Inverse of getTwips without rounding; 1417 twips in CM gives about 2.4994.
     */
    public double convertTwipsToUnit( int twips ) {
        return twips / twipsPerUnit;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public String toLocalizedString( LocalizedMessageProvider localizer ) {
        return localizer.getMessage( key );
    }

    public String getKey() {
        return key;
    }
}
