/*
 * Supplies the global, shared and private variable tables.
 */
package com.inet.report.formula;

public interface LocalVariableProvider {

    LocalVariableTable getGlobalVariables();

    LocalVariableTable getSharedVariables();

    LocalVariableTable getPrivateVariables();
}
