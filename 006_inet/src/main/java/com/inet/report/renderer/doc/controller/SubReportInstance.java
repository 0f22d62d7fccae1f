/*
 * Captures sub-report link data from a render context when built, and when rendered passes index,
 * name and instance text to the painting renderer as a hyperlink.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.RenderContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PaintingRenderer;

class SubReportInstance extends PaintingOp
{
    private int    index;

    private int    instance;
    private String name;
    private String instanceText;

    SubReportInstance( RenderContext context )
    {
        // The index is the context's start index shifted by its index offset.
        index = context.getStartIndex() + context.getIndexOffset();
        name = context.getName();
        instance = context.getInstance();
        instanceText = context.getInstanceSuffix();
        // An empty suffix stays empty; otherwise the instance number is prepended, e.g. instance 3
        // with suffix "&x" gives "instance=3&x".
        if( !instanceText.isEmpty() )
        {
            instanceText = "instance=" + instance + instanceText;
        }
    }

    @Override
    void render( PaintingRenderer pr ) throws ReportException
    {
        pr.addHyperlink( index, name, instanceText );
    }

    int getInstance()
    {
        return instance;
    }

}
