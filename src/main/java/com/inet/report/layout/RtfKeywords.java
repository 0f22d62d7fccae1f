/*
 * Maps RTF control words to a pair of ints, a group type and a value, held in a static table that
 * initKeywords fills once. typeOf and valueOf look a word up and return -1 for words not in the
 * table, while NONE marks a known word that has no type or no value. initKeywords must run before
 * either lookup, since both read the table without a null check. The same call fills skipWords,
 * which maps each listed word to itself.
 */
package com.inet.report.layout;

import java.util.Hashtable;

public class RtfKeywords {

    /**
     * Kept apart from the -1 returned for unknown words, so a caller can tell an unrecognised word
     * from one that carries no type or value.
     */
    static final int NONE = -2;

    /**
     * Group types returned by typeOf for the destination words registered with them.
     */
    static final int RTF = 1;

    static final int FONTDEF = 4;

    static final int FONT = 5;

    static final int COLORDEF = 6;

    /**
     * The list words below use the same number as both type and value, so listlevel gives 15 from
     * typeOf and from valueOf.
     */
    static final int LISTTABLE = 13;

    static final int LIST = 14;

    static final int LISTLEVEL = 15;

    static final int LISTLEVELTEXT = 16;

    static final int LISTLEVELNUMBERS = 17;

    static final int LIST_TEXT = 20;


    static final int LISTOVERRIDETABLE = 24;
    static final int LISTOVERRIDE = 25;

    
    
    /**
     * Both stay null until initKeywords runs.
     */
    private static Hashtable keywords;
    private static Hashtable skipWords;

    /**
     * type is read directly within the package; value only through valueOf.
     */
    int type;
    private int value;

    /**
     * Created only by initKeywords, one per table entry.
     */
    private RtfKeywords(int type, int value) {
        this.type = type;
        this.value = value;
    }

    /**
     * typeOf("fonttbl") gives FONTDEF (4), typeOf("fs") gives NONE (-2), and an unlisted word
     * gives -1.
     */
    static int typeOf(String word) {
        int result = -1;
        RtfKeywords h = (RtfKeywords) keywords.get(word);
        if (h != null) {
            result = h.type;
        }
        return result;
    }

    /**
     * valueOf("fs") gives 115, valueOf("rtf") gives NONE, an unlisted word -1. Values are not
     * unique: fc and cf both give 116, plain and } both 125, so a value alone does not identify
     * the word.
     */
    static int valueOf(String word) {
        int result = -1;
        RtfKeywords h = (RtfKeywords) keywords.get(word);
        if (h != null) {
            result = h.value;
        }
        return result;
    }

    /**
     * Synchronized and guarded by the null check, so repeated or concurrent calls fill the table
     * once; skipWords is filled first, inside the same lock.
     */
    static synchronized void initKeywords() {
        if (keywords == null) {
            keywords = new Hashtable();
            initSkipWords();	

            keywords.put("rtf", new RtfKeywords(RTF, NONE));

            // f is the only formatting word here with a group type as well as a value.
            keywords.put("f", new RtfKeywords(FONT, 114));
            keywords.put("fonttbl",
                            new RtfKeywords(FONTDEF, NONE));
            // Formatting, paragraph and color words carry NONE as type; callers read what they
            // need through valueOf.
            keywords.put("deff", new RtfKeywords(NONE, 100));
            keywords.put("froman", new RtfKeywords(NONE, 102));
            keywords.put("fcharset", new RtfKeywords(NONE, 110));
            keywords.put("fprq", new RtfKeywords(NONE, 111));

            keywords.put("fs", new RtfKeywords(NONE, 115));
            keywords.put("fc", new RtfKeywords(NONE, 116));
            keywords.put("b", new RtfKeywords(NONE, 117));
            keywords.put("i", new RtfKeywords(NONE, 118));
            keywords.put("ul", new RtfKeywords(NONE, 119));
            keywords.put("ulnone", new RtfKeywords(NONE, 120));
            keywords.put("strike", new RtfKeywords(NONE, 122));
            keywords.put("ql", new RtfKeywords(NONE, 20));
            keywords.put("plain", new RtfKeywords(NONE, 125));
            keywords.put("pard", new RtfKeywords(NONE, 31));
            keywords.put("qc", new RtfKeywords(NONE, 21));
            keywords.put("qr", new RtfKeywords(NONE, 22));
            keywords.put("qj", new RtfKeywords(NONE, 23));

            keywords.put("red", new RtfKeywords(NONE, 51));
            keywords.put("green", new RtfKeywords(NONE, 52));
            keywords.put("blue", new RtfKeywords(NONE, 53));
            keywords.put("colortbl", new RtfKeywords(COLORDEF, NONE));
            keywords.put("cf", new RtfKeywords(NONE, 116));

            keywords.put("li", new RtfKeywords(NONE, 3));
            keywords.put("lin", new RtfKeywords(NONE, 33));
            keywords.put("tx", new RtfKeywords(NONE, 34));
            keywords.put("ri", new RtfKeywords(NONE, 4));
            keywords.put("fi", new RtfKeywords(NONE, 5));
            keywords.put("cols", new RtfKeywords(NONE, 6));

            // The shape words share type 0 and value 16; info, soutlvl and stylesheet below also
            // have type 0, so typeOf gives the same result for all of them.
            keywords.put("shp", new RtfKeywords(0, 16));
            keywords.put("shpinst", new RtfKeywords(0, 16));
            keywords.put("shprslt", new RtfKeywords(0, 16));
            keywords.put("do", new RtfKeywords(0, 16));

            // The picture groups get their own types, 60 to 62; the size, scale and format words
            // that follow carry only values.
            keywords.put("shppict", new RtfKeywords(61, NONE));
            keywords.put("nonshppict", new RtfKeywords(62, NONE));
            keywords.put("pict", new RtfKeywords(60, NONE));
            keywords.put("picw", new RtfKeywords(NONE, 411));
            keywords.put("pich", new RtfKeywords(NONE, 412));
            keywords.put("picwgoal", new RtfKeywords(NONE, 413));
            keywords.put("pichgoal", new RtfKeywords(NONE, 414));
            keywords.put("picscalex", new RtfKeywords(NONE, 415));
            keywords.put("picscaley", new RtfKeywords(NONE, 416));
            keywords.put("jpegblip", new RtfKeywords(NONE, 402));
            keywords.put("wmetafile", new RtfKeywords(NONE, 401));
            keywords.put("emfblip", new RtfKeywords(NONE, 403));

            // pntext uses 22 as type and value; 22 is also the value of qr.
            keywords.put("pntext", new RtfKeywords(22, 22));

            // object and result are the only other words with their own group types, 64 and 65.
            keywords.put("object", new RtfKeywords(64, NONE));
            keywords.put("result", new RtfKeywords(65, NONE));

            keywords.put("paperw", new RtfKeywords(NONE, 9));
            keywords.put("paperh", new RtfKeywords(NONE, 10));
            keywords.put("margl", new RtfKeywords(NONE, 11));
            keywords.put("margr", new RtfKeywords(NONE, 12));
            keywords.put("margt", new RtfKeywords(NONE, 13));
            keywords.put("margb", new RtfKeywords(NONE, 14));
            keywords.put("landscape", new RtfKeywords(NONE, 19));

            keywords.put("par", new RtfKeywords(NONE, 30));
            keywords.put("line", new RtfKeywords(NONE, 40));
            keywords.put("\0x0a", new RtfKeywords(NONE, 10));
            keywords.put("\0x0d", new RtfKeywords(NONE, 10));

            keywords.put("tab", new RtfKeywords(NONE, 32));
            keywords.put("ldblquote", new RtfKeywords(NONE, 34));
            keywords.put("rdblquote", new RtfKeywords(NONE, 34));


            // bin and the document info, header, footer and footnote words share value 0; info,
            // soutlvl and stylesheet have type 0, the rest NONE.
            keywords.put("bin", new RtfKeywords(NONE, 0));
            // The asterisk word uses 10 as both type and value.
            keywords.put("*", new RtfKeywords(10, 10));
            keywords.put("'", new RtfKeywords(NONE, 1));
            keywords.put("author", new RtfKeywords(NONE, 0));
            keywords.put("buptim", new RtfKeywords(NONE, 0));
            keywords.put("comment", new RtfKeywords(NONE, 0));
            keywords.put("creatim", new RtfKeywords(NONE, 0));
            keywords.put("doccomm", new RtfKeywords(NONE, 0));

            keywords.put("footer", new RtfKeywords(NONE, 0));
            keywords.put("footerf", new RtfKeywords(NONE, 0));
            keywords.put("footerl", new RtfKeywords(NONE, 0));
            keywords.put("footerr", new RtfKeywords(NONE, 0));
            keywords.put("footnote", new RtfKeywords(NONE, 0));

            keywords.put("ftncn", new RtfKeywords(NONE, 0));
            keywords.put("ftnsep", new RtfKeywords(NONE, 0));
            keywords.put("ftnsepc", new RtfKeywords(NONE, 0));
            keywords.put("header", new RtfKeywords(NONE, 0));
            keywords.put("headerf", new RtfKeywords(NONE, 0));
            keywords.put("headerl", new RtfKeywords(NONE, 0));
            keywords.put("headerr", new RtfKeywords(NONE, 0));
            keywords.put("info", new RtfKeywords(0, 0));
            keywords.put("soutlvl", new RtfKeywords(0, 0));
            keywords.put("operator", new RtfKeywords(NONE, 0));
            keywords.put("printim", new RtfKeywords(NONE, 0));
            keywords.put("private1", new RtfKeywords(NONE, 0));
            keywords.put("revtim", new RtfKeywords(NONE, 0));
            keywords.put("rxe", new RtfKeywords(NONE, 0));
            keywords.put("stylesheet", new RtfKeywords(0, 0));
            keywords.put("subject", new RtfKeywords(NONE, 0));
            keywords.put("tc", new RtfKeywords(NONE, 0));
            keywords.put("title", new RtfKeywords(NONE, 0));
            keywords.put("txe", new RtfKeywords(NONE, 0));
            keywords.put("xe", new RtfKeywords(NONE, 0));

            // The escaped brace and backslash symbols are keyed by the character itself.
            keywords.put("{", new RtfKeywords(NONE, 123));
            keywords.put("}", new RtfKeywords(NONE, 125));
            keywords.put("\\", new RtfKeywords(NONE, 92));

            // List reference and formatting words carry values only; the list group words after
            // them also carry a type.
            keywords.put("ls", new RtfKeywords(NONE, 201));
            keywords.put("listid", new RtfKeywords(NONE, 202));
            keywords.put("ilvl", new RtfKeywords(NONE, 212));
            keywords.put("jclisttab", new RtfKeywords(NONE, 213));
            keywords.put("listtable", new RtfKeywords(LISTTABLE, 13));
            keywords.put("list", new RtfKeywords(LIST, 14));
            keywords.put("listlevel", new RtfKeywords(LISTLEVEL, 15));
            keywords.put("leveltext", new RtfKeywords(LISTLEVELTEXT, 16));
            keywords.put("listoverridetable", new RtfKeywords(LISTOVERRIDETABLE, 24));
            keywords.put("listoverride", new RtfKeywords(LISTOVERRIDE, 25));
            keywords.put("listtext", new RtfKeywords(LIST_TEXT, 20));
            keywords.put("levelnumbers", new RtfKeywords(LISTLEVELNUMBERS, 17));
            keywords.put("listtemplateid", new RtfKeywords(NONE, 35));
            keywords.put("listhybrid", new RtfKeywords(NONE, 38));
            keywords.put("listsimple", new RtfKeywords(NONE, 39));
            keywords.put("levelnfc", new RtfKeywords(NONE, 36));
            keywords.put("levelnfcn", new RtfKeywords(NONE, 37));
			
            // u, uc and ansicpg carry only the values 300 to 302.
            keywords.put("u", new RtfKeywords(NONE, 300));
            keywords.put("uc", new RtfKeywords(NONE, 301));
            keywords.put("ansicpg", new RtfKeywords(NONE, 302));
            
			
        }
    }

    /**
     * Creates the table on first use; each word is stored as its own value. A second call re-puts
     * the same words into the existing table.
     */
    private static void initSkipWords() {
        if (skipWords == null) {
            skipWords = new Hashtable();
        }
        String word = "ansi";
        skipWords.put(word, word);
        word = "pard";
        skipWords.put(word, word);
        word = "uc";
        skipWords.put(word, word);
        word = "paperw";
        skipWords.put(word, word);
        word = "paperh";
        skipWords.put(word, word);
        word = "lndscpsxn";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
        word = "rtf";
        skipWords.put(word, word);
    }
}
