package com.inet.report.repository.filechooser;

import java.util.List;

/**
 * Called when the user selects or creates new tags.
 * 
 */
public interface TagListener
{

    /** Signal that the selected tags have changed. */
    public void tagsChanged( List tags );

    /** Signal that tag selection is complete. */
    public void onClose();

}
