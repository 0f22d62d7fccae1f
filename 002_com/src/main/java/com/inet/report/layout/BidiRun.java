package com.inet.report.layout;

/**
 *
 * Einzelner Bidi-Run
 *
 */
public class BidiRun
{
    /**
     * The buffer passed to the constructor is kept, not copied, so appendRun and reverse also
     * change the caller's buffer.
     */
    StringBuffer text;

    int level;

    boolean marked;

    /**
     * c'tor
     * @param text text of run
     * @param level Bidi-level
     *
     */
    BidiRun(StringBuffer text, int level)
    {
        this.text = text;
        this.level = level;
    }

    /**
     * hänge Daten-String von anderem run an
     * @param run run to append 
     *
     */
    void appendRun(BidiRun run)
    {
        text.append(run.text);
    }

    /**
     * Umkehren 
     *
     */
    void reverse()
    {
        int start, end;
        // Chars are swapped in place from both ends. Empty or one-char text is left unchanged.
        for (start = 0, end = text.length() - 1; start < end;) {
            char v = text.charAt(start);
            text.setCharAt(start, text.charAt(end));
            text.setCharAt(end, v);
            start += 1;
            end -= 1;
        }
    }

    /**
    * Füge daten an anderem String an
    * @param text Daten kommen in diesen String
    * @param dxList -ignored
    *
    */
    void appendTo(StringBuffer text, StringBuffer dxList)
    {
        text.append(this.text);
    }
}
