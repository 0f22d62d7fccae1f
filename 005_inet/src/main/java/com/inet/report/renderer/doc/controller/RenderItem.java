package com.inet.report.renderer.doc.controller;

import java.io.Serializable;

/**
 * This class describes the various RenderItems
 * <ul>
 * <li>{@link LayoutOperation}
 * <li>{@link TableOperation}
 * <li>{@link StyledOperation}
 * <li>{@link DocumentWriterOperation}
 * <li>{@link ValueOperation}
 * </ul>
 * Some RenderItems, like {@link Marker}, implement the interface themselves.
 */
public interface RenderItem extends Serializable
{

    /**
     * This method returns the {@link LayoutType} of a render operation.
     *
     * @return the layoutType
     */
    LayoutType getLayoutType();
}
