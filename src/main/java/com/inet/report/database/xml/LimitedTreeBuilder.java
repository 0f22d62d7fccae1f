package com.inet.report.database.xml;

/**
 * An AbstractXmlParser that limits the reading to a maximum of rows.
 *
 */
public class LimitedTreeBuilder extends AbstractXmlParser {

    // number of ended elements that have children
    private int elementCount;

    /**
     * {@inheritDoc}
     */
    @Override
    void endElement() {
        // Only elements with children count toward the limit, so a row counts once and its leaf
        // cells do not.
        if( getCurrent().getChildCount() > 0 ){
            elementCount++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean hasMore() {
        // stop after 1000 elements with children
        return elementCount < 1000;
    }

}
