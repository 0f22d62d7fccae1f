/*
 * Global mutable switches for Type1 and CFF handling; mode chooses the CFF subsetting strategy,
 * MODERATE or STRONG, and defaults to STRONG.
 */
package com.inet.font.type1;

/**
 * Configuration of Type1 and Cff fonts.
 */
public class Type1Config
{
    public enum Strength {
        WEAK,
        MODERATE,
        STRONG,
    }

    public static boolean enabled = true;
    public static Strength mode = Strength.STRONG;

    public static boolean isStrong()
    {
        return mode == Strength.STRONG;
    }

    public static boolean isModerate()
    {
        return mode == Strength.MODERATE;
    }
}
