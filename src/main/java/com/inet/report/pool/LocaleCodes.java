package com.inet.report.pool;

import com.inet.lib.list.IntList;

import java.util.Locale;

public class LocaleCodes {

    /**
     * Entries with the same language and country code get different Windows locale ids, and so
     * different groups.
     */
    private static LocaleCodes localeEntries[] = new LocaleCodes[] { //
            new LocaleCodes(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x804), //chs
            new LocaleCodes(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x1004), //sg_CHT
            new LocaleCodes(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x404), //CHT
            new LocaleCodes(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0xC04), //hk_CHT
            new LocaleCodes(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x1404), //mo_CHT
            new LocaleCodes(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 0x411), //jpn
            new LocaleCodes(Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 0x412), //kor
    };

    /**
     * Return the list of available locale codes for the specified locale.
     * 
     * @param locale the locale to match
     * @return a list of locale codes matching the given locale.
     */
    static IntList getLcids(Locale locale) {
        String match_lang = locale.getLanguage();
        String match_country = locale.getCountry();

        IntList lCodes = new IntList();
        IntList group_codes = new IntList();

        // collect all groups
        for (int i = 0; i < localeEntries.length; i++) {
            // Every group whose language and country match exactly is collected, without
            // duplicates.
            if (localeEntries[i].matches(match_lang, match_country)) {
                if (!group_codes.contains(localeEntries[i].group)) {
                    group_codes.addElement(localeEntries[i].group);
                }
            }
        }

        // add groups related to the found groups
        for (int i = 0, len = group_codes.size(); i < len; i++) {
            addRelated(group_codes.elementAt(i), group_codes);
        }
        // find all lcids for the found groups
        for (int i = 0; i < localeEntries.length; i++) {
            // Every table id in a collected group is returned, in table order. For Chinese this
            // includes ids from both the simplified and traditional groups.
            if (group_codes.contains(localeEntries[i].group)) {
                lCodes.addElement(localeEntries[i].lcid);
            }
        }

        return lCodes;
    }

    /**
     * Thai and Vietnamese have groups here but no table entries, so getLcids never returns their
     * ids. Any unknown id falls into group 0.
     */
    static int getGroup(int lcid) {
        int group_id;
        switch (lcid) {
            case 0x411: //jpn
                group_id = 7;
                break;
            case 0x412: //kor
                group_id = 8;
                break;
            case 0x804: //chs
            case 0x1004: //sg_CHT
                group_id = 10;
                break;
            case 0x404: //cht
            case 0xC04: //hk_CHT
            case 0x1404: //mo_CHT
                group_id = 9;
                break;
            case 0x41E: //thai
                group_id = 11;
                break;
            case 0x42A: //viet
                group_id = 14;
                break;
            default:
                group_id = 0;
                break;
        }
        return group_id;
    }

    // Simplified and traditional Chinese groups are related to each other
    private static void addRelated(int group_id, IntList group_codes) {
        int add_id = 0;
        switch (group_id) {
            case 10:
                add_id = 9;
                break;
            case 9:
                add_id = 10;
                break;
            default:
                return;
        }
        if (!group_codes.contains(add_id)) {
            group_codes.addElement(add_id);
        }
    }

    private String language;

    private String country;

    private int lcid;

    private int group;

    /**
     * Create a new index entry.
     * 
     * @param language language code
     * @param country country code
     * @param lcid Windows locale id
     */
    public LocaleCodes(String language, String country, int lcid) {
        this.language = language;
        this.country = country;
        this.lcid = lcid;
        this.group = getGroup(lcid);
    }

    public boolean matches(String lang, String country) {
        // Matching is exact and case-sensitive on both parts, so a locale with an empty country
        // matches no entry.
        if (this.language.equals(lang) && this.country.equals(country)) {
            return true;
        }
        return false;
    }
}
