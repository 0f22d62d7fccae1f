/*
 * Runs a configuration category dialog by loading its properties into a ClientModel, building the
 * view and answering the view's dialog callbacks. The category constructor builds the view through
 * the subclass's createView, while the link constructor builds a CategoryViewImpl itself.
 * Registered renderers are refreshed after construction and after each successful save. Saving
 * sends only the modified properties to ConfigurationEditHandler and applies them to the model
 * only when no messages come back.
 */
package com.inet.report.configuration.presenter;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.client.ClientModel;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.configuration.renderer.PropertyRenderer;
import com.inet.report.configuration.view.CategoryDialogContentPanel;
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
 * The presenter of a category.
 *
 */
public abstract class BasePresenter implements CategoryView.DialogContext 
{
	private final Configuration configuration;
	private ClientModel clientModel;
	private CategoryView view;
	private Set<PropertyRenderer> renderers = new HashSet<PropertyRenderer>();
	private CategoryView.DialogContext parentListener;
    private final int visibility;
	/**
	 * Called from the superclass constructor before the subclass's own field initializers run, so
	 * an implementation must not rely on subclass fields being set.
	 */
	protected abstract CategoryView createView(Window parent,
			CategoryDialogContentPanel exportDialogBase, String label,
			String description, String iconURL, String propertyHelpKey, boolean readonly);

	/**
	 * This is the creator if open a category.
	 * @param dialog the parent window
	 * @param config the configuration
	 * @param key the category key 
     * @param visibility needed for {@link ConfigurationEditHandler}
	 */
	public BasePresenter( Window dialog, Configuration config, String key, int visibility )
	{
		this.configuration = config;
        this.visibility = visibility;
		ConfigCategory category = ConfigurationEditHandler.getCategory( config.getScope(), config.getName(), key, Locale.getDefault(), visibility);
		this.clientModel = new ClientModel( category );
		this.view = createView( dialog, new CategoryDialogContentPanel( category, this ), 
				category.getLabel(), 
				category.getDescription(), 
				category.getIcon(), category.getHelpKey() , category.isReadonly());
		// Refreshes the renderers that registered while the view was built, so they show the
		// current values.
		onCancel();
	}
	
	/**
	 * This is the creator if open a link.
	 * @param config the configuration
	 * @param link The link 
	 * @param dialog the parent window
	 * @param parent the listeners of the superclass
     * @param owner the caller
	 */
	public BasePresenter( Configuration config, ConfigLink link, Window dialog, CategoryView.DialogContext parent, JComponent owner )
	{
		this.configuration = config;
		this.parentListener = parent;
		// Link presenters save with a fixed visibility of 7, whatever the parent presenter uses.
		this.visibility = 7;

		clientModel = new ClientModel( link );
		CategoryDialogContentPanel panel = new CategoryDialogContentPanel( link, this );
		List<ConfigProperty<?>> properties = link.getProperties();
		// The link must hold at least one property, or get(0) throws; the read-only state comes
		// from the first property's category.
		view = new CategoryViewImpl( dialog, panel, this, "", null, null, null, properties.get(0).getParentCategory().isReadonly(),owner);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int save(boolean close) {
        // Computed once so that the same list is saved and counted in the return value.
        List<ConfigProperty> modifiedPropertiesToSave = clientModel.getModifiedPropertiesToSave();
        List msgs = ConfigurationEditHandler.save( configuration.getScope(), configuration.getName(), modifiedPropertiesToSave, visibility );
		// An empty message list means success; otherwise the errors are shown, the model stays
		// unchanged and -1 is returned.
		if( msgs.isEmpty() ) {
			clientModel.applyValues();
			// A link presenter refreshes the parent's renderers instead of its own, so the parent
			// dialog shows the saved values.
			if(parentListener!=null){
				parentListener.onCancel();
			} else {
				onCancel();
			}
			if(close) {
				view.hide();
			}
			// Returns the number of saved properties, for example 0 when nothing was modified.
			return modifiedPropertiesToSave.size();
		}
		view.showErrors(msgs);
		return -1;
	}

	/**
     * {@inheritDoc}
	 */
	@Override
	public boolean hasChanges() {
		return clientModel.getModifiedPropertiesToSave().size() > 0;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		clientModel.reset();
	}
	/**
	 * Show the view.
	 */
	public void show() {
		view.show();
	}

	/**
     * {@inheritDoc}
	 */
	@Override
	public void setRenderer(PropertyRenderer renderer) {
		renderers.add(renderer);	
	}

	/**
     * {@inheritDoc}
	 */
	@Override
	public void onCancel() {
		for(PropertyRenderer renderer: renderers) {
			renderer.refreshValue();
		}
	}

	/**
     * {@inheritDoc}
	 */
	@Override
	public void showLink(final ConfigLink link, final JComponent owner ) {
		CategoryEditPresenter categoryEditDialogPresenter = new CategoryEditPresenter( configuration, link, getWindow(view.getComponent()), this , owner);
		categoryEditDialogPresenter.show();
	}
	
	/**
	 * The view component may be the window itself or nested inside one; getWindowAncestor returns
	 * null when it is not in any window.
	 */
	private Window getWindow( Component c ) {
		if( c instanceof Window ) {
			return (Window)c;
		} else {
            return SwingUtilities.getWindowAncestor( c );
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEditable( boolean editable ) {
		if(view!=null) {
			// The dirty flag stays set while unsaved changes exist, even when editable is false.
			view.setDirty(editable || hasChanges());
		}
	}

}
