package com.inet.report.config.structure;

/**
 * This interface provides the configuration structure
 * 
 */
public interface ConfigStructureProvider {

    /**
     * The method to define the structure of configuration items.
     * 
     * @param adm of type {@link StructureAdmin} the root object on which the structure is defined
     * @see {@link StructureAdmin#getInstance()}
     * @see {@link StructureAdmin#getGroup(String)}
     * @see {@link StructureAdmin#getConfigCategory(String)}
     * to define the configuration of properties at every level.
     */
    public void createConfigStructure( StructureAdmin adm );

    /**
     * This method is invoked when the {@link ConfigStructureProvider} is removed 
     * from the {@link StructureAdmin}. 
     */
    public void cleanUp();
    
}
