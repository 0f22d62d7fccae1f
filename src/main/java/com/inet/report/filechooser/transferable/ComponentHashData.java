package com.inet.report.filechooser.transferable;

import java.awt.Component;
import java.io.Serializable;

/**
 * Wrapper for an {@link Component} in drag and drop. Only the {@link Component#hashCode()} is provided.
 */
public class ComponentHashData implements Serializable {

    private int componentHash;

    public ComponentHashData(Component component) {
        super();
        // Only the hash is kept, so a null component throws here. FileDropHandler compares it with
        // the drop target's hashCode().
        this.componentHash = component.hashCode();
    }

    /**
     * Return the hash code of the extracted data
     * 
     * @return hash code
     */
    public int getHashCode() {
        return componentHash;
    }
}
