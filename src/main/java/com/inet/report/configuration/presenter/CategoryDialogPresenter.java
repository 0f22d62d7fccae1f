/*
 * Supplies the dialog view for CategoryPresenter. The category-id constructor lets the superclass
 * call attachToView, which builds a CategoryViewImpl and remembers it, and refresh forwards to
 * that view.
 */
package com.inet.report.configuration.presenter;

import com.inet.config.Configuration;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.configuration.view.CategorieDialogContentPanel;
import com.inet.report.configuration.view.CategoryView;
import com.inet.report.configuration.view.CategoryViewImpl;

import java.awt.Window;

import javax.swing.JComponent;

public class CategoryDialogPresenter extends CategoryPresenter
{

    /**
     * Set during the superclass constructor through attachToView; because the field has no
     * initializer, that value is kept. It stays null for the link constructor, whose superclass
     * path builds its view directly, so refresh then does nothing.
     */
    private CategoryViewImpl configDialog;

    /**
     * {@inheritDoc}
     */
    public CategoryDialogPresenter( Configuration currentConfig, ConfigLink link, Window parent, CategoryView.Presenter parentPresenter, JComponent ref )
    {
        super( currentConfig, link, parent, parentPresenter, ref );
    }

    /**
     * {@inheritDoc}
     */
    public CategoryDialogPresenter( Configuration currentConfig, String categoryId, Window parent, int visibility )
    {
        super( parent, currentConfig, categoryId, visibility );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CategoryView attachToView( Window parent, CategorieDialogContentPanel panel, String label, String description, String icon, String helpKey, boolean readonly )
    {
        configDialog = new CategoryViewImpl( parent, panel, this, description, icon, label, helpKey, readonly );
        return configDialog;
    }

    @Override
    public void refresh()
    {
        if( configDialog != null )
        {
            configDialog.refresh();
        }

    }
}
