package com.inet.report.i18n;

/**
 * Arabic message table. Its values currently repeat the English keys.
 */
public class LanguageResources_ar extends LanguageResources {

    public LanguageResources_ar() {
        super();
    }  // end of LanguageResources_ar()


    /**
     * {@inheritDoc}
     */
    @Override
    public Object[][] getContents() {

        // Sets a base LanguageResources as parent on the first call, so keys missing from this table can be
        // found there. The rows are key/value pairs, and "PageOf" takes two MessageFormat
        // arguments, {0} and {1}. The NON-NLS markers tell string externalization tooling that
        // these literals are intentional.
        if( parent == null ) {
            parent = new LanguageResources();
        } // end of if( parent==null )
        return contents;

    }  // end of getContents()

    //---------------- contents table ----------------------------------------

    private final static Object[][] contents = new Object[][]{
             {"True"                  ,"True"                       //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"False"                 ,"False"                      //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"T"                     ,"T"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"F"                     ,"F"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Yes"                   ,"Yes"                        //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"No"                    ,"No"                         //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Y"                     ,"Y"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"N"                     ,"N"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Next Page"             ,"Next Page"                  //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Last Page"             ,"Last Page"                  //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Previous Page"         ,"Previous Page"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"First Page"            ,"First Page"                 //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Page"                  ,"Page"                       //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"CTTotalText"           ,"Total"                      //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"LegendTotalText"       ,"Total: "                    //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"PageOf"                ,"Page {0} of {1}"            //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"SpecifiedOrder"        ,"specified order"            //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"FormulaField"          ,"formula field"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"PromptField"           ,"prompt field"               //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"SQLField"              ,"SQL field"                  //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"SummaryField"          ,"summary field"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"SortField"             ,"sort field"                 //$NON-NLS-1$ //$NON-NLS-2$
   }
 };
}
