/*
 * Stretches each line of a justified container except its last to the container width. It widens
 * the chunk before every chunk whose text begins with a space, spreading integer remainders so the
 * extra widths add up to the free space.
 */
package com.inet.report.layout;

import java.util.ArrayList;

/**
 * Adjusts lines with justified alignment.
 *
 */
public final class LineJustifier extends LayoutRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean apply(LayoutContainer cont) throws LayoutException {
        if (cont.isJustified() && !cont.isLastLine()) {
            ArrayList<Chunk> cells = cont.getItems();
            int start, justified = 0, lastSize = 0, spaces = 0;
            start = cells.size();
            // A trailing text chunk that holds only whitespace is left out of both measuring and
            // stretching.
            if (start > 0) {
                Chunk item = cells.get(cells.size() - 1);
                if (item instanceof LayoutTextItem && ((LayoutTextItem)item).getText().trim().length() == 0) {
                    start--;
                }
            }
            // The last counted chunk's width is kept in lastSize. spaces uses the same test as the
            // loop below, so that loop divides only when spaces is at least 1.
            for (int i = 0; i < start; i++) {
                Chunk item = cells.get(i);
                if (i < start - 1) {
                    justified += item.getWidth();
                } else {
                    lastSize = item.getWidth();
                }
                if (i > 0 && item instanceof LayoutTextItem) {
                    String text = ((LayoutTextItem)item).getText();
                    if (startsWithSpace(text)) {
                        spaces++;
                    }
                }
            }

            // adjust the widths in front of each space
            float toJustify = cont.getWidth()  - justified - lastSize;
            float flex = 0;
            for (int i = 1; i < start; i++) {
                Chunk item = cells.get(i);
                Chunk prev = cells.get(i - 1);

                if (item instanceof LayoutTextItem) {
                    String text = ((LayoutTextItem)item).getText();
                    if (startsWithSpace(text)) {
                        // flex collects the fractional share per gap. With toJustify 10 and 3
                        // gaps, each gap gets 3 and flex grows by 1/3, so the third gap gets 4 and
                        // the total is 10.
                        flex += ((int)toJustify % spaces) / (float)spaces;
                        prev.setWidth((int)(prev.getWidth() + toJustify / (float)spaces) + (flex >= 1 ? (int)flex : 0));
                        if (flex >= 0) {
                            flex -= (int)flex;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks if a text starts with a space
     *
     * @param text text to test
     * @return true if text start with a space
     */
    private static boolean startsWithSpace(String text) {
        if (text != null && text.length() > 0 && text.charAt(0) == ' ') {
            return true;
        }
        return false;
    }

}
