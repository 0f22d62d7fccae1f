package com.inet.report.renderer.doc.controller;

import java.io.Serializable;

/**
 * Marks a class that allows renderes to differentiate between them.
 *
 */
public interface DocumentKindProvider extends Serializable
{

    /**
     * Get the kind of this renderer
     *
     * @return the kind of this renderer
     */
    public WriterKind getKind();
}
