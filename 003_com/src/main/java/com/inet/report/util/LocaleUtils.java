package com.inet.report.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locale-specific utilities.
 */
public class LocaleUtils {

	/**
	 * The pattern to use to match a locale String.
	 */
	private final static Pattern localePattern = Pattern
			.compile( "([a-z]{2,3})?(?:(?:(?<=.+?)(?:-|_)|^)([A-Za-z]{2,3}|[0-9]{3})(?:(?:-|_)([^-_]+?))?)?" ); //$NON-NLS-1$

	/**
	 * Built once at class load. The ISO lists hold lowercase language and uppercase country codes,
	 * and contains is case-sensitive.
	 */
	private final static List<String> isoCountries = Arrays.asList( Locale.getISOCountries() );

	private final static List<String> isoLanguages = Arrays.asList( Locale.getISOLanguages() );

	/**
	 * Converts form the string-representation of <code>java.util.Locale</code> to a <code>java.util.Locale</code> instance.
	 * @param localeString of the form "language_country_scheme".
	 * @return the <code>java.util.Locale</code> instance.
	 */
	public static Locale toLocale( String localeString ) {
		String[] parts = parseLocaleParts( localeString );

		switch( parts.length ) {
		case 1: {
			// A single part is either the language matching the whole input or the whole unmatched
			// input, so the original string is passed on as is.
			return new Locale( localeString );
		}
		case 2: {
			return new Locale( parts[0], parts[1] );
		}
		default:
			return new Locale( parts[0], parts[1], parts[2] );
		}
	}

	/**
	 * Parses the string representation of <code>java.util.Locale</code> into it's parts.
	 * @param localeString
	 * @return the parts of the locale, or <code>null</code> if <code>localeString</code> is <code>null</code>
	 */
	public static String[] parseLocaleParts( String localeString ) {
		String[] parts = null;
		if( localeString == null ) {
			return parts;
		}
		String language = null;
		String country = null;
		String scheme = null;

		// Group 1 is a lowercase language of 2 or 3 letters, group 2 a country of 2 or 3 letters
		// or 3 digits after - or _ or at the start, group 3 the remainder after another separator.
		Matcher matcher = localePattern.matcher( localeString );

		if( matcher.matches() ) {
			final int count = matcher.groupCount();
			if( count > 0 ) {
				language = matcher.group( 1 );
			}
			if( count > 1 ) {
				country = matcher.group( 2 );
			}
			if( count > 2 ) {
				scheme = matcher.group( 3 );
			}

			// checks if each group is found in a sequence as expected to avoid
			// creation of zero-length array
			if( language != null && country != null && scheme != null ) {
				return new String[] { language, country, scheme };
			} else if( language != null && country != null ) {
				return new String[] { language, country };
			} else if( language != null ) {
				return new String[] { language };
			}
		}
		// Non-null input never yields an empty array.
		return new String[] { localeString };
	}

	/**
	 * Checks if the <code>localeString</code> is a valid ISO 639 string representation of {@link Locale}. Therefore this is more strict than
	 * {@link LocaleUtils#validateLocale(Locale)}.
	 * @param localeString The ISO 639 string to validate
	 * @return Returns a detailed message about what was wrong with the locale settings. Returns <code>null</code> if the locale was valid.
	 */
	public static String validateLocaleString( String localeString ) {
		if( localeString == null ) {
			return null;
		}

		String language = null;
		String country = null;

		Matcher matcher = localePattern.matcher( localeString );

		if( matcher.matches() ) {
			int count = matcher.groupCount();
			if( count > 0 ) {
				language = matcher.group( 1 );
			}
			if( count > 1 ) {
				country = matcher.group( 2 );
			}

			if( language != null ) {
				// Example: de_de is reported as an unknown country, and a numeric region such as
				// 419 is not in the ISO country list either.
				if( !isoLanguages.contains( language ) ) {
					return "The language '" + language + "' is unknown in locale '" + localeString + "'";
				}

				if( country != null && !isoCountries.contains( country ) ) {
					return "The country '" + country + "' is unknown in locale '" + localeString + "'";
				}
			} else {
				return "The locale '" + localeString + "' seems to require a language code prefix.";
			}
		} else {
			return "The locale '" + localeString + "' is not in ISO-639 form.";
		}

		return null;
	}

	/**
	 * Verifies if a {@link Locale} the language and the country are valid ISO 639 Locale settings.
	 * @param locale The {@link Locale} to validate.
	 * @return Returns a detailed message about what was wrong with the locale settings. Returns <code>null</code> if the locale was valid.
	 */
	public static String validateLocale( Locale locale ) {
		if( locale == null ) {
			return null;
		}

		String language = locale.getLanguage();
		String country = locale.getCountry();

		if( language != null ) {
			if( !isoLanguages.contains( language ) ) {
				return "The language '" + language + "' is unknown in locale '" + locale + "'";
			}

			if( country != null && country.length() > 0 && !isoCountries.contains( country ) ) {
				return "The country '" + country + "' is unknown in locale '" + locale + "'";
			}
		} else {
			return "The locale '" + locale + "' seems to require a language code prefix.";
		}

		return null;
	}

}
