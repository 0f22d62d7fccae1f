/*
 * Maps RTF control words to two integers, a format code and an id, in a static table that
 * initKeywords fills once and that getValue and getCode read. Each entry is built from a word, a
 * type number, an optional flag, the format code, a group number and the id, but an instance keeps
 * only the format code and the id. Both lookups return -1 for a word not in the table, and no
 * stored format code or id equals -1, so callers can tell an unknown word from a known one.
 * initKeywords must run before either lookup, because both read the table without creating it.
 */
package com.inet.report.layout;

import java.util.Hashtable;

/**
 * Keyword table for RTF parsing.
 * 
 */
public final class RtfKeyword
{

    /**
     * Format code given at construction: -2 for most keywords, and 0 or a positive number for the
     * rest.
     */
    int value;
    /**
     * Id given at construction. Several words share one id, so an id alone does not identify a
     * word.
     */
    int code;

    /**
     * Only formatCode and id are kept, and word, type, optional and group are not stored. Two
     * entries that differ only in those four arguments therefore behave the same.
     */
    private RtfKeyword( String word, int type, boolean optional, int formatCode, int group, int id )
    {
        value = formatCode;
        code = id;
    }

    /**
     * Looks the word up and returns its format code, or -1 when the word is absent. For example,
     * "fonttbl" gives 4, "pard" gives -2 and an unlisted word gives -1. If initKeywords has not
     * run yet, the table is null and the lookup throws NullPointerException.
     */
    static int getValue( String word )
    {
        int ret = -1;
        RtfKeyword keyword;
        keyword = (RtfKeyword)keywords.get( word );
        if( keyword != null )
        {
            ret = keyword.value;
        }
        return ret;
    }

    /**
     * Same lookup as getValue, but returns the id. For example, "fs" gives 115, "rtf" gives -2 and
     * an unlisted word gives -1. Words that share an id, such as "fc" and "cf", give the same
     * result.
     */
    static int getCode( String word )
    {
        int ret = -1;
        RtfKeyword keyword;
        keyword = (RtfKeyword)keywords.get( word );
        if( keyword != null )
        {
            ret = keyword.code;
        }
        return ret;
    }

    /**
     * Maps each control word to its RtfKeyword. It stays null until initKeywords runs.
     */
    private static Hashtable keywords;
    /**
     * Maps each word to itself and is filled by initIgnoredWords.
     */
    private static Hashtable ignoredWords;

    /**
     * Builds both tables on the first call; the null check makes later calls return at once
     * without rebuilding. Because put replaces an existing mapping, a word listed twice keeps only
     * its last entry.
     */
    static void initKeywords()
    {
        if( keywords == null )
        {
            keywords = new Hashtable();

            // Called inside the same guard, so the ignored-word table is built once together with
            // the keyword table.
            initIgnoredWords();

            // Document and font-table words. "rtf" and "fonttbl" have a positive format code and
            // id -2, while "f" carries both a format code of 5 and an id of 114.
            String key = "rtf";
            keywords.put( key, new RtfKeyword( key, 0, false, 1, 1, -2 ) );
            key = "f";
            keywords.put( key, new RtfKeyword( key, 0, true, 5, 3, 114 ) );
            key = "fonttbl";
            keywords.put( key, new RtfKeyword( key, 0, false, 4, 1, -2 ) );

            // Font attribute words with format code -2 and distinct ids, so getCode is the lookup
            // that tells them apart.
            key = "deff";
            keywords.put( key, new RtfKeyword( key, 0, true, -2, 2, 100 ) );
            key = "froman";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 102 ) );
            key = "fcharset";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 110 ) );

            key = "fprq";
            keywords.put( key, new RtfKeyword( key, 2, true, -2, 2, 111 ) );
            key = "fs";
            keywords.put( key, new RtfKeyword( key, 2, true, -2, 2, 115 ) );
            key = "fc";
            keywords.put( key, new RtfKeyword( key, 0, true, -2, 2, 116 ) );
            // Character style switches with ids 117 to 122, skipping 121.
            key = "b";
            keywords.put( key, new RtfKeyword( key, 1, false, -2, 2, 117 ) );
            key = "i";
            keywords.put( key, new RtfKeyword( key, 1, false, -2, 2, 118 ) );
            key = "ul";
            keywords.put( key, new RtfKeyword( key, 1, false, -2, 2, 119 ) );
            key = "ulnone";
            keywords.put( key, new RtfKeyword( key, 1, false, -2, 2, 120 ) );
            key = "strike";
            keywords.put( key, new RtfKeyword( key, 1, false, -2, 2, 122 ) );
            // Paragraph alignment words use ids 20 to 23. "plain" and "pard", listed between them,
            // have their own ids.
            key = "ql";
            keywords.put( key, new RtfKeyword( key, 1, true, -2, 2, 20 ) );

            key = "plain";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 125 ) );
            key = "pard";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 31 ) );
            key = "qc";
            keywords.put( key, new RtfKeyword( key, 3, true, -2, 2, 21 ) );
            key = "qr";
            keywords.put( key, new RtfKeyword( key, 2, true, -2, 2, 22 ) );
            key = "qj";
            keywords.put( key, new RtfKeyword( key, 4, true, -2, 2, 23 ) );
            // The colour components red, green and blue take consecutive ids 51 to 53. "colortbl"
            // is a group-1 entry with format code 6 and id -2.
            key = "red";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 51 ) );
            key = "green";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 52 ) );
            key = "blue";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 53 ) );
            key = "colortbl";
            keywords.put( key, new RtfKeyword( key, 0, false, 6, 1, -2 ) );
            // Shares id 116 with "fc", so getCode returns the same number for both words.
            key = "cf";
            keywords.put( key, new RtfKeyword( key, 4, true, -2, 2, 116 ) );
            // Indent and tab words: "li", "ri" and "fi" use ids 3 to 5, while "lin" and "tx" use
            // 33 and 34.
            key = "li";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 3 ) );
            key = "lin";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 33 ) );
            key = "tx";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 34 ) );
            key = "ri";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 4 ) );
            key = "fi";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 5 ) );

            key = "cols";
            keywords.put( key, new RtfKeyword( key, 1, false, -2, 2, 6 ) );

            // shape destinations
            key = "shp";
            // The four shape words here share format code 0 and id 16, so both lookups give
            // identical results for each of them.
            keywords.put( key,
                    new RtfKeyword( key, 0, true, 0, 2, 16 ) );
            key = "shpinst";
            keywords.put( key, new RtfKeyword( key, 0, true, 0, 2, 16 ) );
            key = "shprslt";
            keywords.put( key, new RtfKeyword( key, 0, true, 0, 2, 16 ) );
            key = "do";
            keywords.put( key,
                    new RtfKeyword( key, 0, true, 0, 2, 16 ) );
            // Picture and shape-result destinations carry positive format codes from 60 to 62 and
            // id -2, the same pattern as "rtf" and "fonttbl".
            key = "shppict";
            keywords.put( key, new RtfKeyword( key, 0, true, 61, 1, -2 ) );
            key = "nonshppict";
            keywords.put( key, new RtfKeyword( key, 0, true, 62, 1, -2 ) );
            // picture
            key = "pict";
            keywords.put( key,
                    new RtfKeyword( key, 0, true, 60, 1, -2 ) );
            // Picture size and scale words use ids 411 to 416, and the picture format words that
            // follow use 401 to 403, all with format code -2.
            key = "picw";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 2, 411 ) );
            key = "pich";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 2, 412 ) );
            key = "picwgoal";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 413 ) );
            key = "pichgoal";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 414 ) );
            key = "picscalex";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 415 ) );
            key = "picscaley";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 416 ) );
            key = "jpegblip";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 402 ) );
            key = "wmetafile";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 401 ) );
            key = "emfblip";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 403 ) );

            // Takes 22 as both format code and id, so getValue and getCode agree for it.
            key = "pntext";
            keywords.put( key, new RtfKeyword( key, 0, true, 22, 1, 22 ) );

            // object content
            key = "object";
            // Object and result destinations, with format codes 64 and 65 and id -2.
            keywords.put( key, new RtfKeyword( key, 0, true, 64, 1, -2 ) );
            key = "result";
            keywords.put( key, new RtfKeyword( key, 0, true, 65, 1, -2 ) );

            // paper dimension and margins
            key = "paperw";
            // Page size and margin words use ids 9 to 14. The large first number is the type
            // argument, which the constructor drops, so only -2 and the id can be read back.
            keywords.put( key,
                    new RtfKeyword( key, 12240, false, -2, 2, 9 ) );
            key = "paperh";
            keywords.put( key,
                    new RtfKeyword( key, 15480, false, -2, 2, 10 ) );
            key = "margl";
            keywords.put( key,
                    new RtfKeyword( key, 1800, false, -2, 2, 11 ) );
            key = "margr";
            keywords.put( key,
                    new RtfKeyword( key, 1800, false, -2, 2, 12 ) );
            key = "margt";
            keywords.put( key,
                    new RtfKeyword( key, 1440, false, -2, 2, 13 ) );
            key = "margb";
            keywords.put( key,
                    new RtfKeyword( key, 1440, false, -2, 2, 14 ) );

            // Same pattern as the margin words, with id 19.
            key = "landscape";
            keywords.put( key,
                    new RtfKeyword( key, 1, true, -2, 2, 19 ) );

            // output of character
            key = "par";
            // Text output words. "par" and "line" are in group 2, while the entries below them up
            // to "rdblquote" are in group 0.
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 2, 30 ) );
            key = "line";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 2, 40 ) );
            // This key and the next are different string literals, and both map to id 10.
            key = "\0x0a";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 0, 10 ) );
            key = "\0x0d";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 0, 10 ) );
            // "tab" has id 32, and the two quote words after it share id 34.
            key = "tab";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 0, 32 ) );
            key = "ldblquote";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 0, 34 ) );
            key = "rdblquote";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 0, 34 ) );

            // other
            key = "bin";
            // "bin", "*" and "'" form group 4. "*" is the only one with a positive format code,
            // 10, which equals its id.
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 4, 0 ) );

            key = "*";
            keywords.put( key, new RtfKeyword( key, 0, false, 10, 4, 10 ) );
            key = "'";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 4, 1 ) );

            // ignored destinations
            key = "author";
            // Group-1 destinations with format code -2 and id 0. All of them share id 0 with
            // "bin", so getCode cannot tell any of these words apart.
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "buptim";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "comment";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "creatim";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "doccomm";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "footer";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "footerf";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "footerl";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "footerr";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "footnote";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "ftncn";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "ftnsep";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "ftnsepc";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "header";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "headerf";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "headerl";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "headerr";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            // "info", "soutlvl" and "stylesheet" differ from the neighbouring group-1 words only
            // by having format code 0 instead of -2.
            key = "info";
            keywords.put( key,
                    new RtfKeyword( key, 0, false, 0, 1, 0 ) );
            key = "soutlvl";
            keywords.put( key, new RtfKeyword( key, 0, false, 0, 1, 0 ) );
            key = "operator";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "printim";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "private1";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "revtim";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "rxe";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "stylesheet";
            keywords.put( key, new RtfKeyword( key, 0, false, 0, 1, 0 ) );
            key = "subject";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "tc";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "title";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "txe";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );
            key = "xe";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 1, 0 ) );

            // characters
            key = "{";
            // Escaped characters in group 0. "}" gets id 125, which is also the id of "plain".
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 0, 123 ) );
            key = "}";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 0, 125 ) );
            key = "\\";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 0, 92 ) );

            // list support
            key = "ls";
            // List reference words with ids 201, 202, 212 and 213 and format code -2.
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 201 ) );
            key = "listid";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 202 ) );
            key = "ilvl";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 212 ) );
            key = "jclisttab";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 213 ) );
            // List table destinations use the same number as format code and id (13 to 17, 20, 24
            // and 25), so getValue and getCode agree for them.
            key = "listtable";
            keywords.put( key, new RtfKeyword( key, 0, false, 13, 1, 13 ) );
            key = "list";
            keywords.put( key, new RtfKeyword( key, 0, false, 14, 1, 14 ) );
            key = "listlevel";
            keywords.put( key, new RtfKeyword( key, 0, false, 15, 1, 15 ) );
            key = "leveltext";
            keywords.put( key, new RtfKeyword( key, 0, false, 16, 1, 16 ) );
            key = "listoverridetable";
            keywords.put( key, new RtfKeyword( key, 0, false, 24, 1, 24 ) );
            key = "listoverride";
            keywords.put( key, new RtfKeyword( key, 0, false, 25, 1, 25 ) );
            key = "listtext";
            keywords.put( key, new RtfKeyword( key, 0, false, 20, 1, 20 ) );
            key = "levelnumbers";
            keywords.put( key, new RtfKeyword( key, 0, false, 17, 1, 17 ) );

            // List template and numbering-format words use ids 35 to 39.
            key = "listtemplateid";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 35 ) );
            key = "listhybrid";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 38 ) );
            key = "listsimple";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 39 ) );
            key = "levelnfc";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 36 ) );
            key = "levelnfcn";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 37 ) );

            // Unicode
            key = "u";
            // Unicode and code page words use ids 300 to 302. "uc" is also put in the ignored-word
            // table.
            keywords.put( key,
                    new RtfKeyword( key, 0, false, -2, 2, 300 ) );
            key = "uc";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 301 ) );
            key = "ansicpg";
            keywords.put( key, new RtfKeyword( key, 0, false, -2, 2, 302 ) );
        }
    }

    /**
     * Creates the ignored-word table if it is null, then puts each word with itself as the value.
     * It is called only from inside the initKeywords guard, so it runs once per build of the
     * keyword table.
     */
    private static void initIgnoredWords()
    {
        if( ignoredWords == null )
        {
            ignoredWords = new Hashtable();
        }

        // "pard", "uc", "paperw" and "paperh" are also keys in the keyword table, so a word can be
        // in both tables.
        String word = "ansi";
        ignoredWords.put( word, word );
        word = "pard";
        ignoredWords.put( word, word );
        word = "uc";
        ignoredWords.put( word, word );
        word = "paperw";
        ignoredWords.put( word, word );
        word = "paperh";
        ignoredWords.put( word, word );
        word = "lndscpsxn";
        ignoredWords.put( word, word );

        // Hashtable holds one mapping per key, so these repeated puts leave a single "rtf" entry.
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
        word = "rtf";
        ignoredWords.put( word, word );
    }
}
