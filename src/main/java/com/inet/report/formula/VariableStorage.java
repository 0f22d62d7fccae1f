package com.inet.report.formula;

import java.io.Serializable;

/**
 * A class to store all values of the variable scopes.
 *
 */
public class VariableStorage implements Serializable  {

    /**
     * Head of the list of current variable values.
     */
    final VariableValueNode valueHead = new VariableValueNode();

    /**
     * Head of a second list of variable values.
     */
    final VariableValueNode snapshotHead = new VariableValueNode();

}
