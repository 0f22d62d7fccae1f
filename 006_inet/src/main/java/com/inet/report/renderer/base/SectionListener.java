package com.inet.report.renderer.base;

import com.inet.report.Section;

/**
 * Listener for the start and the end of creating a section.
 *
 */
public interface SectionListener
{

    /**
     * Called at the beginning of the creation of a section.
     *
     * @param section The section
     */
    void sectionStarted( Section section );

    /**
     * Called at the end of the creation of a section.
     *
     * @param section The section
     */
    void sectionEnded( Section section );
}
