/*
 * Holds page width, left and right margins and gaps, a minimum width, an active flag and a list of
 * integers. These come either from constructor arguments or from attributes read by parse.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds the parsed page layout settings.
 * 
 */
public class PageLayout extends XmlElementReader {

    private int pageWidth, marginLeft, marginRight, gapLeft, gapRight, minWidth;

    private List<Integer> values = new ArrayList<Integer>();

    /**
     * Stays true until parse reads an active attribute that is not the text true.
     */
    private boolean active = true;

    public PageLayout() {
        this(11907, 75, 75, 75, 75, 75);
    }

    public PageLayout(int pageWidth, int marginLeft, int marginRight, int gapLeft, int gapRight, int minWidth) {
        this.pageWidth = pageWidth;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.gapLeft = gapLeft;
        this.gapRight = gapRight;
        this.minWidth = minWidth;
    }

    @Override
    public void parse(Element element) {
        pageWidth = Integer.parseInt(AttributeName.getValue(element, AttributeName.pageWidth));
        marginLeft = Integer.parseInt(AttributeName.getValue(element, AttributeName.marginLeft));
        marginRight = Integer.parseInt(AttributeName.getValue(element, AttributeName.marginRight));
        gapLeft = Integer.parseInt(AttributeName.getValue(element, AttributeName.gapLeft));
        gapRight = Integer.parseInt(AttributeName.getValue(element, AttributeName.gapRight));
        minWidth = Integer.parseInt(AttributeName.getValue(element, AttributeName.minWidth));
        active = Boolean.parseBoolean(AttributeName.getValue(element, AttributeName.active));

        // semicolon separated list of integers
        String b = AttributeName.getValue(element, AttributeName.value);
        // An empty value keeps the current list, so a second parse without values leaves the
        // earlier ones in place.
        if (b.length() > 0) {
            this.values = new ArrayList<Integer>();
            // For example "100;250" gives [100, 250]. Trailing empty parts are dropped by split,
            // but an empty part elsewhere or a part with spaces throws NumberFormatException.
            String[] r = b.split(";");
            for (String rs : r) {
                this.values.add(Integer.valueOf(rs));
            }
        }
    }
}
