package com.inet.report.i18n;

public class Msg_en_IN
  extends Msg
{
  /**
   * Only the formula-language entry is defined here; everything else comes from the parent.
   */
  private static final Object[][] messageTable5 = { { "FormulaLang", new FormulaLang_en_IN() } };
  
  public Object[][] getContents()
  {
    // Chains to Msg_en rather than Msg, so English texts fill every other key.
    if (parent == null) {
      parent = new Msg_en();
    }
    return messageTable5;
  }
}
