package com.inet.report.i18n;

/**
 * messages for English style that should be used in India
 * No changes necessary currently, real differences are formulas and will be handled by the formulalanguage
 *
 */

public class Msg_en_IN extends Msg {

   /**
    * The parent here is Msg_en, not the default Msg, so every key not overridden for India falls
    * back to the English texts.
    */
   public Object[][] getContents() {
      // The parent is set only once, on the first call.
      if(parent == null) {
         parent = new Msg_en();
      }
      return englishIndiaContents;
   }

   /**
    * Only the formula language differs for India; all messages come from the English parent.
    */
   private static final Object[][] englishIndiaContents = {
       { "FormulaLang",            new FormulaLang_en_IN() },
   };
}
