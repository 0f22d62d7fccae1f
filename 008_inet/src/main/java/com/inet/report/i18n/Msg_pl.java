/*
 * Polish table: getContents sets a new default Msg as parent when none is set yet, then returns
 * one FormulaLang_pl entry.
 */
package com.inet.report.i18n;

/**
 * Polish messages.
 *
 */

public class Msg_pl extends Msg {
   public Object[][] getContents() {
      if(parent == null) {
         parent = new Msg();
      }
      return polishContents;
   }
   private static final Object[][] polishContents = {
      { "FormulaLang",            new FormulaLang_pl() },
   };
}
