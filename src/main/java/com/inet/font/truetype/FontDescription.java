/*
 * Picks a generic family name, SANSSERIF, SERIF or MONOSPACED, from font classification values,
 * where -1 means undefined.
 */
package com.inet.font.truetype;

public class FontDescription {

	public static String getFontFamilyClass( final int familyClass, final int serifStyle, final int proportion, boolean fixedPitchDefined, final boolean isFixedPitch ) {
		final boolean classificationDefined = familyClass != -1 && serifStyle != -1 && proportion != -1;
		String family = "SANSSERIF";
		boolean styleFixPitch = false;
		if( classificationDefined ) {
			if( serifStyle > 0 && serifStyle < 11 )
				family = "SERIF";
			styleFixPitch = (proportion & 9) == 9;
		} else {
			if( familyClass != -1 && familyClass > 0 && familyClass < 8 )
				family = "SERIF";
		}
		// A fixed-pitch flag that contradicts the classification is ignored; e.g. isFixedPitch
		// true with proportion 0 keeps SERIF or SANSSERIF.
		if( fixedPitchDefined && classificationDefined && isFixedPitch != styleFixPitch )
			fixedPitchDefined = false;
		if( fixedPitchDefined && isFixedPitch )
			family = "MONOSPACED";
		return family;
	}
}
