package com.inet.report.i18n;

/**
 * English error messages for the Report classes.
 * 
 * @see LanguageResources#LanguageResources()
 * @see Excp
 */
public class LanguageResources_en
  extends LanguageResources
{
  /**
   * Adds no entries; every lookup is answered by what LanguageResources itself defines.
   */
  public LanguageResources_en(){}
}
