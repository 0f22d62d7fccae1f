/*
 * Maps RTF control words to a pair of numbers, a kind and a property index, kept in a static
 * Hashtable. initKeywordTable must run before getKind or getProperty, because both read
 * keywordTable directly and it stays null until then. The table is built once, and later calls
 * return at once. Each lookup returns -1 for a word that is not in the table; no entry uses -1 as
 * its kind or its property. The same build also fills ansiKeywords, a name set kept apart from the
 * table.
 */
package com.inet.report.layout;

import java.util.Hashtable;

public class RtfKeyword {
    
    /**
     * Kind codes. Of these, only KWD_DEST is named in the table, for rtf. Other entries give their
     * kind as plain literals such as -2, 0 or 4, and getKind returns them unchanged.
     */
    public static final int KWD_CHAR = 0;
    public static final int KWD_DEST = 1;
    public static final int KWD_PROP = 2;
    public static final int KWD_SPEC = 4;
    
    /* Property indexes */
    
    public static final int IPROP_Not_aProperty = -2;
    /**
     * No table entry uses this value, so a property of -1 from getProperty always means the word
     * was not found.
     */
    public static final int IPROP_Unknown = -1;
    
    /**
     * Font properties lie between 100 and 125, clear of the layout indexes 3 to 40 and the colour
     * indexes 51 to 53.
     */
    public static final int IPROP_Font_Default = 100;
    public static final int IPROP_Font_Family_Roman = 102;
    public static final int IPROP_Font_CharSet = 110;
    public static final int IPROP_Font_Pitch = 111;
    public static final int IPROP_Font_ID = 114;
    public static final int IPROP_Font_Size = 115;
    public static final int IPROP_Font_Color = 116;
    public static final int IPROP_Font_Bold = 117;
    public static final int IPROP_Font_Italic = 118;
    public static final int IPROP_Font_Underline = 119;
    public static final int IPROP_Font_Underline_None = 120;
    public static final int IPROP_Font_StrikeOut = 122;
    public static final int IPROP_Font_Plain = 125;
    
    /**
     * Layout properties 3 to 19. Some list destinations below reuse these numbers as their
     * property: listtable has 13 like margt, list has 14 like margb, and listlevel has 15. For
     * such words only the kind separates them.
     */
    public static final int IPROP_LeftInd = 3;
    public static final int IPROP_RightInd = 4;
    public static final int IPROP_FirstInd = 5;
    public static final int IPROP_Cols = 6;
    public static final int IPROP_PgnX = 7;
    public static final int IPROP_PgnY = 8;
    public static final int IPROP_XaPage = 9;
    public static final int IPROP_YaPage = 10;
    public static final int IPROP_XaLeft = 11;
    public static final int IPROP_XaRight = 12;
    public static final int IPROP_YaTop = 13;
    public static final int IPROP_YaBottom = 14;
    public static final int IPROP_PgnStart = 15;
    public static final int IPROP_Sbk = 16;
    public static final int IPROP_PgnFormat = 17;
    public static final int IPROP_Facingp = 18;
    public static final int IPROP_Landscape = 19;
    
    public static final int IPROP_JustL = 20;
    public static final int IPROP_JustC = 21;
    public static final int IPROP_JustR = 22;
    public static final int IPROP_JustJ = 23;
    
    public static final int IPROP_Par = 30;
    public static final int IPROP_Pard = 31;
    public static final int IPROP_Tab = 32;
    public static final int IPROP_LeftIndn = 33;
    public static final int IPROP_TabPosition = 34;
    public static final int IPROP_ListTemplateid = 35;
    public static final int IPROP_ListLevel_lnfc = 36;
    public static final int IPROP_ListLevel_lnfcn = 37;
    public static final int IPROP_ListHybrid = 38;
    public static final int IPROP_ListSimple = 39;
    public static final int IPROP_Line = 40;
    
    /**
     * Targets of the red, green and blue keywords.
     */
    public static final int IPROP_Red = 51;
    public static final int IPROP_Green = 52;
    public static final int IPROP_Blue = 53;
    
    /**
     * Used in the table as a kind base for picture and object words, not as a property.
     */
    public static final int IPROP_Max = 60;
    
    /**
     * Set by ls, listid, ilvl and jclisttab.
     */
    public static final int IPROP_LSID = 201;
    public static final int IPROP_LISTID = 202;
    public static final int IPROP_ListLevel = 212; 
    public static final int IPROP_JCListTab = 213;
    
    /**
     * Set by u, uc and ansicpg.
     */
    public static final int IPROP_UNICODE_CHAR=300; 
    public static final int IPROP_ASCII_CHAR_COUNT=301; 
    public static final int IPROP_ANSI_CODEPAGE=302; 
    
    /* Section breaks */
    
    public static final int sbkNon = 0;
    public static final int sbkCol = 1;
    public static final int sbkEvn = 2;
    public static final int sbkOdd = 3;
    public static final int sbkPg = 4;
    
    /* Page numbering */
    
    public static final int pgDec = 0;
    public static final int pgURom = 1;
    public static final int pgLRom = 2;
    public static final int pgULtr = 3;
    public static final int pgLLtr = 4;
    
    /**
     * ipfnBin is the property of bin and ipfnHex the property of the apostrophe hex escape.
     */
    public static final int ipfnBin = 0;
    public static final int ipfnHex = 1;
    public static final int ipfnSkipDest = 2;
    
    /* Justification types */
    
    public static final int justD = 0;
    public static final int justL = 1;
    public static final int justR = 2;
    public static final int justC = 3;
    public static final int justF = 4;
  /* Picture properties */
    public static final int IPROP_Pict_WMF=401; 
    public static final int IPROP_Pict_JPEG=402;
    public static final int IPROP_Pict_EMF=403;
    public static final int IPROP_PictW=411;
    public static final int IPROP_PictH=412;
    public static final int IPROP_PictW_Goal=413;
    public static final int IPROP_PictH_Goal=414;
    public static final int IPROP_PictScaleX=415;
    public static final int IPROP_PictScaleY=416;
    
    /**
     * Keyed by control word text such as "rtf" or "fonttbl"; stays null until initKeywordTable
     * runs.
     */
    private static Hashtable keywordTable;
    /**
     * Each name is stored as both key and value. The set is built together with keywordTable.
     */
    private static Hashtable ansiKeywords;
    
    /**
     * Visible to the package, unlike property, which is read only through getProperty.
     */
    int         kind;
    private int property;       /* PROPerty index (to property table)   */
    
    /**
     * Private, so entries are created only in initKeywordTable.
     */
    private RtfKeyword(int kind,int Property){
        this.kind=kind;
        this.property=Property;
    }
    
    /**
     * Returns the stored kind, or -1 when the key is absent. The key must match exactly, including
     * case. Calling this before initKeywordTable, or with a null key, throws NullPointerException.
     */
    static int getKind(String key){
        int ret=-1;
        RtfKeyword rk= (RtfKeyword) keywordTable.get(key);
        if (rk!=null){
            ret=rk.kind;
        }
        return ret;
    }
    
    /**
     * Same lookup as getKind, but returns the property. -1 means the word is missing, while
     * IPROP_Not_aProperty (-2) marks found words that carry no property, such as rtf or pict.
     */
    static int getProperty(String key){
        int ret=-1;
        RtfKeyword rk= (RtfKeyword)keywordTable.get(key);
        if (rk!=null){
            ret=rk.property;
        }
        return ret;
    }
    
    /**
     * A static synchronized method, so concurrent first callers wait for a single build; the null
     * check makes every later call return without rebuilding.
     */
    static synchronized void initKeywordTable(){
        if (keywordTable==null){
            keywordTable=new Hashtable();
            // Runs first, so ansiKeywords already exists by the time any entry is in keywordTable.
            initAnsiKeywords();
            keywordTable.put("rtf",new RtfKeyword(KWD_DEST,RtfKeyword.IPROP_Not_aProperty));
            keywordTable.put("f",new RtfKeyword(5,IPROP_Font_ID));
            keywordTable.put("fonttbl",new RtfKeyword(4,RtfKeyword.IPROP_Not_aProperty));
            // From here on most entries use kind -2. That equals the value of IPROP_Not_aProperty,
            // but here it is a kind code.
            keywordTable.put("deff",new RtfKeyword(-2,IPROP_Font_Default));
            keywordTable.put("froman",new RtfKeyword(-2,IPROP_Font_Family_Roman));
            keywordTable.put("fcharset",new RtfKeyword(-2,IPROP_Font_CharSet));
            keywordTable.put("fprq",new RtfKeyword(-2,IPROP_Font_Pitch));
            keywordTable.put("fs",new RtfKeyword(-2,IPROP_Font_Size));
            keywordTable.put("fc",new RtfKeyword(-2,IPROP_Font_Color));
            keywordTable.put("b",new RtfKeyword(-2,IPROP_Font_Bold));
            keywordTable.put("i",new RtfKeyword(-2,IPROP_Font_Italic));
            keywordTable.put("ul",new RtfKeyword(-2,IPROP_Font_Underline));
            keywordTable.put("ulnone",new RtfKeyword(-2,IPROP_Font_Underline_None));
            keywordTable.put("strike",new RtfKeyword(-2,IPROP_Font_StrikeOut));
            keywordTable.put("ql",new RtfKeyword(-2,IPROP_JustL));
            keywordTable.put("plain",new RtfKeyword(-2,IPROP_Font_Plain));
            keywordTable.put("pard",new RtfKeyword(-2,IPROP_Pard));
            keywordTable.put("qc",new RtfKeyword(-2,IPROP_JustC));
            keywordTable.put("qr",new RtfKeyword(-2,IPROP_JustR));
            keywordTable.put("qj",new RtfKeyword(-2,IPROP_JustJ));
            keywordTable.put("red",new RtfKeyword(-2,IPROP_Red));
            keywordTable.put("green",new RtfKeyword(-2,IPROP_Green));
            keywordTable.put("blue",new RtfKeyword(-2,IPROP_Blue));
            // colortbl gets kind 6 and no property; its colour words red, green and blue follow
            // further down.
            keywordTable.put("colortbl",new RtfKeyword(6,RtfKeyword.IPROP_Not_aProperty));
            // Same pair as fc, so cf and fc give identical lookups.
            keywordTable.put("cf",new RtfKeyword(-2,IPROP_Font_Color));
            keywordTable.put("li",new RtfKeyword(-2,IPROP_LeftInd));
            keywordTable.put("lin",new RtfKeyword(-2,IPROP_LeftIndn));
            keywordTable.put("tx",new RtfKeyword(-2,IPROP_TabPosition));
            keywordTable.put("ri",new RtfKeyword(-2,IPROP_RightInd));
            keywordTable.put("fi",new RtfKeyword(-2,IPROP_FirstInd));
            keywordTable.put("cols",new RtfKeyword(-2,IPROP_Cols));
            // shp, shpinst, shprslt and do share kind 0 with property IPROP_Sbk, which is 16.
            keywordTable.put("shp",new RtfKeyword(0,IPROP_Sbk));
            keywordTable.put("shpinst",new RtfKeyword(0,IPROP_Sbk));
            keywordTable.put("shprslt",new RtfKeyword(0,IPROP_Sbk));
            keywordTable.put("do",new RtfKeyword(0,IPROP_Sbk));
            // Kinds derived from IPROP_Max: shppict is 61, nonshppict 62 and pict 60.
            keywordTable.put("shppict",new RtfKeyword(IPROP_Max+1,IPROP_Not_aProperty));
            keywordTable.put("nonshppict",new RtfKeyword(IPROP_Max+2,IPROP_Not_aProperty));
            keywordTable.put("pict",new RtfKeyword(IPROP_Max,IPROP_Not_aProperty));
            
			keywordTable.put( "picw", new RtfKeyword(-2,IPROP_PictW  ) );
			keywordTable.put( "pich", new RtfKeyword(-2,IPROP_PictH ) );
			keywordTable.put( "picwgoal", new RtfKeyword(-2,IPROP_PictW_Goal ) );
			keywordTable.put( "pichgoal", new RtfKeyword(-2,IPROP_PictH_Goal ) );
			keywordTable.put( "picscalex", new RtfKeyword(-2,IPROP_PictScaleX ) );
			keywordTable.put( "picscaley", new RtfKeyword(-2,IPROP_PictScaleY ) );
			keywordTable.put( "jpegblip", new RtfKeyword(-2,IPROP_Pict_JPEG ) );
			keywordTable.put( "wmetafile", new RtfKeyword(-2,IPROP_Pict_WMF ) );
			keywordTable.put( "emfblip", new RtfKeyword(-2,IPROP_Pict_EMF ) );
			
            // Kind and property are both 22, the value of IPROP_JustR and the same property that
            // qr has.
            keywordTable.put("pntext",new RtfKeyword(22,IPROP_JustR));
            // object gets kind 64 and result gets 65, both offsets from IPROP_Max.
            keywordTable.put("object",new RtfKeyword(IPROP_Max+4,IPROP_Not_aProperty));
            keywordTable.put("result",new RtfKeyword(IPROP_Max+5,IPROP_Not_aProperty));
            
            keywordTable.put("paperw",new RtfKeyword(-2,IPROP_XaPage));
            keywordTable.put("paperh",new RtfKeyword(-2,IPROP_YaPage));
            keywordTable.put("margl",new RtfKeyword(-2,IPROP_XaLeft));
            keywordTable.put("margr",new RtfKeyword(-2,IPROP_XaRight));
            keywordTable.put("margt",new RtfKeyword(-2,IPROP_YaTop));
            keywordTable.put("margb",new RtfKeyword(-2,IPROP_YaBottom));
            keywordTable.put("landscape",new RtfKeyword(-2,IPROP_Landscape));
            keywordTable.put("par",new RtfKeyword(-2,IPROP_Par));
            keywordTable.put("line",new RtfKeyword(-2,IPROP_Line));
            
            /* RTF symbols */
            
            keywordTable.put("\0x0a",new RtfKeyword(-2,10));
            keywordTable.put("\0x0d",new RtfKeyword(-2,10));
            keywordTable.put("tab",new RtfKeyword(-2,IPROP_Tab));
            // Both quote words give the same pair as tx: kind -2 and IPROP_TabPosition.
            keywordTable.put("ldblquote",new RtfKeyword(-2,IPROP_TabPosition));
            keywordTable.put("rdblquote",new RtfKeyword(-2,IPROP_TabPosition));
            
            /* RTF special characters */
            
            keywordTable.put("bin",new RtfKeyword(-2,ipfnBin));
            keywordTable.put("*",new RtfKeyword(10,10));
            keywordTable.put("'",new RtfKeyword(-2,ipfnHex));
            
            // These document-part words get kind -2 and property 0, except info, soutlvl and
            // stylesheet, which get kind 0 with property 0.
            keywordTable.put("author",new RtfKeyword(-2,0));
            keywordTable.put("buptim",new RtfKeyword(-2,0));
            keywordTable.put("comment",new RtfKeyword(-2,0));
            keywordTable.put("creatim",new RtfKeyword(-2,0));
            keywordTable.put("doccomm",new RtfKeyword(-2,0));
            keywordTable.put("footer",new RtfKeyword(-2,0));
            keywordTable.put("footerf",new RtfKeyword(-2,0));
            keywordTable.put("footerl",new RtfKeyword(-2,0));
            keywordTable.put("footerr",new RtfKeyword(-2,0));
            keywordTable.put("footnote",new RtfKeyword(-2,0));
            keywordTable.put("ftncn",new RtfKeyword(-2,0));
            keywordTable.put("ftnsep",new RtfKeyword(-2,0));
            keywordTable.put("ftnsepc",new RtfKeyword(-2,0));
            keywordTable.put("header",new RtfKeyword(-2,0));
            keywordTable.put("headerf",new RtfKeyword(-2,0));
            keywordTable.put("headerl",new RtfKeyword(-2,0));
            keywordTable.put("headerr",new RtfKeyword(-2,0));
            keywordTable.put("info",new RtfKeyword(0,0));
            keywordTable.put("soutlvl",new RtfKeyword(0,0));
            keywordTable.put("operator",new RtfKeyword(-2,0));
            keywordTable.put("printim",new RtfKeyword(-2,0));
            keywordTable.put("private1",new RtfKeyword(-2,0));
            keywordTable.put("revtim",new RtfKeyword(-2,0));
            keywordTable.put("rxe",new RtfKeyword(-2,0));
            keywordTable.put("stylesheet",new RtfKeyword(0,0));
            keywordTable.put("subject",new RtfKeyword(-2,0));
            keywordTable.put("tc",new RtfKeyword(-2,0));
            keywordTable.put("title",new RtfKeyword(-2,0));
            keywordTable.put("txe",new RtfKeyword(-2,0));
            keywordTable.put("xe",new RtfKeyword(-2,0));
            
            /* escaped RTF chars */
            
            keywordTable.put("{",new RtfKeyword(-2,(int)'{'));
            keywordTable.put("}",new RtfKeyword(-2,(int)'}'));
            keywordTable.put("\\",new RtfKeyword(-2,(int)'\\'));
            
            // The list ids and levels use the property numbers 201 to 213 defined above.
            keywordTable.put("ls",new RtfKeyword(-2,IPROP_LSID));
            keywordTable.put("listid",new RtfKeyword(-2,IPROP_LISTID));
            keywordTable.put("ilvl",new RtfKeyword(-2,IPROP_ListLevel));
            keywordTable.put("jclisttab",new RtfKeyword(-2,IPROP_JCListTab));
            // List destinations use the same number for kind and property, for example listtable
            // gets 13 and 13, and listoverride gets 25 and 25.
            keywordTable.put("listtable",new RtfKeyword(13,13));
            keywordTable.put("list",new RtfKeyword(14,14));
            keywordTable.put("listlevel",new RtfKeyword(15,15));
            keywordTable.put("leveltext",new RtfKeyword(16,16));
            keywordTable.put("listoverridetable",new RtfKeyword(24,24));
            keywordTable.put("listoverride",new RtfKeyword(25,25));
            keywordTable.put("listtext",new RtfKeyword(20,20));
            keywordTable.put("levelnumbers",new RtfKeyword(17,17));
            
            // List template words use the list properties 35 to 39, all with kind -2.
            keywordTable.put("listtemplateid",new RtfKeyword(-2,IPROP_ListTemplateid) );
            keywordTable.put("listhybrid",new RtfKeyword(-2,IPROP_ListHybrid) );
            keywordTable.put("listsimple",new RtfKeyword(-2,IPROP_ListSimple) );
            keywordTable.put("levelnfc",new RtfKeyword(-2,IPROP_ListLevel_lnfc) );
            keywordTable.put("levelnfcn",new RtfKeyword(-2,IPROP_ListLevel_lnfcn) );
            
            // u, uc and ansicpg map to 300, 301 and 302.
            keywordTable.put("u",new RtfKeyword(-2,IPROP_UNICODE_CHAR) );
            keywordTable.put("uc",new RtfKeyword(-2,IPROP_ASCII_CHAR_COUNT) );
            keywordTable.put("ansicpg",new RtfKeyword(-2,IPROP_ANSI_CODEPAGE) );
        }
    }
    
    /**
     * Creates the set only when it is absent, then puts each name. A repeated put of the same key
     * replaces that entry, so the repeated rtf lines leave a single rtf entry and the set ends
     * with seven names.
     */
    private static void initAnsiKeywords(){
        if (ansiKeywords==null) {
            ansiKeywords=new Hashtable();
        }
        String k="ansi";
        ansiKeywords.put(k,k);
        k="pard";
        ansiKeywords.put(k,k);
        k="uc";
        ansiKeywords.put(k,k);
        k="paperw";
        ansiKeywords.put(k,k);
        k="paperh";
        ansiKeywords.put(k,k);
        k="lndscpsxn";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        k="rtf";
        ansiKeywords.put(k,k);
        
    }
    
}
