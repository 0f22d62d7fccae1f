package com.inet.report.renderer.base;

import com.inet.report.Section;

/**
 * interface to detect when a section is prepared
 */
public interface SectionPreparer
{

    /**
     * This method is called to prepare the section.
     * 
     * @param section the section
     */
    void prepareSection( Section section );

    /**
     * This method is called directly before the rendering of the section is started.
     * 
     * @param section the section
     */
    void initSection( Section section );
}
