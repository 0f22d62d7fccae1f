package com.inet.report.renderer.base;

import com.inet.report.Section;

/**
 * A listener that gets notified about started and ended sections.
 */
public interface SectionListener
{
    /**
     * The given section is started.
     *
     * @param section the section
     */
    void sectionStarted( Section section );

    /**
     * The given section is finished.
     *
     * @param section the section
     */
    void sectionEnded( Section section );
}
