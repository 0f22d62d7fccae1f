/*
 * A text sort key: hashing uses a collation hash of the text, and comparison with another text key
 * uses RowComparer.compareText, signed by the sort mode.
 */
package com.inet.report.rowsource;

public class RowSourceObject extends SortKey {

    private String text;
    private int hash = 0;

    @Override
	public Object getValue() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
	public int hashCode() {
        if (hash == 0) {
            hash = RowComparer.collationHash(text);
        }
        return hash;
    }

    @Override
	public boolean equals(Object value) {
        return compareValue(value, 0) == 0;
    }

    @Override
	public String toString() {
        // Text longer than 100 characters is cut to its first 100 for display.
        if (text.length() > 100) {
            return text.substring(0, 100);
        }
        return text;
    }

    @Override
	public int compareValue(Object right, int o) {
        if (right instanceof RowSourceObject) {
            return SortKey.signForMode(o) * RowComparer.compareText(text, ((RowSourceObject)right).text);
        }
        return RowComparer.compareValues(text, right, o);
    }
}
