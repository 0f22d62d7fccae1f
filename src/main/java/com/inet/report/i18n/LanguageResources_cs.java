package com.inet.report.i18n;

/**
 * Czech message table with the same key/value layout as LanguageResources. The "date" and "time" values show
 * their input patterns to the user, and the quarter, week and range texts take MessageFormat
 * arguments.
 */
public class LanguageResources_cs extends LanguageResources {

    public LanguageResources_cs() {
        super();
    }  // end of LanguageResources_cs()


    /**
     * {@inheritDoc}
     */
    @Override
    public Object[][] getContents() {

        // Sets a base LanguageResources as parent on the first call. Keys this table lacks, for example
        // "SpecifiedOrder" or "SummaryField", can then resolve there instead of being missing. The
        // table itself is static and shared by all instances.
        if( parent == null ) {
            parent = new LanguageResources();
        } // end of if( parent==null )
        return contents;

    }  // end of getContents()

    //---------------- contents table ----------------------------------------

    private final static Object[][] contents = new Object[][]{
             {"True"                  ,"Spr\u00e1vn\u011b"                  //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"False"                 ,"\u0160patn\u011b"                   //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"T"                     ,"S"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"F"                     ,"\u0160"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Yes"                   ,"Ano"                        //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"No"                    ,"Ne"                         //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Y"                     ,"A"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"N"                     ,"N"                          //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Next Page"             ,"N\u00e1sleduj\u00edc\u00ed strana"       //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Last Page"             ,"Posledn\u00ed strana"               //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Previous Page"         ,"P\u0159edchoz\u00ed Prvn\u00ed strana"    //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"First Page"            ,"Prvn\u00ed strana"                    //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"Page"                  ,"Strana"                       //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"CTTotalText"           ,"Total"                      //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"LegendTotalText"       ,"Total: "                    //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"PageOf"                ,"Strana {0} z {1}"                //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"submit"                ,"P\u0159edat"                      //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"remove"                ,"Odstranit"                  //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"insert"                ,"Vlo\u017eit"                      //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"date"                  ,"Datum (YYYY.MM.DD)"         //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"time"                  ,"\u010das (HH:mm:ss)"           //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"from"                  ,"Od"                         //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"to"                    ,"Do"                         //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"includeValue"          ,"P\r9idat hodnotu"                      //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"1stQuarterOfYear"      ,"1. \u010dtvrtlet\u00ed {0}"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"2ndQuarterOfYear"      ,"2. \u010dtvrtlet\u00ed {0}"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"3rdQuarterOfYear"      ,"3. \u010dtvrtlet\u00ed {0}"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"4thQuarterOfYear"      ,"4. \u010dtvrtlet\u00ed {0}"              //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"CalendarWeekOfYear"    ,"T\u00fdden {0}, {1}"                        //$NON-NLS-1$ //$NON-NLS-2$
          } ,{"FromDateToDate"        ,"{0} do  {1}"                  //$NON-NLS-1$ //$NON-NLS-2$
   }
 };
}
