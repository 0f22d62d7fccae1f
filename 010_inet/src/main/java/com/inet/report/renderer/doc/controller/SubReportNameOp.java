/*
 * Draws a named link for a group tree node when the fixed layout is written.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Writes a named link.
 */
class SubReportNameOp extends FixedLayoutOperation
{
    private final com.inet.report.GroupTreeNode subReport;

    SubReportNameOp(com.inet.report.GroupTreeNode subReport ) {
        this.subReport = subReport;
    }

    @Override
    void write( FixedSink writer ) throws ReportException
    {
        String key = subReport.getUrl();
        // An empty URL stays empty; otherwise the node id is put in front, so id 7 with URL "&x"
        // gives "instance=7&x".
        if( !key.isEmpty() )
        {
            key = "instance=" + subReport.getId() + key;
        }
        writer.drawLink(subReport.getLevel() + subReport.getKind(), subReport.getName(), key);
    }

    com.inet.report.GroupTreeNode getSubReport() {
        return subReport;
    }
}
