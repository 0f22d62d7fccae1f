package com.inet.font.type1;

public class Type1Options {

    static public enum Strength {
        WEAK,
        /** finishing subr with glyph refactoring */
        MODERATE,
        /** subrutinize charstrings */
        STRONG,
    }

    /**
     * choose the strength to optimize the program of the font.
     */
    static public Strength strength = Strength.STRONG;

    /**
     * When true, callers are expected to run consistency checks; nothing in this class reads the
     * flag itself.
     */
    static public boolean checksEnabled = true;

    static public boolean cacheEnabled = true;

    /**
     * @return true moderate strength for compacting the font program.
     */
    static public boolean isModerate() {
        // Only MODERATE matches here; WEAK makes both isModerate and isStrong false.
        return strength == Strength.MODERATE;
    }

    /**
    *
    * @return true strong strength for compacting the font program.
    */
   static public boolean isStrong() {
       return strength == Strength.STRONG;
   }


}
