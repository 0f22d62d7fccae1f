package com.inet.report.configuration.presenter;

import com.inet.report.config.Configuration;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.configuration.view.CategoryDialogContentPanel;
import com.inet.report.configuration.view.CategoryView;
import com.inet.report.configuration.view.CategoryViewImpl;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * The presenter of the category view.
 *
 */
public class CategoryEditPresenter extends BasePresenter
{

    private CategoryViewImpl view2;

    /**
     * @param config the configuration
     * @param name name of the selected configuration
     * @param parent the parent window
     * @param visibility needed for {@link com.inet.report.config.ConfigurationEditHandler}
     */
    public CategoryEditPresenter( Configuration config, String name, Window parent, int visibility )
    {
        super( parent, config, name, visibility );
    }

    /**
     * @param config the configuration
     * @param link the link
     * @param dialog the parent window
     * @param parent listener of the superclass
     * @param owner the caller
     */
    public CategoryEditPresenter( Configuration config, ConfigLink link, Window dialog, CategoryView.DialogContext parent, JComponent owner )
    {
        super( config, link, dialog, parent, owner );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CategoryView createView( Window parent, CategoryDialogContentPanel contentPanel, String label, String description, String iconURL,
                                       String propertyHelpKey, boolean readonly )
    {
        this.view2 = new CategoryViewImpl( parent, contentPanel, this, description, iconURL, label, propertyHelpKey, readonly );
        return view2;
    }

    /**
     * Refresh the view, for example if the language has changed.
     */
    @Override
    public void refresh()
    {
        if( this.view2 != null )
        {
            // may be null if the panel is not displayed
            this.view2.refresh();
        }
    }
}
