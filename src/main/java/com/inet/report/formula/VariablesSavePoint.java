/*
 * Holds the head nodes of two VariablesStore chains, one for global and one for shared variables,
 * in the shape that storeAll writes.
 */
package com.inet.report.formula;

import java.io.Serializable;

/**
 * Variable save point.
 */
public class VariablesSavePoint implements Serializable {
    private static final long serialVersionUID = -7259734025677689819L;
    final VariablesStore global = new VariablesStore();
	final VariablesStore shared = new VariablesStore();
}
