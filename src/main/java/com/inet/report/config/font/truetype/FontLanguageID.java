/*
 * Maps a locale to Windows language IDs using a fixed table of Chinese, Japanese and Korean
 * entries. Each entry derives its language group from its ID when it is built. getLanguageIDs
 * collects the groups of the entries that match the locale and adds the linked Chinese group, so
 * groups 9 and 10 always come together. It then returns the ID of every table entry whose group
 * was collected.
 */
package com.inet.report.config.font.truetype;

import com.inet.lib.list.IntList;

import java.util.Locale;

/**
 * Font language id's.
 *
 *
 */
public class FontLanguageID {

  /**
   * The order of the entries sets the order of the IDs that getLanguageIDs returns.
   */
  private static final FontLanguageID[] FONT_LANGUAGE_ARRAY = {
    new FontLanguageID(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x0804), //Chinese (PRC)
    new FontLanguageID(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x1004),
    new FontLanguageID(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0404),
    new FontLanguageID(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0c04),
    new FontLanguageID(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x1404), //Chinese (Macau)
    new FontLanguageID(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(),0x0411), //Japanese
    new FontLanguageID(Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(),0x0412) //Korean
  };

  private String language;
  private String country;
  private int languageID;
  private int languageGroupID;

  public FontLanguageID( String language, String country, int languageID){
    this.language = language;
    this.country = country;
    this.languageID = languageID;
    this.languageGroupID = getlanguageGroupID(languageID);
  }

  /**
   * Matches only when both language and country are equal, so Locale("ja","JP") does not match the
   * Japanese entry, whose country is empty.
   */
  public boolean match( String language, String country ){
    if(this.language.equals(language)){
      if(this.country.equals(country )){
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the language IDs matching to specified Locale, including the IDs of related language groups.
   * @param locale the locale to match
   * @return list of language IDs matching to specified Locale.
   */
  static IntList getLanguageIDs( Locale locale){
    String language = locale.getLanguage();
    String country = locale.getCountry();
    IntList languageIDs = new IntList();
    IntList languageGroupIDs = new IntList();
    int i;
    for ( i = 0; i < FONT_LANGUAGE_ARRAY.length; i++ ){
      if(FONT_LANGUAGE_ARRAY[i].match( language, country )){
        if(!languageGroupIDs.contains( FONT_LANGUAGE_ARRAY[i].languageGroupID)){
        	languageGroupIDs.addElement( FONT_LANGUAGE_ARRAY[i].languageGroupID);
        }
      }
    }
    // The size is read before the loop, so groups that addRelatedGroupID appends are not expanded
    // again.
    int size = languageGroupIDs.size();
    for( i = 0; i < size; i++){
      addRelatedGroupID( languageGroupIDs.elementAt( i), languageGroupIDs);
    }
    // Example: Locale.TRADITIONAL_CHINESE matches the three group 9 entries, and group 10 is
    // added, so all five Chinese IDs are returned in table order.
    for ( i = 0; i < FONT_LANGUAGE_ARRAY.length; i++ ){
      if(languageGroupIDs.contains(FONT_LANGUAGE_ARRAY[i].languageGroupID)){
      	languageIDs.addElement( FONT_LANGUAGE_ARRAY[i].languageID);
      }
    }
    return languageIDs;
  }

  // maps a Windows language ID to its language group
  private static int getlanguageGroupID( int languageID){
    switch (languageID) {
    case 0x0404:
    case 0x0c04:
    case 0x1404:
      return 9;
    case 0x0804:
    case 0x1004:
      return 10;
    case 0x0411:
      return 7;
    case 0x0412:
      return 8;
    case 0x041e:
      return 11;
    case 0x042a:
      return 14;
    default:
      // IDs not listed fall into group 0, which has no related group.
      return 0;
    }
  }

  /**
   * Only groups 9 and 10 have a partner; any other group returns without change, and a partner is
   * added only if absent, so no group appears twice.
   */
  private static void addRelatedGroupID( int languageGroupID, IntList languageGroupIDs){
    int relatedGroupID = 0;
    switch (languageGroupID) {
    case 9:
      relatedGroupID = 10;
      break;
    case 10:
      relatedGroupID = 9;
      break;
    default:
      return;
    }
    if(!languageGroupIDs.contains(relatedGroupID)){
    	languageGroupIDs.addElement( relatedGroupID);
    }
  }
}
