/*
 * Single shared, stateless operation that ends the current table on a TableRenderer; its layout
 * kind is the one StyledLayoutOperation defines.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

public class EndTableOperation extends StyledLayoutOperation {

    public static final EndTableOperation INSTANCE = new EndTableOperation();

    private EndTableOperation() {
        // singleton
    }

    @Override
    void applyToTable( TableRenderer document ) throws ReportException {
        document.endTable();
    }

    @Override
    public String toString() {
        return "EndTable";
    }
}
