package com.inet.report.configuration.presenter;

import com.inet.config.Configuration;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.client.ClientModel;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.configuration.renderer.Renderer;
import com.inet.report.configuration.view.CategorieDialogContentPanel;
import com.inet.report.configuration.view.CategoryView;
import com.inet.report.configuration.view.CategoryViewImpl;

import java.awt.Component;
import java.awt.Window;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Handles the presentation layer of the category.
 */
public abstract class CategoryPresenter implements CategoryView.Presenter
{
    /**
     * Scope and name of this configuration are passed to every load and save call.
     */
    private final Configuration currentConfig; //The current config. Needed for its scope and name.

    private ClientModel clientModel; //The model which stores values, metadata and information's about the properties of the configuration.

    private CategoryView view; //the view that embeds the output of this presenter.

    private Set<Renderer> renderers = new HashSet<Renderer>(); //The list of all renderers which handles conditions-checks.

    private CategoryView.Presenter parentPresenter; //the parent presenter. Needed to update changes on parent linksLists after opening detail-dialog of the linksList.

    private final int visibility;

    /**
     * Creates a new Presenter for a category
     *
     * @param currentConfig The current config. Needed for its scope and name.
     * @param categoryId The name of the Cat.
     * @param parent The parent Component
     * @param visibility the flags that defines which config elements are visible
     */
    public CategoryPresenter( Window parent, Configuration currentConfig, String categoryId, int visibility )
    {
        this.currentConfig = currentConfig;
        this.visibility = visibility;
        ConfigCategory category = ConfigurationEditHandler.getCategory( currentConfig.getScope(), currentConfig.getName(), categoryId, Locale.getDefault(), visibility );
        clientModel = new ClientModel( category );

        this.view = attachToView( parent, new CategorieDialogContentPanel( category, this ), category.getLabel(), category.getDescription(), category.getIcon(), category.getHelpKey(),
                                  category.isReadonly() );
        // Run after attachToView because renderers register themselves through addRenderer while
        // the content panel is built.
        checkConditions(); //Now all renderers have been created and its conditions are set correctly.
    }

    /**
     * Creates a new Presenter for a category
     *
     * @param currentConfig The current config. Needed for its scope and name.
     * @param configLink The ConfigLink whose config details should be shown.
     * @param parent The parent Component
     */
    public CategoryPresenter( Configuration currentConfig, ConfigLink configLink, Window parent, CategoryView.Presenter parentPresenter, JComponent ref )
    {
        this.currentConfig = currentConfig;
        this.parentPresenter = parentPresenter;
        // Link dialogs use a fixed visibility of 7 instead of one passed in; checkConditions is
        // not run here.
        visibility = 7;

        clientModel = new ClientModel( configLink );
        CategorieDialogContentPanel contentPanel = new CategorieDialogContentPanel( configLink, this );

        // Read-only state comes from the parent category of the link's first property, so the link
        // must hold at least one property.
        view = new CategoryViewImpl( parent, contentPanel, this, "", null, null, null, ((ConfigProperty)configLink.getProperties().get( 0 )).getParentCategory().isReadonly(), ref );
    }

    /**
     * creates and returns the view.
     *
     * @param parent the view as parent.
     * @param panel panel to be shown in the super view
     * @param label label for view
     * @param description description for view
     * @param iconResource path to the icon
     * @param readonly true if readonly
     * @return the view instance
     */
    protected abstract CategoryView attachToView( Window parent, CategorieDialogContentPanel panel, String label, String description, String iconResource, String helpKey,
                                                  boolean readonly );

    /**
     * Saves all modifies Properties of the category.
     */
    @Override
    public int save( boolean closeView )
    {
        List modfiedProps = clientModel.getModifiedPropertiesToSave();
        // Errors from the save keep the edits in the client model so the user can correct them.
        List errors = ConfigurationEditHandler.save( currentConfig.getScope(), currentConfig.getName(), modfiedProps, visibility );
        if( !errors.isEmpty() )
        {
            view.setSaveErrors( errors );

            return -1; //Errors occurred in Server. Don't store values to current properties.
        }

        clientModel.applyValues();
        if( parentPresenter != null )
        {//This configCategory is a detailed Dialog of a linkskist
            //update the changes on parentconfigCategory properties.
            parentPresenter.checkConditions();
        }
        else
        {
            checkConditions();
        }
        if( closeView )
        {
            view.hide();
        }
        // Returns the number of saved properties, or -1 when the save reported errors.
        return modfiedProps.size();
    }

    @Override
    public boolean hasChanges() {
        return clientModel.getModifiedPropertiesToSave().size() > 0;
    }

    @Override
    public void close() {
        clientModel.reset(); //Clear all modifications.
    }

    @Override
    public void show()
    {
        view.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRenderer( Renderer renderer )
    {
        renderers.add( renderer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkConditions()
    {
        int result = 0; //One true is enough to show the whole Category_view.
        for( Renderer r : renderers )
        {
            // result becomes 1 once any renderer's condition holds and then stays 1; every
            // renderer is still asked, so each one evaluates its condition.
            result = (!r.checkCondition() && result == 0) ? 0 : 1;
        }
        if( result != 0 )
        {
            refresh();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openLink( ConfigLink link, JComponent ref )
    {
        //Just pass the result of the server as link to the next dialog.
        CategoryDialogPresenter presenter = new CategoryDialogPresenter( currentConfig, link, getWindow( view.asComponent() ), this, ref );
        presenter.show();
    }

    /**
     * Helper method that returns the current window.
     *
     * @param component to check
     * @return return the parent as window
     */
    private Window getWindow( Component component ) {
        if( component instanceof Window )
        {
            return (Window)component;
        }
        // Returns null if the component is not yet inside a window.
        return SwingUtilities.getWindowAncestor( component );

    }

    /**
     * Override this only to check if category has changes for tabs.
     *
     * @param b property has change
     */
    @Override
    public void onPropertyModified( boolean b )
    {
        if( view != null )
        {
            // The view stays dirty while any property of the category has unsaved changes, even if
            // this one does not.
            view.setDirty( b || this.hasChanges() );
        }
    }
}
