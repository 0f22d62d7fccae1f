package com.inet.font.truetype;

import com.inet.lib.list.IntList;

import java.util.Locale;

/**
 * Maps a locale to the code pages of the same locale group.
 */
public class LocaleCodePages {

  private static final LocaleCodePages[] CODE_PAGES = new LocaleCodePages[]{
          new LocaleCodePages(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 2052),
          new LocaleCodePages(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 4100),
          new LocaleCodePages(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 1028),
          new LocaleCodePages(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 3076),
          new LocaleCodePages(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 5124),
          new LocaleCodePages(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 1041),
          new LocaleCodePages(Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 1042),
  };

  private String language;

  private String country;

  private int codePage;

  private int group;

  public LocaleCodePages(String language, String country, int codePage) {
    this.language = language;
    this.country = country;
    this.codePage = codePage;
    this.group = groupOfCodePage(codePage);
  }

  public boolean match(String languageToCheck, String countryToCheck) {
    if (this.language.equals(languageToCheck) && this.country.equals(countryToCheck)) {
      return true;
    }
    return false;
  }

  /**
   * Finds the code pages of all groups related to the given locale.
   * 
   * @param locale the current locale.
   * @return the list of code pages.
   */
  static IntList getCodePages(Locale locale) {
    String language = locale.getLanguage();
    String country = locale.getCountry();
    IntList list = new IntList();
    IntList groupList = new IntList();
    for (int i = 0; i < CODE_PAGES.length; i++) {
      // Collects each group at most once, even when several code pages of the locale share a
      // group.
      if (CODE_PAGES[i].match(language, country) && !groupList.contains(CODE_PAGES[i].group)) {
        groupList.addElement(CODE_PAGES[i].group);
      }
    }
    // Size is taken before the loop so groups added by addRelatedGroup are not expanded again.
    int size = groupList.size();
    for (int i = 0; i < size; i++) {
      addRelatedGroup(groupList.elementAt(i), groupList);
    }
    // Every code page of a collected group is returned, in table order; for zh_TW this yields
    // 2052, 4100, 1028, 3076, 5124.
    for (int i = 0; i < CODE_PAGES.length; i++) {
      if (groupList.contains(CODE_PAGES[i].group)) {
        list.addElement(CODE_PAGES[i].codePage);
      }
    }
    return list;
  }

  private static int groupOfCodePage(int codePage) {
    // Code pages not listed fall into group 0, which has no related group.
    int group = 0;
    switch (codePage) {
      case 1054: // Thailand Thai
        group = 11;
        break;
      case 1066: // Vietnam
        group = 14;
        break;
      case 1041: // Japan
        group = 7;
        break;
      case 1042: // Korea
        group = 8;
        break;
      case 1028: // Traditional Chinese in Taiwan
      case 3076: // Traditional Chinese in Hong Kong
      case 5124: // Traditional Chinese in Macau
        group = 9;
        break;
      case 2052: // Simplified Chinese in People's Republic of China
      case 4100: // Simplified Chinese in Singapore
        group = 10;
        break;
      default:
    }
    return group;
  }

  /**
   * Adds the related group of Simplified and Traditional Chinese to the list, if not already contained.
   *
   * @param group The group.
   * @param list The list of groups.
   */
  private static void addRelatedGroup(int group, IntList list) {
    int i = 0;
    int related = 0;
    // Only the two Chinese groups are related; any other group adds nothing.
    switch (group) {
      case 9:
        related = 10;
        break;
      case 10:
        related = 9;
        break;
      default:
        return;
    }
    if (!list.contains(related)) {
      list.addElement(related);
    }
  }
}
