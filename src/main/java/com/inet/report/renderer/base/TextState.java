package com.inet.report.renderer.base;

import com.inet.report.Text;

/**
 * The State for a rendered text elment
 */
public class TextState extends ElementState<Text>
{

    /**
     * @param parent the parent section state
     * @param el the element
     */
    public TextState( SectionState parent, Text el )
    {
        // Adds no state of its own; it only fixes the model type to Text.
        super( parent, el );
    }

}
