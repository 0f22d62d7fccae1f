package com.inet.report.i18n;

/**
 * messages for English style that should be used in India
 * No changes necessary currently, real differences are formulas and will be handled by the formulalanguage
 *
 */

public class LanguageResources_en_IN extends LanguageResources {

   /**
    * The parent here is LanguageResources_en, not the default LanguageResources, so every key not overridden for India falls
    * back to the English texts.
    */
   public Object[][] getContents() {
      // The parent is set only once, on the first call.
      if(parent == null) {
         parent = new LanguageResources_en();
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
