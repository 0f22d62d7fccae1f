/*
 * Holds the three runner-level variable collections, global, shared and store, that variable
 * references resolve against.
 */
package com.inet.report.formula;

import java.io.Serializable;

/**
 * Variable storage
 */
public final class VariableReferences implements Serializable, IVariableReferences {
    /**
     * Created at the declaration, so both constructors give a fresh, empty global collection.
     */
    private final Variables varGlobal  = new Variables();
    private final Variables varShared;
	private final Variables varStore;
    
    public VariableReferences() {
        varShared = new Variables();
        varStore = new Variables();
    }
    
	public VariableReferences(VariableReferences base) {
		// shared and store variables are taken over, global variables are new
		varShared = base.varShared;
		varStore = base.varStore;
	}

	public Variables getGlobal() {
	    return varGlobal;
	}
	
	public Variables getShared() {
	    return varShared;
	}
	
	public Variables getStore() {
	    return varStore;
	}
}
