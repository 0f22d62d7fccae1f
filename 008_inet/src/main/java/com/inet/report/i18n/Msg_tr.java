/*
 * getContents sets a new Msg as parent only if none is set yet, then returns a one-row table that
 * maps FormulaLang to a FormulaLang_tr.
 */
package com.inet.report.i18n;

/**
 * Turkish messages.
 * Especially FormulaKeywords
 *
 */

public class Msg_tr extends Msg {
   public Object[][] getContents() {
      if(parent == null) {
         parent = new Msg();
        }
      return turkishContents;
   }
   private static final Object[][] turkishContents = {
      { "FormulaLang",            new FormulaLang_tr() },
   };
}
