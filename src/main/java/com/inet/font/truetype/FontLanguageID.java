/*
 * Maps a Java Locale to the Windows language IDs of related Chinese, Japanese and Korean font
 * languages. A fixed table pairs each language and country with an ID, and each ID with a group
 * number. getWindowsLanguageIds collects the groups whose entries match the locale and adds the
 * paired group (9 and 10 pair with each other). It then returns the IDs of every table entry in
 * those groups, in table order.
 */
package com.inet.font.truetype;

import com.inet.lib.list.IntList;

import java.util.Locale;

public class FontLanguageID {

	private static final FontLanguageID[] knownLanguages = new FontLanguageID[] {
			new FontLanguageID(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x0804),
			new FontLanguageID(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x1004),
			new FontLanguageID(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0404),
			new FontLanguageID(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0C04),
			new FontLanguageID(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x1404),
			new FontLanguageID(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 0x0411),
			new FontLanguageID(Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 0x0412) };

	private String language;

	private String country;

	private int windowsLanguageId;

	/**
	 * Derived from windowsLanguageId; it is 0 for IDs that getLanguageGroup doesn't list.
	 */
	private int languageGroup;

	public FontLanguageID(final String language, final String country, final int languageID) {
		this.language = language;
		this.country = country;
		this.windowsLanguageId = languageID;
		languageGroup = getLanguageGroup(languageID);
	}

	public boolean match(final String language, final String country) {
		if (this.language.equals(language) && this.country.equals(country)) {
			return true;
		}
		return false;
	}

	/**
	 * Example: Locale.SIMPLIFIED_CHINESE matches two entries in group 10, group 9 is added, and
	 * the result is 0x0804, 0x1004, 0x0404, 0x0C04, 0x1404. A locale with no matching entry, such
	 * as one without a country, gives an empty list.
	 */
	static IntList getWindowsLanguageIds(final Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();

		IntList windowsIDs = new IntList();
		IntList languageGroups = new IntList();

		for (int i = 0; i < knownLanguages.length; i++) {
			if (knownLanguages[i].match(language, country)) {
				if (!languageGroups.contains(knownLanguages[i].languageGroup)) {
					languageGroups.addElement(knownLanguages[i].languageGroup);
				}
			}
		}

		// size is read before the loop, so groups added inside it are not expanded again.
		int size = languageGroups.size();
		for (int i = 0; i < size; i++) {
			int group = languageGroups.elementAt(i);
			addComplementaryGroup(group, languageGroups);
		}

		for (int i = 0; i < knownLanguages.length; i++) {
			if (languageGroups.contains(knownLanguages[i].languageGroup)) {
				windowsIDs.addElement(knownLanguages[i].windowsLanguageId);
			}
		}
		return windowsIDs;
	}

	private static int getLanguageGroup(final int windowsLanguageID) {
		int groupID = 0;
		switch (windowsLanguageID) {
		case 0x0804:
		case 0x1004:
			groupID = 10;
			break;
		case 0x0404:
		case 0x0C04:
		case 0x1404:
			groupID = 9;
			break;
		case 0x0411:
			groupID = 7;
			break;
		case 0x0412:
			groupID = 8;
			break;
		case 0x041E:
			groupID = 11;
			break;
		case 0x042A:
			groupID = 14;
			break;

		default:
			break;
		}
		return groupID;
	}

	private static void addComplementaryGroup(final int group, final IntList groupList) {
		int newGroup;
		switch (group) {
		case 9:
			newGroup = 10;
			break;

		case 10:
			newGroup = 9;
			break;

		default:
			return;
		}
		if (!groupList.contains(newGroup)) {
			groupList.addElement(newGroup);
		}
	}
}
