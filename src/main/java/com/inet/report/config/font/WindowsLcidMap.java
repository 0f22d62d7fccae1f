package com.inet.report.config.font;

import com.inet.lib.list.IntList;

import java.util.Locale;

/**
 * Maps Java locales (ISO 639-1 language and ISO 3166 country codes)
 * to related Windows language ids (LCID).
 */
public class WindowsLcidMap {

    private String language;

    private String country;

    private int lcid;

    private int groupId;

    /**
     * Several LCIDs can map to the same locale; this order fixes the order of the list returned by
     * getLcids.
     */
    private static final WindowsLcidMap[] LOCALES = {
        // ISO 639-1, ISO 3166       Windows LCID
        new WindowsLcidMap(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 2052),
        new WindowsLcidMap(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 4100),


        new WindowsLcidMap(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 1028),
        new WindowsLcidMap(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 3076),
        new WindowsLcidMap(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 5124),

        new WindowsLcidMap(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 1041),
        new WindowsLcidMap(Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 1042),
    };

    /**
     * Standard class constructor.
     *
     * @param language ISO 639-1 two letter abbr. for a language.
     * @param country ISO 3166-1 alpha-2, two letter code that is used to designate a country at an international level.
     * @param lcid int, windows locale ID
     */
    public WindowsLcidMap( String language, String country, int lcid ) {
        this.language= language;
        this.country= country;
        this.lcid= lcid;
        this.groupId = groupOf(this.lcid);
    }

    /**
     * Checks if the language and country equal to the stored lcid.
     *
     * @param language ISO 639-1 abbr
     * @param country ISO 3166 code
     * @return true, if the codes of the requested match iso codes of this class instance.
     */
    public boolean match( String language, String country ) {
        // Both codes must match exactly. Locale.JAPANESE has an empty country, so only a default
        // locale of "ja" with no country matches that entry.
        if( this.language.equals( language ) &&
            this.country.equals( country )
        ) {
            return true;
        }
        return false;
    }

    /**
     * Search equal or similar lcid and return a list of lcid's that
     * are equal or similar to the requested locale.
     *
     * @param loc locale to compare with.
     * @return a list of microsoft lcids that are related to the requested locale.
     */
    static IntList getLcids( Locale loc ) {
        String lang= loc.getLanguage();
        String cc= loc.getCountry();

        IntList lcids= new IntList();
        IntList groups= new IntList();
        // Collects the distinct groups of all entries matching the locale.
        for( int i=0; i < LOCALES.length; i++ ) {
            if( LOCALES[i].match(lang, cc) &&
                !groups.contains( LOCALES[i].groupId )
              ) {
                groups.addElement( LOCALES[i].groupId );
            }
        }
        // n is fixed first, so groups added by addRelatedGroup are not themselves expanded.
        int n= groups.size();
        for( int i=0; i<n; i++) {
            addRelatedGroup( groups.elementAt(i), groups );
        }

        // For zh_CN, groups 10 and 9 yield 2052, 4100, 1028, 3076 and 5124.
        for (int i = 0; i < LOCALES.length; i++)
            if (groups.contains(LOCALES[i].groupId))
                lcids.addElement(LOCALES[i].lcid);
        return lcids;
    }

    /**
     * Returns the language group of a Windows lcid, or 0 if it belongs to no group.
     */
    private static int groupOf( int lcid ) {
        int groupId= 0;
        switch( lcid ) {
            case 1041:
                groupId= 7;
                break;
            case 1042:
                groupId= 8;
                break;
            case 2052:
            case 4100:
                groupId= 10;
                break;
            case 1066:
                groupId= 14;
                break;
            case 1054:
                groupId= 11;
                break;
            case 1028:
            case 3076:
            case 5124:
                groupId= 9;
                break;
        }
        return groupId;
    }

    /**
     * Adds the group related to the given group, if there is one.
     * Simplified and traditional Chinese are related to each other.
     */
    private static void addRelatedGroup( int groupId, IntList groups) {
        int relatedId= 0;

        switch( groupId ) {
            case 9:
                relatedId= 10;
                break;
            case 10:
                relatedId= 9;
                break;
            default:
                return;
        }

        // Keeps the group list free of duplicates.
        if( !groups.contains( relatedId ) ) {
            groups.addElement( relatedId);
        }
    }
}
