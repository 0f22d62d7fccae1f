/*
 * Maps RTF control words to small integer codes for a parser. Each RTFKeys instance pairs a group
 * type, which tells what kind of word it is, with a property index, which names what the word
 * sets. initKeyWordsTable builds the shared static table once, under the class lock. getGroupType
 * and getPropType then read that table by keyword text and return -1 for any word not in it.
 * Neither lookup checks the table for null, so initKeyWordsTable must run before either is called,
 * or they throw NullPointerException. The int constants are the code values stored in the table
 * and returned from it.
 */
package com.inet.report.layout;

import java.util.Hashtable;

/**
* Single RTF keyword.
*/
public class RTFKeys
{

  // Type of keyword.
  public static final int KWD_CHAR = 0;
  /**
   * Of these four, only KWD_CHAR and KWD_DEST appear by name in the table below; most entries use
   * -2 as the group type for plain property words and other raw numbers for destinations.
   */
  public static final int KWD_DEST = 1;
  public static final int KWD_PROP = 2;
  public static final int KWD_SPEC = 4;

  /**
   * Property index stored for destination words that set nothing, so getPropType returns -2 for
   * words such as rtf or fonttbl, while an absent word yields -1, the same value as IPROP_Unknown.
   */
  public static final int IPROP_Not_aProperty      = -2;
  public static final int IPROP_Unknown      = -1;

  //
  // There is one property for each value in rgsbkn:
  // 0: sbkNon
  // 1: sbkCol
  // 2: sbkEvn
  // 3: sbkOdd
  // 4: sbkPg
  //

  // Font properties
  static public final int IPROP_Font_Default             = 100;
  /**
   * Font codes run from 100 to 125, so they never overlap the paragraph, page and colour codes
   * from 3 to 60 below.
   */
  static public final int IPROP_Font_Family_Roman        = 102;
  static public final int IPROP_Font_CharSet             = 110;
  static public final int IPROP_Font_Pitch               = 111;
  static public final int IPROP_Font_ID                  = 114;
  static public final int IPROP_Font_Size                = 115;
  static public final int IPROP_Font_Color               = 116;
  static public final int IPROP_Font_Bold                = 117;
  static public final int IPROP_Font_Italic              = 118;
  static public final int IPROP_Font_Underline           = 119;
  static public final int IPROP_Font_Underline_None      = 120;
  static public final int IPROP_Font_StrikeOut           = 122;
  static public final int IPROP_Font_Plain               = 125;
  // Paragraph properties
  static public final int IPROP_LeftInd                  = 3;
  /**
   * Page size and margin words such as paperw, paperh, margl and margb map to IPROP_XaPage through
   * IPROP_YaBottom, and the Just codes are returned for ql, qc, qr and qj.
   */
  static public final int IPROP_RightInd                 = 4;
  static public final int IPROP_FirstInd                 = 5;
  static public final int IPROP_Cols                     = 6;
  static public final int IPROP_PgnX                     = 7;
  static public final int IPROP_PgnY                     = 8;
  static public final int IPROP_XaPage                   = 9;
  static public final int IPROP_YaPage                   = 10;
  static public final int IPROP_XaLeft                   = 11;
  static public final int IPROP_XaRight                  = 12;
  static public final int IPROP_YaTop                    = 13;
  static public final int IPROP_YaBottom                 = 14;
  static public final int IPROP_PgnStart                 = 15;
  static public final int IPROP_Sbk                      = 16;
  static public final int IPROP_PgnFormat                = 17;
  static public final int IPROP_Facingp                  = 18;
  static public final int IPROP_Landscape                = 19;
  static public final int IPROP_JustL                    = 20;
  static public final int IPROP_JustC                    = 21;
  static public final int IPROP_JustR                    = 22;
  static public final int IPROP_JustJ                    = 23;
  // Paragraph Stuff
  static public final int IPROP_Par                      = 30;
  static public final int IPROP_Pard                     = 31;
  static public final int IPROP_Tab                      = 32;
  static public final int IPROP_LeftIndn                 = 33;
  static public final int IPROP_TabPosition              = 34;
  static public final int IPROP_ListTemplateid           = 35;
  static public final int IPROP_ListLevel_lnfc           = 36;
  static public final int IPROP_ListLevel_lnfcn          = 37;
  static public final int IPROP_ListHybrid               = 38;
  static public final int IPROP_ListSimple               = 39;
 //other
  static public final int IPROP_Line                     = 40;

  /**
   * Returned as the property index for the words red, green and blue.
   */
  static public final int IPROP_Red                      = 51;
  static public final int IPROP_Green                    = 52;
  static public final int IPROP_Blue                     = 53;
  static public final int IPROP_Max                      = 60;

  static public final int IPROP_LSID            = 201;
  static public final int IPROP_LISTID          = 202;
  static public final int IPROP_ListLevel       = 212;
  static public final int IPROP_JCListTab          = 213;

  static public final int IPROP_UNICODE_CHAR = 300;
  static public final int IPROP_ASCII_CHAR_COUNT = 301;
  static public final int IPROP_ANSI_CODEPAGE = 302;

  /**
   * Values for IPROP_Sbk, matching the list in the comment above.
   */
  static public final int sbkNon = 0;
  static public final int sbkCol = 1;
  static public final int sbkEvn = 2;
  static public final int sbkOdd = 3;
  static public final int sbkPg  = 4;


  // Which PageNumber format is used. Use in IPROP_PgnFormat
  // 0=Decimal, 1=Upper-case roman
  // 2=Lower-case roman
  // 3=Upper-case letters
  // 4=Lower-case letters
  static public final int pgDec   = 0;
  static public final int pgURom  = 1;
  static public final int pgLRom  = 2;
  static public final int pgULtr  = 3;
  static public final int pgLLtr  = 4;

  // ansi, character dump functions
  static public final int ipfnBin      = 0;
  /**
   * ipfnBin and ipfnHex are stored as the property index of the bin and ' entries, so bin yields 0
   * from getPropType, the same value as the author, header and other info words.
   */
  static public final int ipfnHex      = 1;
  static public final int ipfnSkipDest = 2;


  // Paragraph Justification
  static public final int justD = 0;
  /**
   * Justification values 0 to 4, kept apart from the IPROP_Just codes 20 to 23 that the table
   * returns for ql, qc, qr and qj.
   */
  static public final int justL = 1;
  static public final int justR = 2;
  static public final int justC = 3;
  static public final int justF = 4;

  /*   Pict picture format property */
  static public final int IPROP_Pict_WMF = 401;
/**
 * Returned for jpegblip, wmetafile and emfblip, each of which has group type -2.
 */
static public final int IPROP_Pict_JPEG = 402;
static public final int IPROP_Pict_EMF = 403;

  /*   Pict picture property */
  static public final int IPROP_PictW = 411;
/**
 * Returned for picw, pich, picwgoal, pichgoal, picscalex and picscaley, in that order.
 */
static public final int IPROP_PictH = 412;
static public final int IPROP_PictW_Goal = 413;
static public final int IPROP_PictH_Goal = 414;
static public final int IPROP_PictScaleX = 415;
static public final int IPROP_PictScaleY = 416;


  /**
   * Keyword text, without the leading backslash, mapped to its RTFKeys entry; single symbols such
   * as {, * and ' are keys too. It stays null until initKeyWordsTable runs and is never rebuilt,
   * because that method fills it only while it is null.
   */
  private static Hashtable keyWordsDestinations;
  /**
   * Each key maps to the identical String, so this table works as a set of word names.
   */
  private static Hashtable keyWordsAttributes;

  /**
   * Package-visible; it holds -2 for property words, 0 or 1 for KWD_CHAR and KWD_DEST entries, and
   * numbers such as 4, 5, 6, 10, values between 13 and 25, and values between 60 and 65 for other
   * destinations.
   */
  int groupType;
  /**
   * A property code, a raw character value, or IPROP_Not_aProperty for destinations.
   */
  private int iProp;  // Index to the property

  /**
   * Private, so every instance is created inside initKeyWordsTable.
   */
  private RTFKeys( int groupType, int iProp ) {
    this.groupType=groupType;
    this.iProp=iProp;
  }

  /**
   * Returns -1 for an unknown word, which differs from the -2 of a known property word; for
   * example, fs gives -2, rtf gives KWD_DEST (1) and an unlisted word gives -1.
   */
  static int getGroupType( String keyWord ) {
    int res=-1;
    // Throws NullPointerException if the table has not been built yet.
    RTFKeys k=(RTFKeys)keyWordsDestinations.get(keyWord);
    if( k!=null ) res=k.groupType;
    return res;
  }

  /**
   * Same lookup as getGroupType, but it returns the property index: fs gives 115, rtf gives -2, {
   * gives 123 and an unlisted word gives -1.
   */
  static int getPropType( String keyWord ) {
    int res=-1;
    RTFKeys k=(RTFKeys)keyWordsDestinations.get(keyWord);
    if( k!=null ) res=k.iProp;
    return res;
  }

  /**
   * The method is synchronized and tests for null first, so concurrent first calls build the table
   * only once and later calls return at once.
   */
  static synchronized void initKeyWordsTable()
  {
    if( keyWordsDestinations==null ) {
      keyWordsDestinations=new Hashtable();
      // Keywords
      initPassedKeyWords();
      keyWordsDestinations.put("rtf",new RTFKeys(KWD_DEST,IPROP_Not_aProperty));
      // The font number word f and the fonttbl destination get their own group types, 5 and 4,
      // unlike the -2 used by the font attribute words that follow.
      keyWordsDestinations.put("f",new RTFKeys(5,IPROP_Font_ID));
      keyWordsDestinations.put("fonttbl",new RTFKeys(4,IPROP_Not_aProperty));
      keyWordsDestinations.put("deff",new RTFKeys(-2,IPROP_Font_Default));
      keyWordsDestinations.put("froman",new RTFKeys(-2,IPROP_Font_Family_Roman));
      keyWordsDestinations.put("fcharset",new RTFKeys(-2,IPROP_Font_CharSet));
      keyWordsDestinations.put("fprq",new RTFKeys(-2,IPROP_Font_Pitch));
      keyWordsDestinations.put("fs",new RTFKeys(-2,IPROP_Font_Size));
      keyWordsDestinations.put("fc",new RTFKeys(-2,IPROP_Font_Color));
      keyWordsDestinations.put("b",new RTFKeys(-2,IPROP_Font_Bold));
      keyWordsDestinations.put("i",new RTFKeys(-2,IPROP_Font_Italic));
      keyWordsDestinations.put("ul",new RTFKeys(-2,IPROP_Font_Underline));
      keyWordsDestinations.put("ulnone",new RTFKeys(-2,IPROP_Font_Underline_None));
      keyWordsDestinations.put("strike",new RTFKeys(-2,IPROP_Font_StrikeOut));
      keyWordsDestinations.put("ql",new RTFKeys(-2,IPROP_JustL));
      keyWordsDestinations.put("plain",new RTFKeys(-2,IPROP_Font_Plain));
      keyWordsDestinations.put("pard",new RTFKeys(-2,IPROP_Pard));
      keyWordsDestinations.put("qc",new RTFKeys(-2,IPROP_JustC));
      keyWordsDestinations.put("qr",new RTFKeys(-2,IPROP_JustR));
      keyWordsDestinations.put("qj",new RTFKeys(-2,IPROP_JustJ));

      keyWordsDestinations.put("red",new RTFKeys(-2,IPROP_Red));
      keyWordsDestinations.put("green",new RTFKeys(-2,IPROP_Green));
      keyWordsDestinations.put("blue",new RTFKeys(-2,IPROP_Blue));

      keyWordsDestinations.put("colortbl",new RTFKeys(6,IPROP_Not_aProperty));
      // cf and fc share IPROP_Font_Color, so getPropType returns 116 for both.
      keyWordsDestinations.put("cf",new RTFKeys(-2,IPROP_Font_Color));

      keyWordsDestinations.put("li",new RTFKeys(-2,IPROP_LeftInd));
      keyWordsDestinations.put("lin",new RTFKeys(-2,IPROP_LeftIndn));
      keyWordsDestinations.put("tx",new RTFKeys(-2,IPROP_TabPosition));
      keyWordsDestinations.put("ri",new RTFKeys(-2,IPROP_RightInd));
      keyWordsDestinations.put("fi",new RTFKeys(-2,IPROP_FirstInd));
      keyWordsDestinations.put("cols",new RTFKeys(-2,IPROP_Cols));

      // These four shape words all get group KWD_CHAR with property 16, so a lookup cannot tell
      // them apart.
      keyWordsDestinations.put("shp",new RTFKeys(KWD_CHAR,16));
      keyWordsDestinations.put("shpinst",new RTFKeys(KWD_CHAR,16));
      keyWordsDestinations.put("shprslt",new RTFKeys(KWD_CHAR,16));
      keyWordsDestinations.put("do",new RTFKeys(KWD_CHAR,16));
      // Picture and object destinations carry separate group numbers between 60 and 65 and no
      // property.
      keyWordsDestinations.put("shppict",new RTFKeys(61,IPROP_Not_aProperty));
      keyWordsDestinations.put("nonshppict",new RTFKeys(62,IPROP_Not_aProperty));
      keyWordsDestinations.put("pict",new RTFKeys(60,IPROP_Not_aProperty));

      keyWordsDestinations.put("picw",new RTFKeys(-2,IPROP_PictW));
      keyWordsDestinations.put("pich",new RTFKeys(-2,IPROP_PictH));
      keyWordsDestinations.put("picwgoal",new RTFKeys(-2,IPROP_PictW_Goal));
      keyWordsDestinations.put("pichgoal",new RTFKeys(-2,IPROP_PictH_Goal));
      keyWordsDestinations.put("picscalex",new RTFKeys(-2,IPROP_PictScaleX));
      keyWordsDestinations.put("picscaley",new RTFKeys(-2,IPROP_PictScaleY));

      keyWordsDestinations.put("jpegblip",new RTFKeys(-2,IPROP_Pict_JPEG));
      keyWordsDestinations.put("wmetafile",new RTFKeys(-2,IPROP_Pict_WMF));
      keyWordsDestinations.put("emfblip",new RTFKeys(-2,IPROP_Pict_EMF));

      keyWordsDestinations.put("pntext",new RTFKeys(22,22));
      keyWordsDestinations.put("object",new RTFKeys(64,IPROP_Not_aProperty));
      keyWordsDestinations.put("result",new RTFKeys(65,IPROP_Not_aProperty));

      keyWordsDestinations.put("paperw",new RTFKeys(-2,IPROP_XaPage));
      keyWordsDestinations.put("paperh",new RTFKeys(-2,IPROP_YaPage));
      keyWordsDestinations.put("margl",new RTFKeys(-2,IPROP_XaLeft));
      keyWordsDestinations.put("margr",new RTFKeys(-2,IPROP_XaRight));
      keyWordsDestinations.put("margt",new RTFKeys(-2,IPROP_YaTop));
      keyWordsDestinations.put("margb",new RTFKeys(-2,IPROP_YaBottom));
      keyWordsDestinations.put("landscape",new RTFKeys(-2,IPROP_Landscape));

      keyWordsDestinations.put("par",new RTFKeys(-2,IPROP_Par));
      keyWordsDestinations.put("line",new RTFKeys(-2,IPROP_Line));
      keyWordsDestinations.put("\0x0a",new RTFKeys(-2,10));
      keyWordsDestinations.put("\0x0d",new RTFKeys(-2,10));
      keyWordsDestinations.put("tab",new RTFKeys(-2,IPROP_Tab));
      // A char literal widens to its int code, so both quote words store 34 as their property.
      keyWordsDestinations.put("ldblquote",new RTFKeys(-2,'"'));
      keyWordsDestinations.put("rdblquote",new RTFKeys(-2,'"'));
      keyWordsDestinations.put("bin",new RTFKeys(-2,ipfnBin));
      keyWordsDestinations.put("*",new RTFKeys(10,10));
      keyWordsDestinations.put("'",new RTFKeys(-2,ipfnHex));

      // Document info, header, footer and footnote words all map to group -2 with property 0;
      // info, soutlvl and stylesheet use group 0 (KWD_CHAR) instead.
      keyWordsDestinations.put("author",new RTFKeys(-2,0));
      keyWordsDestinations.put("buptim",new RTFKeys(-2,0));
      keyWordsDestinations.put("comment",new RTFKeys(-2,0));
      keyWordsDestinations.put("creatim",new RTFKeys(-2,0));
      keyWordsDestinations.put("doccomm",new RTFKeys(-2,0));
      keyWordsDestinations.put("footer",new RTFKeys(-2,0));
      keyWordsDestinations.put("footerf",new RTFKeys(-2,0));
      keyWordsDestinations.put("footerl",new RTFKeys(-2,0));
      keyWordsDestinations.put("footerr",new RTFKeys(-2,0));
      keyWordsDestinations.put("footnote",new RTFKeys(-2,0));
      keyWordsDestinations.put("ftncn",new RTFKeys(-2,0));
      keyWordsDestinations.put("ftnsep",new RTFKeys(-2,0));
      keyWordsDestinations.put("ftnsepc",new RTFKeys(-2,0));
      keyWordsDestinations.put("header",new RTFKeys(-2,0));
      keyWordsDestinations.put("headerf",new RTFKeys(-2,0));
      keyWordsDestinations.put("headerl",new RTFKeys(-2,0));
      keyWordsDestinations.put("headerr",new RTFKeys(-2,0));
      keyWordsDestinations.put("info",new RTFKeys(0,0));
      keyWordsDestinations.put("soutlvl",new RTFKeys(0,0));
      keyWordsDestinations.put("operator",new RTFKeys(-2,0));
      keyWordsDestinations.put("printim",new RTFKeys(-2,0));
      keyWordsDestinations.put("private1",new RTFKeys(-2,0));
      keyWordsDestinations.put("revtim",new RTFKeys(-2,0));
      keyWordsDestinations.put("rxe",new RTFKeys(-2,0));
      keyWordsDestinations.put("stylesheet",new RTFKeys(0,0));
      keyWordsDestinations.put("subject",new RTFKeys(-2,0));
      keyWordsDestinations.put("tc",new RTFKeys(-2,0));
      keyWordsDestinations.put("title",new RTFKeys(-2,0));
      keyWordsDestinations.put("txe",new RTFKeys(-2,0));
      keyWordsDestinations.put("xe",new RTFKeys(-2,0));

      // Special symbols
      keyWordsDestinations.put("{",new RTFKeys(-2,'{'));
      keyWordsDestinations.put("}",new RTFKeys(-2,'}'));
      keyWordsDestinations.put("\\",new RTFKeys(-2,'\\'));

      // Lists
      keyWordsDestinations.put("ls",new RTFKeys(-2,IPROP_LSID));
      keyWordsDestinations.put("listid",new RTFKeys(-2,IPROP_LISTID));
      keyWordsDestinations.put("ilvl",new RTFKeys(-2,IPROP_ListLevel));
      keyWordsDestinations.put("jclisttab",new RTFKeys(-2,IPROP_JCListTab));
      // List destinations use the same number for group type and property, for example 13 and 13
      // for listtable and 14 and 14 for list.
      keyWordsDestinations.put("listtable",new RTFKeys(13,13));
      keyWordsDestinations.put("list",new RTFKeys(14,14));
      keyWordsDestinations.put("listlevel",new RTFKeys(15,15));
      keyWordsDestinations.put("leveltext",new RTFKeys(16,16));
      keyWordsDestinations.put("listoverridetable",new RTFKeys(24,24));
      keyWordsDestinations.put("listoverride",new RTFKeys(25,25));
      keyWordsDestinations.put("listtext",new RTFKeys(20,20));
      keyWordsDestinations.put("levelnumbers",new RTFKeys(17,17));
      keyWordsDestinations.put("listtemplateid",new RTFKeys(-2,IPROP_ListTemplateid));
      keyWordsDestinations.put("listhybrid",new RTFKeys(-2,IPROP_ListHybrid));
      keyWordsDestinations.put("listsimple",new RTFKeys(-2,IPROP_ListSimple));
      keyWordsDestinations.put("levelnfc",new RTFKeys(-2,IPROP_ListLevel_lnfc));
      keyWordsDestinations.put("levelnfcn",new RTFKeys(-2,IPROP_ListLevel_lnfcn));

      // Special characters
      keyWordsDestinations.put("u",new RTFKeys(-2,IPROP_UNICODE_CHAR));
      keyWordsDestinations.put("uc",new RTFKeys(-2,IPROP_ASCII_CHAR_COUNT));
      keyWordsDestinations.put("ansicpg",new RTFKeys(-2,IPROP_ANSI_CODEPAGE));

    }
  }

  /**
   * Creates keyWordsAttributes if needed, then stores each word as both key and value.
   * Hashtable.put replaces an existing key, so the repeated rtf puts leave seven distinct words:
   * ansi, pard, uc, paperw, paperh, lndscpsxn and rtf.
   */
  private static void initPassedKeyWords() {
    if( keyWordsAttributes==null ) {
      keyWordsAttributes=new Hashtable();
    }
    String s;
    // The assignment inside the call makes the key and the value the same String object.
    keyWordsAttributes.put(s="ansi",s);
    keyWordsAttributes.put(s="pard",s);
    keyWordsAttributes.put(s="uc",s);
    keyWordsAttributes.put(s="paperw",s);
    keyWordsAttributes.put(s="paperh",s);
    keyWordsAttributes.put(s="lndscpsxn",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
    keyWordsAttributes.put(s="rtf",s);
  }
}
