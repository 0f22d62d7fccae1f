package com.inet.report.formula;

import java.io.Serializable;

/**
 * The variable are saved as a linked List in a temporarily {@link #local local} and {@link #global global} version.
 *
 */
public class VariablePair implements Serializable {

    private static final long serialVersionUID = -7259734025677689819L;

    /**
     * Both chain heads are final and created with the pair, so callers fill them in place.
     */
    final  VariableNode local = new VariableNode();

    final  VariableNode global = new VariableNode();
    
}
