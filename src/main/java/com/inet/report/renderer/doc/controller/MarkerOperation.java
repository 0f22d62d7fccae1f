package com.inet.report.renderer.doc.controller;

/**
 * Base class for all operations used to mark processed objects.
 *
 */
public class MarkerOperation implements WriterKindProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutKind getWriterKind()
    {
        // The dispatcher has no case for Marker, so these must not reach OperationDispatcher.
        return LayoutKind.Marker;
    }

}
