package com.inet.report.renderer.doc.controller;

/**
 * The operation belongs to one of the {@link LayoutKind}s.
 *
 */
public interface Operation {

    /**
     * @return the type this operation belongs to
     */
    public LayoutKind getLayoutType();

}
