/*
 * Brazilian Portuguese table: getContents sets a default Msg as parent only while none is set,
 * then returns one FormulaLang_pt_BR row.
 */
package com.inet.report.i18n;

public class Msg_pt_BR extends Msg {
   public Object[][] getContents() {
      if(parent == null) {
         parent = new Msg();
      }
      return brazilianPortugueseContents;
   }
   private static final Object[][] brazilianPortugueseContents = {
      { "FormulaLang",            new FormulaLang_pt_BR() },
   };
}
