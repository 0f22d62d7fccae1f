package com.inet.report.configuration.view;

import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.configuration.renderer.PropertyRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;

/**
 * View for editing one configuration category in a dialog. DialogContext is its presenter, and the
 * view delegates save, cancel, help links and refresh to it. save returns 0 if any value is
 * invalid and a value greater than 0 otherwise. The boolean tells the presenter whether to close
 * afterwards. setDirty controls whether the apply button is enabled.
 */
public interface CategoryView
{
	/**
	 * Presenter for {@link CategoryView}. A view will delegate all changes to this presenter.
	 */
	public static interface DialogContext 
	{
		

		/**
		 * All current properties will be saved to the Configuration. All changed and dirty properties will be saved,
		 * even if the value is invalid. If one of the values are invalid, the value #0 will be returned. If all dirty
		 * properties will be successful saved the value >0 will be returned.
		 * 
		 * @return 0 if there is an error, >0 otherwise.
		 */
		int save( boolean close );
		
		/**
		 * Close the presenter
		 */
		void close();

		/**
		 * Undo all changes made on the properties.
		 */
		void onCancel();
		
		/**
		 * Show the given link
		 * 
		 * @param link the link to show
		 * @param anchorComponent the component to place the link's view at
		 */
		void showLink( ConfigLink link, JComponent anchorComponent  );
		
		/**
		 * Refresh the editor and all renderer
		 */
		void refresh();

		/**
		 * Returns true if any changes are saved with the apply button.
		 * 
		 * @return true if any changes are saved with the apply button.
		 */
		boolean hasChanges();
		
		/**
		 * Enables/disables editor panel input components of the editor panels contained in this
		 * {@link DialogContext}
		 * 
		 * @param editable <code>true</code> to enable editor panel components; <code>false</code> disables them
		 */
		void setEditable( boolean editable );
		
		/**
		 * Set the renderer for the given property. If the renderer is <code>null</code> and a renderer for this property is assigned, the
		 * current renderer will be removed. The editor will be set to editable and set to the new <code>renderer</code>.
		 * 
		 * @param renderer the new renderer for the given property. <code>null</code> will remove the current renderer.
		 */
		void setRenderer( PropertyRenderer renderer );
	}  
	
    /**
     * Marks property as dirty. The apply button will be enabled.
     */
    void setDirty(boolean dirty);

	/**
	 * Hide the dialog
	 */
	public void hide();

	/**
	 * Show the dialog
	 */
	public void show();

	/**
	 * Return the dialog as Component
	 * 
	 * @return the dialog
	 */
	public Component getComponent();

	/**
	 * Show the saveErrors
	 * 
	 * @param saveErrors saveErrors to show 
	 */
	public void showErrors(List<String> saveErrors);
}
