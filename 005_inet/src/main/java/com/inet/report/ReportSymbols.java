/*
 * Maps named report symbols to integer codes, and each code to a value-type number. All entries
 * are built once in a static initializer, where register fills three tables: name to code, code to
 * name, and code to type. It rejects a name registered twice and a code registered with two
 * different types. Several names share one code, mostly spelling variants, and the reverse lookup
 * reports the last one registered. The remaining static methods read or set a FormulaField's fixed
 * value and index, and tolerate a null field.
 */
package com.inet.report;

import com.inet.lib.list.StringIntMap;

import java.util.HashMap;
import java.util.Map;

public class ReportSymbols {

  /**
   * Name-to-code table filled by register and read by getSymbolCode. Being public, other code can
   * also reach it directly.
   */
  public final static StringIntMap symbols = new StringIntMap();
  /**
   * Bildet die Zahlen-Codes zu einem informativen String ab.
   */
  private final static Map<Integer,String> namesByCode = new HashMap<Integer,String>();
  /**
   * Code-to-type table. register keeps one type per code and throws when a later registration of
   * the same code brings a different type.
   */
  private final static Map<Integer,Integer> typesByCode = new HashMap<Integer,Integer>();

  private static ReportSymbols instance = new ReportSymbols();

  // Name, Symbol-Code, Werttyp
  static {
    // These calls need the tables above to exist, which holds because static initializers run in
    // textual order. A register call that throws here aborts class initialization, so the first
    // use of ReportSymbols fails with ExceptionInInitializerError.
    register("drill down",1092,8);
    register("print at bottom of page",1091,8);
    register("new page before",1088,8);
    register("new page after",1089,8);
    register("reset pagenumber after",1090,8);
    register("suppress empty section",1087,8);
    register("underlay following section",1086,8);
    register("hold minimal pagefooter free",1093,8);
    register("suppress",1001,8);
    register("horizontal align picture",9185432,6);
    register("horizontal align",1003,6);
    register("keep together",1006,8);
    register("close border on page break",1007,8);
    register("can grow",1004,8);
    register("can grow count",1005,6);
    register("quick info text",1008,11);
    register("text rotation",1009,6);
    // Both spellings map to 1002 with the same type, so both are accepted. The later one
    // overwrites the earlier in namesByCode, so getSymbolName(1002) returns "suppress if
    // duplicated".
    register("suppress if dublicated",1002,8);
    register("suppress if duplicated",1002,8);
    register("left border",1069,6);
    register("right border",1070,6);
    register("top border",1071,6);
    register("bottom border",1072,6);
    register("eng horizontal",1075,8);
    register("drop shadow",1076,8);
    register("border color",1074,6);
    register("background color",1073,6);
    register("font name",1012,11);
    register("font size",1011,6);
    register("font color",1014,6);
    register("font style",1013,6);
    register("strikeout",1015,8);
    register("underline",1016,8);
    register("font number",1017,6);
    register("glyph orientation",1110,6);

    register("indent first line",1062,6);
    register("left indent",1063,6);
    register("right indent",1064,6);
    register("line spacing absolute",121213,6);
    register("line spacing relative",121212,6);
    register("line distance",1065,6);
    register("line distance of",1066,6);
    register("line distance normal",1067,6);
    register("line distance pts",1068,6);
    register("text interpretation",1061,6);
    register("base url",121214,11);
    register("use system default format",1018,8);
    register("numeral language",1095,6);
    register("suppress if zero",1019,8);
    register("negative type",1020,6);
    register("use thousand seperators",1021,8);
    register("use thousand separators",1021,8);
    register("use leading zero",1022,8);
    register("n decimal places",1023,6);
    register("rounding type",1024,6);
    register("rounding mode",2024,6);
    register("currency symbol type",1025,6);
    register("use one currency symbol per page",1026,8);
    register("currency position",1027,6);
    // The "seperators" names are registered before the "separators" names, so getSymbolName(1028)
    // and getSymbolName(1029) return the "separators" spellings. The same holds for 1021, 1042 to
    // 1046, 1054, 1055 and 1059.
    register("thousand seperators symbol",1028,11);
    register("decimal seperators symbol",1029,11);
    register("thousand separators symbol",1028,11);
    register("decimal separators symbol",1029,11);
    register("currency symbol",1030,11);
    register("zero value string",1033,11);
    register("use reverse sign for display",1032,8);
    register("allow field clipping",1031,8);
    register("currency separator",1303,11);
    register("boolean output type",1060,6);
    register("date order",1034,6);
    register("year type",1035,6);
    register("month type",1036,6);
    register("day type",1037,6);
    register("day of week type",1038,6);
    register("date windows default type",1039,6);
    register("system default time type",1001039,6);
    register("system default number type",1001040,6);
    register("date era type",1040,6);
    register("date calendar type",1041,6);
    register("date zero seperator",1042,11);
    register("date first seperator",1043,11);
    register("date second seperator",1044,11);
    register("date third seperator",1045,11);
    register("day of week seperator",1046,11);
    register("date zero separator",1042,11);
    register("date first separator",1043,11);
    register("date second separator",1044,11);
    register("date third separator",1045,11);
    register("day of week separator",1046,11);
    register("day of week position",1047,6);
    register("day of week enclosure",1048,6);
    register("time base",1049,6);
    register("am pm order",1050,6);
    register("hour type",1051,6);
    register("minute type",1052,6);
    register("second type",1053,6);
    register("hour minute seperator",1054,11);
    register("minute second seperator",1055,11);
    register("hour minute separator",1054,11);
    register("minute second separator",1055,11);
    register("am string",1056,11);
    register("pm string",1057,11);
    register("date time order",1058,6);
    register("date time seperator",1059,11);
    register("date time separator",1059,11);
    register("link type",1096,6);
    register("target",1097,11);
    register("url",1098,11);
    register("manual format",1010,11);
    register("style",1099,6);
    register("line width",1102,6);
    register("color",1100,6);
    register("expand to bottom of page when printing",1101,8);
    register("corner ellipse",1103,6);
    register("cropping left",1800,6);
    register("cropping right",1801,6);
    register("cropping top",1802,6);
    register("cropping bottom",1803,6);
    register("scale width",1804,6);
    register("scale height",1805,6);
    register("zoom method",1807,6);
    register("scale option",1808,6);
    register("vertical align",1806,6);
    register("can shrink",1809,8);


    register("image location", 1810, 11);
    register("image key",1811,11);
    register("on demand",1083,8);
    register("on demand link label",1200,11);
    register("on demand tab label",1084,11);
    register("report id",1085,6);
    register("classname",1300,11);
    register("scale",1304,6);
    register("javaBeanFormula",1302,11);

    register("x_position",183,6);
    register("y_position",184,6);
    register("x2_position",185,6);
    register("y2_position",186,6);
    register("width",187,6);
    register("height",188,6);

    register("group name formula",270,11);
    register("group oder",515,6);

    register("ColorFormula",100291,6);
    register("markerFrom",103412,6);
    register("markerTo",103413,6);
    register("markerFromDate",103414,15);
    register("markerToDate",103415,15);

    register("categoryAxisTitle",103419,11);
    register("dataAxisTitle",103421,11);
    register("chartFootnote",103418,11);
    register("seriesAxisTitle",103420,11);
    register("chartSubTitle",103417,11);
    register("chartTitle",103416,11);
    register("chartAxisNumberOfDivisions",103422,6);
    register("chartAxisStepsize",103423,6);
    register("chartAxisShowNthLabel",103424,6);


    register("suppressColumnGrandTotals",449,8);
    register("suppressRowGrandTotals",450,8);
    register("suppressEmptyColumns",454,8);
    register("suppressEmptyRows",455,8);
    register("columnTotalOnTop",466,8);
    register("rowTotalOnLeft",465,8);
    register("suppressGroupLabel",451,8);
    register("suppressGroupTotal",452,8);

    register("form field items",1400,267);

    register("SortDirectionFormula",602,6);
  }

  /**
   * The name is looked up exactly as passed. For an unregistered name the result is whatever
   * StringIntMap.get yields for a missing key.
   */
  public static final int getSymbolCode(String name) {
    return symbols.get(name);
  }

  /**
   * A second registration under the same name throws. A second name for an existing code is
   * allowed if the type matches, as with "suppress if dublicated" and "suppress if duplicated",
   * both code 1002 and type 8.
   */
  private static void register(String name, int code, int type) {
    // The code treats -1 from put as "name not yet present"; any other return means the name
    // already had a code.
    if(symbols.put(name, code)!=-1)
    {
      throw new IllegalStateException("Symbol "+name+" was set 2 times.");
    }
    // This overwrites any earlier name for the code, so the last registered spelling is the one
    // getSymbolName reports.
    namesByCode.put(code, name);
    Integer codeKey = new Integer(code);
    // A repeated code must come with the same type. Registering 1002 with type 8 and then with
    // type 6 would throw, naming both types.
    if(typesByCode.containsKey(codeKey)&&type!=typesByCode.get(codeKey).intValue())
    {
      throw new IllegalStateException("Key "+code+" set to type "+type+" and to "+typesByCode.get(codeKey));
    }
    typesByCode.put(codeKey, type);
  }

  /**
   * Returns the registered type, or -1 for a code never registered. For example,
   * getSymbolType(1002) is 8 and getSymbolType(999) is -1.
   */
  public static int getSymbolType(int p_code) {
    Integer res = typesByCode.get(new Integer(p_code));
    if(res!=null)
    {
      return res.intValue();
    }
    return -1;
  }

  /**
   * Falls back to the decimal text of the code, so an unregistered 999 yields "999" rather than
   * null.
   */
  public static final String getSymbolName(int code) {
    String res = namesByCode.get(code);
    if(res==null)
    {
      return Integer.toString(code);
    }
    return res;
  }

  /**
   * Setzt den String-Wert für ein FormulaField und gibt das FormulaField zurück,
   *
   * @param p_fmlField  Das FormulaField, das Formula
   * @param p_newValue der neue Wert
   * @return das übergebene FormulaField
   */
  public static FormulaField setStringValue(FormulaField p_fmlField, String p_newValue)
  {
    // A null field is passed through: nothing is set and null is returned. Otherwise the same
    // instance that was changed is returned, so the call can sit inside an expression.
    if(p_fmlField!=null)
    {
      p_fmlField.setFixedValue( p_newValue);
    }
    return p_fmlField;
  }


  /**
   * Setzt den Object-Wert und einen Index für ein FormulaField und gibt das FormulaField zurück,
   *
   * @param p_fmlField  Das FormulaField, das Formula
   * @param p_newValue der neue Wert
   * @param p_indexAsSubObject  der Index
   * @return das übergebene FormulaField
   */
  public static FormulaField setObjectValue(FormulaField p_fmlField, Object p_newValue, int p_indexAsSubObject)
  {
    // Stores both value and index on the field, to be read back by getFieldValue and
    // getFieldIndex. With a null field neither is set.
    if(p_fmlField!=null)
    {
      p_fmlField.setFixedValue( p_newValue);
      p_fmlField.setFixedValueIndex(p_indexAsSubObject);
    }
    return p_fmlField;
  }

  /**
   * Setzt den Boolean-Wert für ein FormulaField und gibt das FormulaField zurück,
   *
   * @param p_fmlField  Das FormulaField, das Formula
   * @param p_newValue der neue Wert
   * @return das übergebene FormulaField
   */
  public static FormulaField setBooleanValue(FormulaField p_fmlField, boolean p_newValue)
  {
    if(p_fmlField!=null)
    {
      // The boolean is boxed before storing, so getFieldValue later yields a Boolean object.
      p_fmlField.setFixedValue( Boolean.valueOf( p_newValue));
    }
    return p_fmlField;
  }

  /**
   * Setzt den Long-Wert für ein FormulaField und gibt das FormulaField zurück,
   *
   * @param p_fmlField  Das FormulaField, das Formula
   * @param p_newValue der neue Wert
   * @return das übergebene FormulaField
   */
  public static FormulaField setLongValue(FormulaField p_fmlField, long p_newValue)
  {
    if(p_fmlField!=null)
    {
      // Stored as a Long, so getFieldValue yields a Long even for a small value such as 5.
      p_fmlField.setFixedValue( Long.valueOf( p_newValue));
    }
    return p_fmlField;
  }

  /**
   * Setzt den Double-Wert für ein FormulaField und gibt das FormulaField zurück,
   *
   * @param p_fmlField  Das FormulaField, das Formula
   * @param p_newValue der neue Wert
   * @return das übergebene FormulaField
   */
  public static FormulaField setDoubleValue(FormulaField p_fmlField, double p_newValue)
  {
    if(p_fmlField!=null)
    {
      // Stored as a boxed Double.
      p_fmlField.setFixedValue( Double.valueOf( p_newValue));
    }
    return p_fmlField;
  }

  /**
   * Erfragt den Wert des FormulaFields und gibt diesen als Object zurück.
   *
   * @param p_fmlField  Das FormulaField bzw. die FormulaField.
   * @return den Wert, oder null
   */
  public static Object getFieldValue(FormulaField p_fmlField)
  {
    // Returns null both for a null field and for a field whose fixed value is null, so callers
    // cannot tell the two apart here.
    if(p_fmlField!=null){
      return p_fmlField.getFixedValue();
    }
    return null;
  }

  /**
   * Erfragt den Index, der zusammen mit dem Wert des FormulaFields gesetzt wurde.
   *
   * @param p_fmlField  Das FormulaField bzw. die FormulaField.
   * @return den Index, oder -1
   */
  public static int getFieldIndex(FormulaField p_fmlField) {
    // -1 for a null field. Otherwise the field's own index, as set through setObjectValue, is
    // returned.
    if(p_fmlField!=null){
      return p_fmlField.getFixedValueIndex();
    }
    return -1;
  }
}
