/*
 * Maps symbol names to integer indexes, keeping the first index given for a name and tracking the
 * largest index assigned so far.
 */
package com.inet.report.formula;

import java.util.HashMap;

final class SymbolIndex {
	
    private HashMap indexes;
    private int maxIndex;
    
    final int assignIndex(String key, int value) {
    	if(indexes.containsKey(key))
    		return indexOf(key);
    	if(maxIndex < value)
    		maxIndex = value;
    	indexes.put(key, new Integer(value));
		return value;    	
    }
    
    
    final int indexOf(String key) {
    	Integer i=(Integer)indexes.get(key);
    	// Unknown names yield -1.
    	if(i==null) return -1;
    	else return i.intValue();
    }
    
    

	SymbolIndex() {
		this.indexes=new HashMap();		
	}
}
