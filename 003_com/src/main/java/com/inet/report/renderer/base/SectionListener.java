package com.inet.report.renderer.base;

import com.inet.report.Section;

/**
 * A listener for the rendering of a section.
 */
public interface SectionListener {

    /**
     * Called before a section is rendered.
     * 
     * @param section the section to render.
     */
    public void onSectionStart( Section section );

    /**
     * Called after a section was rendered.
     * 
     * @param section the rendered section.
     */
    public void onSectionEnd( Section section );
}
