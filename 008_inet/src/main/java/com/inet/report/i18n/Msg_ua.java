/*
 * Ukrainian table with texts for the True, False, Yes and No keys, their one-letter keys, and a
 * page counter; getContents sets a default Msg as parent when none is set.
 */
package com.inet.report.i18n;

public class Msg_ua extends Msg
{

    public Msg_ua() {        
    }

    public Object[][] getContents()
    {
          if(parent == null) {
             parent = new Msg();
          }
          return ukrainianContents;
    }

    /**
     * PageOf keeps the two indexed placeholders {0} and {1}; every other row is plain text with no
     * placeholders.
     */
    private static final Object ukrainianContents[][] = {
        { "True", "\u0418\u0441\u0442\u0438\u043D\u0430"},
        { "False", "\u041B\u043E\u0436\u044C"},
        { "T", "\u0418"},
        { "F", "\u041B"},
        { "Yes", "\u0414\u0430"},
        { "No", "\u041D\u0435\u0442"}, 
        { "Y", "\u0414"},
        { "N", "\u041D"}, 
        { "PageOf", "\u0421\u0442\u043E\u0440\u0456\u043D\u043A\u0430 {0} \u0437 {1}" }
    };
}
