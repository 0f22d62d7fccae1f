package com.inet.report.layout;

import com.inet.lib.list.ObjectList;

/**
 *
 * Einige Hilfsmethoden für BiDi-Algorithmus
 *
 */
public class BidiUtils
{

    /**
     * Wende den Algorithmus an, wenn die Zeile nicht leer ist und wenn es
     * rechts-orientiertes Zeichen enthält */
    public static String reorderBidiLine(String line, StringBuffer dxList)
    {
        if (line == null || line.length() == 0) {
            return line;
        }
        if (BidiUtils.containsRtl(line)) {
            return reorderBidi(line, dxList, true);
        }
        return line;
    }

    /**
     * Wende den Bidi-Algorithmus auf den String line an.
     *
     * @param line Zeile mit bidirektionalem Text
     * @param dxList Gliederliste
     * @param last
     * @return modifizierter String
     */
    public static String reorderBidi(String line, StringBuffer dxList, boolean last)
    {
        if (line == null || line.length() == 0) {
            return line;
        }

        if (!containsRtl(line)) {
            return line;
        }
        // Runs are built by char index, so exactly one level per char is required.
        byte[] bidiLevels = new BidiAlgorithm(line, (byte)-1).getLevels();
        if (bidiLevels.length != line.length()) {
            throw new IllegalStateException("invalid level data");
        }
        int levPtr = 0;
        // Erzeuge Runs der unicodes nach unterschiedlichen Bidi-Leveln
        ObjectList runs = new ObjectList();
        // Consecutive chars with equal level are grouped into one run. A run becomes an RtlBidiRun
        // when any of its chars is in 0x0600–0x06FF.
        while (levPtr < bidiLevels.length) {
            boolean arabic = isArabic(line.charAt(levPtr));
            int charIndex = levPtr, currentLevel = bidiLevels[levPtr];
            while (++levPtr < bidiLevels.length && bidiLevels[levPtr] == currentLevel) {
                if (!arabic) {
                    arabic = isArabic(line.charAt(levPtr));
                }
            }
            addRun(charIndex, levPtr, currentLevel, arabic, line, runs, last);
        }
        if (runs != null) {
            for (int i = 0; i < runs.size(); i++) {
                Object cur = runs.elementAt(i);
                // RTL runs are prepared before merging, while each run still holds only its own
                // text.
                if (cur instanceof RtlBidiRun) {
                    if (last) {
                        ((RtlBidiRun)cur).prepareMirrored(dxList);
                    } else {
                        ((RtlBidiRun)cur).prepareLogical(dxList);
                    }
                }
            }
        }

        // Fuer alle Level ..
        BidiRun levelRun = null;
        // Passes go from the highest level down to 1. In each pass, adjacent runs at level i are
        // merged into the first one and their slots are set to null. When last is set, the merged
        // run is reversed; in every case it drops one level so it can merge again on the next
        // pass. Example with run levels 0,1,2,1: pass 2 reverses run 2, pass 1 merges runs 1–3 and
        // reverses them, and run 0 stays first.
        int maxLevel = maxLevel(runs);
        for (int i = maxLevel; i > 0; i--) {
            for (int j = 0; j < runs.size(); j++) {
                BidiRun run = (BidiRun)runs.elementAt(j);
                // Nulled slots are skipped, so runs separated only by merged-away entries still
                // count as adjacent.
                if (run == null) {
                    continue;
                }
                if (run.level == i) {
                    if (levelRun != null) {
                        levelRun.appendRun(run);
                        runs.setElementAt(null, j);
                    } else {
                        levelRun = run;
                    }
                } else if (levelRun != null) {
                    // Without last, runs are merged and relevelled but keep their logical char
                    // order.
                    if (last) {
                        levelRun.reverse();
                    }
                    levelRun.level -= 1;
                    levelRun = null;
                }
            }
            // This closes a sequence that reaches the end of the list.
            if (levelRun != null) {
                if (last) {
                    levelRun.reverse();
                }
                levelRun.level -= 1;
                levelRun = null;
            }
        }

        StringBuffer rs = new StringBuffer();
        for (int i = 0; i < runs.size(); i++) {
            BidiRun run = (BidiRun)runs.elementAt(i);
            if (run != null) {
                run.appendTo(rs, dxList);
            }
        }
        return rs.toString();
    }

    /**
     * Same as reorderBidiLine with no dxList.
     */
    public static String reorderBidiText(String text)
    {
        return reorderBidiLine(text, null);
    }

    /**
     * Ist dieses Zeichen rechtsseitig / Arabisch?
     * @param ch char to test
     * @return true - rtl, false - normal
     */
    private static boolean isArabic(char ch)
    {
        if (ch >= 0x0600 && ch <= 0x06FF) {
            return true;
        }
        return false;
    }

    /**
     * @param text - text to check
     * @return true, if Dev...
     */
    public static boolean containsDevanagari(String text)
    {
        // text must not be null.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isDevanagari(c)) {
                return true;
            }
        }
        return false;

    }

    private static boolean isDevanagari(char ch)
    {
        if (ch >= 0x0900 && ch <= 0x097F) {
            return true;
        }
        return false;
    }

    /**
     * hat der String irgendwelche rechtsseitigen Zeichen?
     * @param string zu testender String
     * @return true/false
     */
    public static boolean containsRtl(String string)
    {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (isRtl(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hilfsmethode zum Testen, ob ein Zeichen einen rtl-String verursachen
     * koennte: ([0x0590...0x05FF]) or [0x0600...0x06FF] 0590 - 05FF: hebraeisch
     * - Aramaic 0600 - 06FF: arabisch
     *
     * @param ch das Zeichen
     * @return true/false
     */
    private static boolean isRtl(char ch)
    {
        if (ch >= 0x0590 && ch <= 0x06FF) {
            return true;
        }
        return false;
    }

    /**
     * erzeugt einen oder mehrere Runs fuer die Unicodes aus dem String und
     * einem bestimmten Level Wenn das Level ungleich ist, (hebraeisch /
     * arabisch) wird der Run aus Bidi-Algorithmus gespiegelt
     */
    private static void addRun(int idx, int breakIdx, int bidiLevel, boolean hasArabic, String text, ObjectList result,
            boolean mirror)
    {
        if (result == null) {
            throw new IllegalArgumentException("run list is null");
        }
        // An empty index range adds no run.
        if (idx >= breakIdx) {
            return;
        }
        // Odd levels are right-to-left.
        boolean rtl = bidiLevel % 2 == 0 ? false : true;

        // Each char of an RTL run is replaced by its mirror only when mirror is set. The order of
        // the runs is changed later.
        if (rtl && mirror) {
            StringBuffer b = new StringBuffer(breakIdx - idx);
            for (int i = idx; i < breakIdx; i++) {
                char a = text.charAt(i);
                a = BidiAlgorithm.getMirror(a);
                b.append(a);
            }
            result.addElement(hasArabic ? new RtlBidiRun(b, bidiLevel) : new BidiRun(b, bidiLevel));
        } else {
            // nur Substring - unveraendert
            result.addElement(hasArabic ? new RtlBidiRun(new StringBuffer(text.substring(idx, breakIdx)), bidiLevel)
                    : new BidiRun(new StringBuffer(text.substring(idx, breakIdx)), bidiLevel));
        }
    }

    /**
     * @return idx des groessten Level
     */
    private static int maxLevel(ObjectList result)
    {
        // The maximum starts at 0, so a list of only level-0 runs gives 0 and the reorder loop
        // does nothing. This must run before any slot is set to null.
        int r = 0;
        for (int i = 0; i < result.size(); i++) {
            BidiRun item = (BidiRun)result.elementAt(i);
            if (item.level > r) {
                r = item.level;
            }
        }
        return r;
    }
}
