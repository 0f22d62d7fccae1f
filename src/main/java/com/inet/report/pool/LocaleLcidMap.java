package com.inet.report.pool;

import com.inet.report.list.IntList;

import java.util.Locale;

/**
 * Maps a locale to the known LCIDs.
 */

public final class LocaleLcidMap {
    /**
     * Order matters: it sets the order of the list returned by getLcidsForLocale. Singapore and
     * China share language and country, as do Taiwan, Hong Kong and Macau, so a single locale
     * matches several entries.
     */
    private static LocaleLcidMap[] KNOWN_LOCALES={
      // simplified chinese
      new LocaleLcidMap(Locale.SIMPLIFIED_CHINESE.getLanguage(),Locale.SIMPLIFIED_CHINESE.getCountry(),2052),
      // chinese (singapore)
      new LocaleLcidMap(Locale.SIMPLIFIED_CHINESE.getLanguage(),Locale.SIMPLIFIED_CHINESE.getCountry(),4100),
      // traditional chinese
      new LocaleLcidMap(Locale.TRADITIONAL_CHINESE.getLanguage(),Locale.TRADITIONAL_CHINESE.getCountry(),1028),
      // chinese (Hong kong)
      new LocaleLcidMap(Locale.TRADITIONAL_CHINESE.getLanguage(),Locale.TRADITIONAL_CHINESE.getCountry(),3076),
      // chinese (Macau)
      new LocaleLcidMap(Locale.TRADITIONAL_CHINESE.getLanguage(),Locale.TRADITIONAL_CHINESE.getCountry(),5124),
      // japanese
      new LocaleLcidMap(Locale.JAPANESE.getLanguage(),Locale.JAPANESE.getCountry(),1041),
      // korean
      new LocaleLcidMap(Locale.KOREAN.getLanguage(),Locale.KOREAN.getCountry(),1042),
      };
    private String   language;
    private String   country;
    private int      lcid;
    /** the equivalent Code Page ID for the locale */
    private int      codePageId;
    /**
     * @param language
     *            the locale's language
     * @param country
     *            the locale's country code
     * @param lcidValue
     *            the corresponding Locale ID value
     */
    private LocaleLcidMap( String language, String country, int lcidValue ){
        this.language=language;
        this.country=country;
        this.lcid=lcidValue;
        // Computed once, since matching compares only code page ids.
        this.codePageId=codePageIdOf( lcid );
    }
    /**
     * @param language
     *            the language
     * @param country
     *            the country
     * @return true if the language and country matches this
     */
    private boolean matches( String language, String country ){
        if(this.language.equals( language ) && this.country.equals( country )) return true;
        return false;
    }

    /**
     * @param locale
     *            the locale object to check
     * @return a list of all the LCIDs that are potential matches for the locale
     */
    static IntList getLcidsForLocale( Locale locale ){
        String language = locale.getLanguage();
        String country = locale.getCountry();
        IntList list=new IntList();
        IntList codePages=new IntList();
        for(int i=0;i<KNOWN_LOCALES.length;i++){
            if(KNOWN_LOCALES[i].matches( language, country )){
                if(!codePages.contains( KNOWN_LOCALES[i].codePageId )) codePages.add( KNOWN_LOCALES[i].codePageId );
            }
        }
        // The size is taken before adding, so only the originally matched code pages are expanded.
        int size=codePages.size();
        for(int i=0;i<size;i++){
            addEquivalentCodePage( codePages.get(i), codePages );
        }
        for(int i=0;i<KNOWN_LOCALES.length;i++){
            if(codePages.contains( KNOWN_LOCALES[i].codePageId )) list.add( KNOWN_LOCALES[i].lcid );
        }
        return list;
    }
    /**
     * Returns the code page ID for the given Locale ID.
     * 
     * @param lcidValue
     *            the Locale ID to get the code page ID for
     * @return the matching code page ID (returns 0 if no equivalent is known)
     */
    private static int codePageIdOf( int lcidValue ){
        int position=0;
        switch(lcidValue){
            // traditional chinese
            case 1028: 
            // chinese (Hong kong)
            case 3076: 
            // chinese (Macau)
            case 5124:
                position=9;
                break;
            // japanese
            case 1041: 
                position=7;
                break;
            // korean
            case 1042: 
                position=8;
                break;
            // thai
            case 1054:
                position=11;
                break;
            // vietnamese
            case 1066:
                position=14;
                break;
            // simplified chinese/china
            case 2052: 
            // chinese (singapore)
            case 4100: 
                position=10;
                break;
        }
        return position;
    }
    /**
     * Adds an equivalent CodePage to an existing list.
     * 
     * @param codePageId
     *            an id of a code page
     * @param list
     *            the list to add the equivalent code page to
     */
    private static void addEquivalentCodePage( int codePageId, IntList list ){
        int primaryCodePageId=0;
        // Code pages 9 and 10 are equivalent both ways; all others have no equivalent.
        switch(codePageId){
            case 9: 
                primaryCodePageId=10;
                break;
            case 10: 
                primaryCodePageId=9;
                break;
        }
        if(primaryCodePageId==0) return;
        if(!list.contains( primaryCodePageId )) list.add( primaryCodePageId );
    }
}
