/*
 * Supplies the German texts for report messages as a LanguageResources subclass. Its table is
 * static, so it is built once when the class is initialised, and every instance returns the same
 * rows, including a single FormulaLang_de object shared by all of them. getContents does two jobs:
 * it returns that table and, as a side effect, links the instance to a default LanguageResources
 * parent. Most rows are message templates whose {n} placeholders are filled by position, with the
 * object under "FormulaLang" as the exception. Adding a message means adding a row with the exact
 * key used by the default bundle.
 */
package com.inet.report.i18n;

/**
 * German message table. Keys not listed here are looked up in the parent bundle set by
 * getContents, so a missing translation shows the default text instead of failing.
 */
public class LanguageResources_de extends LanguageResources {
   /**
    * Returns the same static array on every call and needs no argument. The parent link is
    * assigned only here, so an instance whose getContents has not yet run still has whatever
    * parent it held before. Once the link is set, a key such as "CacheDBErr" is answered from the
    * German table. Any key without a German row, or spelled differently from the default bundle,
    * is looked for in that parent instead.
    */
   public Object[][] getContents() {
      // The parent is created lazily on the first call and kept afterwards. Here it is the default
      // LanguageResources, so lookups go German first, then default.
      if(parent == null) {
         // Each German instance gets its own new base LanguageResources object here rather than a
         // shared one. The fallback goes straight to the base class, not to LanguageResources_en.
         // This line does not set the parent of that new object.
         parent = new LanguageResources();
      }
      // The static table is returned itself, not a copy, so callers must not change its rows.
      return germanContents;
   }
   /**
    * Each row is { key, value }, and keys must match the default bundle exactly, including spaces
    * and case (for example "Next Page"). Values are mostly strings with {0}, {1} placeholders
    * filled by position; a translation may reorder them but must keep the same indices, e.g.
    * "InvalidArgument" puts {1} before {0}. "FormulaLang" holds an object rather than a string,
    * which is why the table is Object[][] instead of String[][]. Values ending in ": " or " " keep
    * that trailing text because other text follows them when the message is shown. Some strings
    * hold "\n" line breaks that are meant to appear in the message. Keep the doubled quotes
    * escaped as \" so that placeholders such as "{0}" stay quoted in the output.
    */
   private static final Object[][] germanContents = { 
      { "DrvNotFound",      "JDBC Treiber \"{0}\" nicht gefunden für Crystal Reports Datenbank Alias \"{1}\". Überprüfen Sie ihren Classpath und die Sample Reporting Konfiguration." },
      { "NoDrv",            "Keinen JDBC Treiber konfiguriert für den Crystal Reports Datenbank Alias \"{0}\". Überprüfen Sie die Sample Reporting Konfiguration oder ändern Sie den Alias mit den Parameter dll."                                           },
      { "ProNotFound",      "Die Konfiguration wurde inkorrekt oder gar nicht geladen."                                                                                                                                                                                  },
      { "RptNotFound",      "Berichtsdatei nicht gefunden : {0}"                                                                                                                                                                                               },
      { "UnknownJoin",      "Unbekannter Verknüpfungstyp {0} zwischen Tabelle \"{1}\" und Tabelle \"{2}\"."},
      { "NoRptFile",        "Es ist kein Report-File gesetzt worden."                                                                                                                                                                                                    },
      { "CancledByUser",    "Renderprozess durch Benutzer abgebrochen; zuletzt gerenderte Berichtsseite: {0}."                                                                                                                                                           },
      { "PM:CannotLoadDriver",   "[Pool Manager] Kann den angegebenen Treiber nicht laden: {0} {1}" },
      { "PM:LoginTimeout",       "[Pool Manager] Timeout beim Warten auf Verbindung. Bitte setzen Sie MaxConnections auf Anzahl der Unterberichte + 1 und/oder ändern Sie den LoginTimeout. Akt. LoginTimeout: {0}, Akt. MaxConnections: {1}" },
      { "PM:PropertyError",      "[Pool Manager] Bitte prüfen Sie ihre Sample Reporting Konfiguration. Die folgende Eigenschaft ist undefiniert: {0}" },
      { "InvalidDbConn",       "Die DB-Verbindung zu \"{0}\" ist fehlgeschlagen (-> siehe Konfiguration): {1}" },   
      { "FormulaLang",                       new FormulaLang_de() }, 
      { "True",                     "Wahr"      },
      { "False",                    "Falsch"    },
      { "T",                        "W"         },
      { "F",                        "F"         },
      { "Yes",                      "Ja"        },
      { "No",                       "Nein"      },
      { "Y",                        "J"         },
      { "N",                        "N"         },
      { "PageOf",                   "Seite {0} von {1}" },
      { "CTTotalText",              "Ergebnis" },
      { "LegendTotalText",          "Summe: " },
      { "Next Page",                "Nächste Seite" },
      { "Last Page",                "Letzte Seite" },
      { "Previous Page",            "Vorige Seite" },
      { "First Page",               "Erste Seite" },
      { "Page",                     "Seite" },
      { "NeedPrompts",              "Parameterwerte fehlen." },
      { "QueryFileNotMatch",        "Report- and Query-Definitionen stimmen nicht überein. Die Query-Datei muss zur Report-Datei passen, es ist nicht möglich zur Laufzeit eine andere Query-Datei zu verwenden." },
      { "QueryFileNotFound",        "Der Bericht wurde auf ein queryfile designed, aber das queryfile {0} wurde nicht gefunden und Sie haben keine Daten mit setData() oder setSql() gesetzt." },
      { "FieldNotFound",            "Das Feld {0} vom Typ {1} wurde nicht gefunden."},
      { "EngineIsFinished",         "Diese Engine wurde bereits ausgeführt.  Sie können nur die Methode eng.getPageData() aufrufen um die gerenderten Berichts-Daten zu erhalten aber Sie können diese Engine nicht wieder verwenden." },
      { "InvalidSqlStatement",      "Ungültiges SQL Statement." },
      { "InvalidArgument",          "Das Argument {1} für {0} ist ungültig." },
      { "NoSubReports",             "Dieser Hauptbericht enthält keine(n) Unterbericht(e)." },
      { "SubReport_NoSubReports",   "Dies ist die Engine eines Unterberichtes und Unterberichte enthalten keine weiteren Unterberichte." },
      { "ParseClob",                "Clob in Spalte: {0} konnte nicht gelesen werden." },
      { "ParseBlob",                "Blob in Spalte: {0} konnte nicht gelesen werden." },
      { "DisabledPrompts",          "Der Bericht benötigt Parameterwerte, die derzeit deaktiviert sind. Diese können mit Hilfe des Konfigurationsmanager freigeschaltet werden." },
      { "wrongSummaryType",         "Unbekannter Summentyp."},
      { "wrongSpecialType",         "Unbekannter Specialfieldtyp."},
      { "wrongParamType",           "Der ParameterTyp sollte im Bereich von 0 bis 1 liegen."},
      { "outOfRange",               "Negatives Argument ist nicht innerhalb des gültigen Wertebereichs."},
      { "invalidJoin",              "Ungültige Verküpfung: {0}", },
      { "noGroupInArea",            "Dieser Bereich enhält keine Gruppe!" },
      { "propNoAvailable",          "Nur bei GROUP_FOOTER und GROUP_HEADER möglich." },
      { "unknownArea",              "AreaTyp ist unbekannt bzw. nicht definiert." },
      { "sectionNotFound",          "Section ist nicht im Set enthalten." },
      { "emptySectionSet",          "Operation löschen ist nicht möglich auf einem leeren Set." },
      { "lastSectionNotRamoveable", "Die letzte Section einer area kann nicht gelöscht werden." },
      { "noMinMaxValues",           "Property 'use range' ist eingeschaltet, aber es wurden keine min- und/oder max-Werte gegeben." },
      { "valueNoBetweenMinMax",     "Wertebegrenzung wurde eingeschaltet; gegebene(r) Wert(e) sind jedoch nicht innerhalb des "
                                  + "angegebenen Bereiches (von {0} bis {1}) von Prompt {2}." },
      { "outOfRange2",              "Unbekannter Rangetyp." },
      { "rangeOnBoolean",           "Bereichsdefinition auf Paramter vom Typ BOOLEAN nicht möglich." },
      { "noDateInstance",           "Parameterfeldtyp ist DATE, aber die Werte für min und max sind nicht Instanz von java.sql.Date" },
      { "noTimeStampInstance",      "Parameterfeldtyp ist DATETIME, aber die Werte für min und max sind nicht Instanz von java.sql.Timestamp" },
      { "noTimeInstance",           "Parameterfeldtyp ist TIME, aber die Werte für min und max sind nicht Instanz von java.sql.Time" },
      { "wrongPromptType",          "Parameterfeldtyp von {0} ist nicht NUMBER, CURRENCY, STRING, BOOLEAN, DATE, TIME oder DATETIME." },
      { "disabledRange",            "Bereichswerte sind für diesen Parameter nicht zugelassen." },
      { "subRepIdOutOfRange",       "id ist größer als die Anzahl von Unterberichten." },
      { "pageHeight",               "Die PageHeader und PageFooter überschreiten die Größe einer Seite." },
      { "removing",                 "Das {0} wurde entfernt." },
      { "groupUsedByField",         "{0} referenziert die Gruppe und muss zuerst gelöscht werden." },
      { "typesNotMatching",         "Die Typen lassen sich nicht vereinbaren.\n Der Ausdruck {0} kann nicht der Variablen {1} " +
                                    /* auf englisch: "The expression <EXPRESSION> can not be assigned to variable <VARIABLE>"*/
                                    "zugewiesen werden." },
      { "ofType",                   " Typ: {0}"},
      { "withName",                 " Name: {0}"},
      { "withBody",                 " Formel: {0}"},
      { "withField",                " Feld: {0}"},
      { "returnType",               " Rückgabetyp: {0}"},
      { "NameAlreadyExists",        "Ein {0} \"{1}\" existiert bereits."},
      { "SpecifiedOrder",           "Spezifizierte Reihenfolge" },
      { "FormulaField",             "Formelfeld" },
      { "PromptField",              "Eingabefeld" },
      { "SQLField",                 "SQL Feld" },
      { "SummaryField",             "Summenfeld" },
      { "SortField",                "Sortierfeld" },
      { "ArgumentIsEmpty",          "Parameter \"{0}\" kann nicht leer sein." },
      { "NameNotFound",             "Name {0} wurde nicht gefunden." },
      // bean properties
      { "UnknownBeanProperty", "Unbekannte Bean Eigenschaft \"{0}\" für JavaBean \"{1}\"." },
      { "BeanPropValueNull", "Eigenschaft einen Beans darf nicht null sein." },
      { "BeanCannotAssign", "Kann Bean Eigenschaft \"{0}\" für JavaBean \"{1}\" nicht setzen " +
             "(Indexed properties not supported)." },
      { "BeanCannotConvert", "Kann wert \"{0}\" nicht zur Eigenschaftsklasse \"{1}\" umwandeln" },
      { "BeanNotFound", "Klasse \"{0}\" nicht gefunden. Bitte Schreibweise und Classpath überprüfen. {1}" },
      { "BeanNotValidBean", "Klasse \"{0}\" ist kein gültiger Java bean. {1}" },
      { "BeanNoPublicConstr", "Klasse \"{0}\" hat keinen öffentlichen Konstruktor. {1}" },
      { "BeanNotComponent", "Klasse \"{0}\" erbt nicht von der Klasse Component. {1}" },
      { "BeanNoRWMethod", "Die Bean Eigenschaft \"{0}\" hat keine Schreib- oder Lesemethode." },
      { "BeanNotLeightwight", "Klasse \"{0}\" is keine lightweight Java Bean Komponente." },
      { "summaryInSortField", "Das Feld {0} kann nicht in einem Sortierfeld benutzt werden, da es ein Summenfeld benutzt. Dies wird nicht unterstützt." },
      { "stopRendering_noDataSet", "Die Erstellung des Berichts wurde abgebrochen, da eine Datenquelle benötigt wird, " +
                                   "aber keine definiert ist. Mögliche Ursachen sind: es wurde keine Datenquellenkonfiguration angegeben(dll Parameter), " +
                                   "Es ist keine Database Klasse definiert, die die Daten setzt." },
      { "pasteChartNotAllowed", "Ein Chart kann nur in den Berichtskopf, Berichtsfuß, Gruppenkopf oder Gruppenfuß eingefügt werden." },
      { "pasteCrosstabNotAllowed", "Eine Kreuztabelle kann nur in den Berichtskopf, Berichtsfuß, Gruppenkopf oder Gruppenfuß eingefügt werden." },
      {"commandDoesNotWorkAnymore",  "VORSICHT: Der Command {0} wird nach dieser\nÄnderung an der Verbindung nicht mehr funktionieren.\n"
                                   + "Das könnte Fehler in Ihrem Bericht ver-\nursachen, falls Sie diesen Command nutzen.\n"
                                   + "Ursache: {1}"},      
      {"reportDoesNotWorkAnymore",   "VORSICHT: Nach dieser Änderung in der Verbindung\nwird die Tabelle {0} nicht länger im\n"
                                   + "Bericht funktionieren. Dies könnte Fehler in Ihrem\nBericht verursachen, falls Sie diese Tabelle nutzen.\n"
                                   + "Ursache: {1}"},
      {"EmptyReport",                "Der Parameter 'report' kann nicht oder leer sein!"},
      { "KeyNotFound",               "Der ReportCacheKey \"{0}\" kann nicht im Cache gefunden werden.!"},
      { "PageOutOfRange",            "Die Seite \"{0}\" ist ausserhalb des Gültigkeitsbereiches ({1})."},
      { "Timeout",                   "Ein Timeout ist aufgetreten beim Warten auf die Daten."},
      { "CacheDBErr",                "Kann keine Connection zum Database Cache mit JDBC URL \"{0}\" öffnen."},
      { "CacheAddEngine",            "Bei Cache.AddEngine(...) ist ein Fehler aufgetreten."},
      { "Unknown export format",     "Unbekanntes Export-Format"},
      { "ExportFormatDisabled",      "Das Exportformat \"{0}\" ist fuer diesen Bericht nicht aktiviert."},

      { "submit", "Absenden" },
      { "remove", "Entfernen" },
      { "insert", "Einfügen" },
      { "date", "Datum (JJJJ.MM.TT)" },
      { "time", "Zeit (HH:mm:ss)" },
      { "from", "Von" },
      { "to", "Nach" },
      { "includeValue", "Werte einbeziehen" },
      { "minimalBiggerMaximal", "Minimalwert ist größer oder gleich dem Maximalwert." },
      { "minimalSmaller", "Wert befindet sich nicht im eingestellten Wertebereich. Fehler bei: " },
      { "maximalBigger", "Wert befindet sich nicht im eingestellten Wertebereich. Fehler bei: " },
      { "onlyNumbers", "Geben Sie eine korrekte Zahl ein. Fehler bei: " },
      { "onlyLetter", "Geben Sie nur Buchstaben ein. Fehler bei: " },
      { "1stQuarterOfYear", "1. Quartal {0}" },
      { "2ndQuarterOfYear", "2. Quartal {0}" },
      { "3rdQuarterOfYear", "3. Quartal {0}" },
      { "4thQuarterOfYear", "4. Quartal {0}" },
      { "CalendarWeekOfYear", "{0}. KW {1}" },
      { "FromDateToDate", "{0} bis {1}" }
   };
}
