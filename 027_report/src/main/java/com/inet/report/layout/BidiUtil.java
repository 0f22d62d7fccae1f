/*
 * Reorders strings that contain characters from U+0590 to U+06FF (the Hebrew and Arabic blocks)
 * from logical to visual order. reorderBidi asks BidiHelper for one embedding level per character
 * and cuts the text into maximal runs of equal level. Runs holding Arabic letters become RtlRun
 * objects, which are shaped into the caller's buffer. The runs are then merged and reversed level
 * by level from the highest down and joined into the result. Null, empty or purely left-to-right
 * strings come back unchanged.
 */
package com.inet.report.layout;

import com.inet.report.list.ObjectList;

public final class BidiUtil {

    /**
     * Always calls reorderBidi with reorderMirroring set to true; the guard here repeats the one
     * inside reorderBidi.
     */
    private static String reorderIfRtl(String source, StringBuffer target) {
        if (source != null && source.length() != 0 && containsRtl(source)) {
            return reorderBidi(source, target, true);
        } else {
            return source;
        }
    }

    public static String reorderBidi(String source, StringBuffer target, boolean reorderMirroring) {
        if (source != null && source.length() != 0 && containsRtl(source)) {
            BidiHelper bd = new BidiHelper(source, (byte)-1);
            byte[] levels = bd.getLevels();
            // One level per character is required, because the run boundaries below index the
            // source string by level position.
            if (levels.length != source.length()) {
                throw new RuntimeException("invalid level data");
            } else {
                ObjectList runs = new ObjectList();
                int i = 0;
                byte curLevel = 0;
                // Splits the levels into maximal runs of equal level; levels 0,0,1,1,1 give runs
                // [0,2) at level 0 and [2,5) at level 1. A run is flagged Arabic if any of its
                // characters lies in U+0600 to U+06FF.
                while (i < levels.length) {
                    boolean arabic = isArabicChar(source.charAt(i));
                    curLevel = levels[i];
                    int end = i + 1;
                    while (end < levels.length && levels[end] == curLevel) {
                        if (!arabic) {
                            arabic = isArabicChar(source.charAt(end));
                        }
                        end++;
                    }
                    addRun(i, end, curLevel, arabic, source, runs, reorderMirroring);
                    i = end;
                }
                // Arabic runs are shaped before any reordering takes place.
                for (i = 0; i < runs.size(); i++) {
                    Object item = runs.get(i);
                    if (item instanceof RtlRun) {
                        if (reorderMirroring) {
                            ((RtlRun)item).shapeMirrored(target);
                        } else {
                            ((RtlRun)item).shape(target);
                        }
                    }
                }
                // For each level from the highest down, consecutive non-null runs at that level
                // are merged into the first of them and the merged entries are nulled. When a run
                // of another level follows, the group is reversed and lowered one level so it
                // joins the next pass. With runs A(0), B(1), C(2), pass 2 turns C into level 1 and
                // pass 1 merges B with C, giving A + reverse(B + C).
                int levelcount = maxLevel(runs);
                TextBuffer run = null;
                for (int level = levelcount; level > 0; level--) {
                    for (i = 0; i < runs.size(); i++) {
                        TextBuffer tb = (TextBuffer)runs.get(i);
                        if (tb != null) {
                            if (tb.level == level) {
                                if (run != null) {
                                    run.append(tb);
                                    runs.set(null, i);
                                } else {
                                    run = tb;
                                }
                            } else if (run != null) {
                                if (reorderMirroring) {
                                    run.reverse();
                                }
                                run.level--;
                                run = null;
                            }
                        }
                    }
                    // Closes a group that reaches the end of the run list.
                    if (run != null) {
                        if (reorderMirroring) {
                            run.reverse();
                        }
                        run.level--;
                        run = null;
                    }
                }
                // Entries set to null were merged into an earlier run and are skipped.
                StringBuffer buff = new StringBuffer();
                for (i = 0; i < runs.size(); i++) {
                    TextBuffer tb = (TextBuffer)runs.get(i);
                    if (tb != null) {
                        tb.appendTo(buff);
                    }
                }
                return buff.toString();
            }
        }
        return source;
    }

    public static String reorder(String source) {
        return reorderIfRtl(source, null);
    }

    private static boolean isArabicChar(char c) {
        if (c >= '\u0600' && c <= '\u06ff') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null text throws NullPointerException here; reorderBidi tests for null before calling
     * this.
     */
    public static boolean containsRtl(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isRtlChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRtlChar(char character) {
        if (character >= '\u0590' && character <= '\u06ff') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a run for text[start, end) and adds nothing for an empty range. At an odd level with
     * mirroring on, each character is replaced by BidiHelper.mirror.
     */
    private static void addRun(int start, int end, int level, boolean hasArabic, String text, ObjectList runs,
            boolean reorderMirroring) {
        if (runs == null) {
            throw new IllegalArgumentException("run list is null");
        }
        if (start >= end) {
            return;
        }
        // if level is odd and mirroring is reordered, get mirrored chars
        boolean literal = level % 2 == 1 && reorderMirroring;
        StringBuffer sb = new StringBuffer(end - start);
        char c;
        for (int i = start; i < end; i++) {
            c = text.charAt(i);
            if (literal) {
                c = BidiHelper.mirror(c);
            }
            sb.append(c);
        }
        // Arabic runs need shaping later, so they become RtlRun; all others are plain TextBuffer.
        if (hasArabic) {
            runs.add(new RtlRun(sb, level));
        } else {
            runs.add(new TextBuffer(sb, level));
        }
    }

    /**
     * Runs before any entry is nulled, so every cast finds a run. Returns 0 for an empty list.
     */
    private static int maxLevel(ObjectList runs) {
        int count = runs.size();
        int level = 0;
        for (int i = 0; i < count; i++) {
            TextBuffer tb = (TextBuffer)runs.get(i);
            if (tb.level > level) {
                level = tb.level;
            }
        }
        return level;
    }

}
