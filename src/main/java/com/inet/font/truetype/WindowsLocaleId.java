package com.inet.font.truetype;

import com.inet.lib.list.IntList;

import java.util.Locale;

/**
 * This class is for saving the locale-id which is the identifier of the locale
 * from the windows world. Use this if you want to find the language and the country
 * from the java world
 */
public class WindowsLocaleId {

	/**
	 * Several LCIDs can share one language and country. For example, zh_CN matches both 0x0804 and
	 * 0x1004.
	 */
	private static final WindowsLocaleId[] localeLcids = new WindowsLocaleId[]{ new WindowsLocaleId( Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x0804 ), new WindowsLocaleId( Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x1004 ), new WindowsLocaleId( Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0404 ), new WindowsLocaleId( Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0C04 ), new WindowsLocaleId( Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x1404 ), new WindowsLocaleId( Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 0x411 ), new WindowsLocaleId( Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 0x412 ) };

	private String language;
	private String country;
	private int lcid, languageGroup;

	/**
	 * Creates a new WindowsLocaleId object which stores for a language and country the lcid.
	 * @param language_in the language according to "language" in the Locale-definition
	 * @param country_in the country according to "country" in the Locale-definition
	 * @param lcid_in The id used by windows for a language and country
	 */
	public WindowsLocaleId( String language_in, String country_in, int lcid_in ) {
		language = language_in;
		country = country_in;
		lcid = lcid_in;

		// LCIDs that are not listed in groupForLcid get group 0.
		languageGroup = groupForLcid( lcid_in );
	}

	/**
	 * matches with a language and country.
	 * This can be used instead of using two <code>String.equals</code> methods.
	 * @param languageToCheck the language
	 * @param countryToCheck the country
	 * @return true if the parameters matches with the stored values
	 */
	public boolean match( String languageToCheck, String countryToCheck ) {
        // Throws if the stored language or country is null. The arguments may be null.
        if( language.equals( languageToCheck ) && country.equals( countryToCheck ) ) {
            return true;
        }
        return false;
	}

	/**
	 * returns the windows intern identifiers for the locale.
	 * @param locale the java-locale
	 * @return a list with the windows identifiers. Can be empty
	 */
	static IntList getLcidsForLocale( Locale locale ) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		IntList out = new IntList();
		IntList groupList = new IntList();
		for( int i = 0; i < localeLcids.length; i++ ) {
			if( localeLcids[i].match( language, country ) || localeLcids[i].match( language, "" ) ) {
				if( !groupList.contains( localeLcids[i].languageGroup ) ) {
					groupList.addElement( localeLcids[i].languageGroup );
				}
			}
		}
		// Only the original groups are expanded, so the related groups that are added are not
		// expanded again.
		int size = groupList.size();
		for( int i = 0; i < size; i++ ) {
			// Simplified (10) and Traditional (9) Chinese are related in both directions. For
			// example, zh_TW yields all five Chinese LCIDs.
			addRelatedGroup( groupList.elementAt( i ), groupList );
		}
		for( int i = 0; i < localeLcids.length; i++ ) {
			if( groupList.contains( localeLcids[i].languageGroup ) ) {
				out.addElement( localeLcids[i].lcid );
			}
		}
		return out;
	}

	private static int groupForLcid( int lcid_in ) {
		int languageGroup = 0;
		switch( lcid_in ) {
			case 0x0804:
			case 0x1004:
				languageGroup = 10;
				break;
			case 0x0404:
			case 0x0C04:
			case 0x1404:
				languageGroup = 9;
				break;
			case 0x411:
				languageGroup = 7;
				break;
			case 0x412:
				languageGroup = 8;
				break;
			// No table entry uses 0x41E or 0x042A, so groups 11 and 14 are never reached from the
			// table.
			case 0x41E:
				languageGroup = 11;
				break;
			case 0x042A:
				languageGroup = 14;
				break;
		}
		return languageGroup;
	}

	private static void addRelatedGroup( int group, IntList groupList ) {
		int related = 0;
		switch( group ) {
			case 9:
				related = 10;
				break;
			case 10:
				related = 9;
				break;
			default:
				return;
		}
		if( !groupList.contains( related ) ) {
			groupList.addElement( related );
		}
	}
}
