package com.inet.report.i18n;

/**
 * English error messages for the Report classes.
 * 
 * @see Msg#Msg()
 * @see Excp
 */
public class Msg_en
  extends Msg
{
  /**
   * Adds no entries; every lookup is answered by what Msg itself defines.
   */
  public Msg_en(){}
}
