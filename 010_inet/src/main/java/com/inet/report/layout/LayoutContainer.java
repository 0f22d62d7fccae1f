/*
 * Groups the LineMetrics2 entries that share one nesting level. The constructor takes its level
 * from the parent's startOffset plus one, or 0 without a parent, and stores itself as the parent's
 * rightStyle. addElement accepts only entries whose startOffset equals that level, and links each
 * one back through leftStyle.
 */
package com.inet.report.layout;

import java.util.Vector;

/**
 * Container for the elements of one nesting level. A container is created for a parent element and
 * holds elements with a level one deeper than the parent.
 */
public class LayoutContainer {

	private int counter = 0;
	int kind;
	int level;
	int type;
	LineMetrics2 parent;

	private Vector elements;

	LayoutContainer(LineMetrics2 parent, int kind, int type) {
		this.parent = parent;
		if (parent == null) {
			level = 0;
		} else {
			// For example, a parent with startOffset 2 gives a container at level 3.
			level = parent.startOffset + 1;
			parent.rightStyle = this;
		}
		elements = new Vector();
		this.kind = kind;
		this.type = type;
	}

	void addElement(LineMetrics2 element) {
		// An entry at the wrong level is rejected with an unchecked exception before it is stored,
		// so both links stay consistent.
		if (element.startOffset != level) {
			throw new RuntimeException("element level <> container level: "
					+ element.startOffset + ':' + level);
		}
		elements.addElement(element);
		element.leftStyle = this;
	}

	int size() {
		return elements == null ? 0 : elements.size();
	}

	LineMetrics2 lastElement() {
		int last = size() - 1;
		return last >= 0 ? (LineMetrics2) elements.elementAt(last) : null;
	}

	LineMetrics2 elementAt(int index) {
		if (elements == null) {
			throw new RuntimeException("elements is not initialized");
		}
		if (index < 0 || index >= elements.size()) {
			throw new RuntimeException("invalid index : " + index
					+ " size=" + elements.size());
		}
		return (LineMetrics2) elements.elementAt(index);
	}

	LineMetrics2 addEmptyElement() {
		LineMetrics2 em = new LineMetrics2();
		em.startOffset = level;
		em.empty = true;
		// An empty filler entry carries the container's kind in endOffset, and it is placed
		// through addElement so it gets the same back link.
		em.endOffset = kind;
		addElement(em);
		return em;
	}
}
