/*
 * Marker operation with no data and no draw method; only its Marker operation type and its class
 * identify it.
 */
package com.inet.report.renderer.doc.controller;

public class TotalPage implements DocumentOperation {

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.DocumentOperation#getOperationType()
     */
    @Override
    public OperationType getOperationType() {
        return OperationType.Marker;
    }
}
