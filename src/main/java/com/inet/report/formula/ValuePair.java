package com.inet.report.formula;

import java.io.Serializable;

/** Storage of two {@link LinkedValue} references. */
public class ValuePair implements Serializable {

	/**
	 * Both links are final and created with the pair, so they are never null.
	 */
	final LinkedValue first = new LinkedValue();
	final LinkedValue second = new LinkedValue();
}
