package com.inet.report.repository.filechooser.view;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.properties.FilePropertiesPanel;
import com.inet.report.repository.filechooser.search.SearchBar;
import com.inet.report.repository.filechooser.toolbar.ViewToolBar;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.TagListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Combined view of the resource views with a filter field and a properties
 * sidebar.
 *
 */
public class ResourceView extends JPanel implements TagListener{

	private ChooserView currentView;
	private ChooserView[] views;
	private final ChooserState context;
	private JPanel contentPanel;
	private SearchBar searchPanel;
	private final int mode;
	private JSplitPane splitPane;
	private boolean sidebarVisible = false;
	private ViewToolBar toolbar;
	
	private FilePropertiesPanel propertiesPanel;
	private JPanel mainPanel;
	private int sidebarWidth;
	private JTextField filterField;
	
	/**
	 * A simple view for folder content.
	 * 
	 * @param context
	 *            the filechooser state
	 * @param mode
	 *            the mode in which the filechooser is running
	 */
	public ResourceView(ChooserState context, int mode) {
		// Views are created before the UI is built, so both exist by the time the toolbar is
		// constructed with this panel.
		super(new BorderLayout());
		this.context = context;
		this.mode = mode;
		context.addTagListener(this);
		createViews();
		buildUi();	
	}

	private void buildUi() {
		toolbar = new ViewToolBar(context, this);
		add(toolbar, BorderLayout.NORTH);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		// A resize weight of 1 gives all extra width to the content side, so the sidebar keeps its
		// width when the window grows.
		splitPane.setResizeWeight(1);
		splitPane.setBorder(new EmptyBorder(5,0,0,0));
		
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(500, 400));
		searchPanel = new SearchBar(context);
		
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(5,0,0,0));
		
		final JLabel filterLabel = new JLabel(Messages.getText("filechooser.filter"));
		filterLabel.setBorder(new EmptyBorder(0,5,0,5));
		panel.add(filterLabel, BorderLayout.WEST);

		filterField = new JTextField();
		panel.add(filterField, BorderLayout.CENTER);

		// Every edit of the filter text is passed straight to the current view, so setView must
		// have been called before the field can be edited.
		filterField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateFilter();				
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateFilter();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateFilter();
			}

			private void updateFilter() {
				final String text = filterField.getText();
				currentView.setFilter(text);
			}

		});
	
		contentPanel.add(searchPanel, BorderLayout.NORTH);
		// The filter row is added only in open mode; in other modes the field still exists but is
		// never shown.
		if (mode == JFileChooser.OPEN_DIALOG) {
			contentPanel.add(panel, BorderLayout.SOUTH);
		}
		splitPane.add(contentPanel);
		propertiesPanel = new FilePropertiesPanel(context);
		final JScrollPane scrollArea = new JScrollPane(propertiesPanel);
		// A zero minimum size lets the divider collapse the sidebar completely.
		scrollArea.setMinimumSize(new Dimension(0, 0));
		scrollArea.setPreferredSize(new Dimension(200, 200));
		scrollArea.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				// Keeps the details toggle in step with manual dragging: the button counts as
				// selected only while the sidebar is wider than 50 pixels.
				toolbar.getToggleDetailsButton().setSelected(e.getComponent().getWidth() > 50);
			}
		});
		splitPane.add(scrollArea);

		mainPanel = new JPanel();
		mainPanel.setBorder(null);
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(splitPane, BorderLayout.CENTER);
		add(mainPanel, BorderLayout.CENTER);
		
		splitPane.resetToPreferredSizes();
		toolbar.initialize();
	}
	
	/**
	 * Hiding remembers the current sidebar width so that showing it again can restore that width.
	 */
	private void updateDividerLocation(){
		if (sidebarVisible){
			// Check if we should use the side bar's old width or the preferred size.
			if (sidebarWidth < 50 || (propertiesPanel.getWidth() > 0 && propertiesPanel.getWidth()<50)){
				sidebarWidth = propertiesPanel.getPreferredSize().width;
			}
			// The divider is measured from the left. For example, a split width of 700 and a
			// sidebar width of 200 put the divider at 500.
			splitPane.setDividerLocation(splitPane.getWidth() - sidebarWidth);
		} else {
			sidebarWidth = propertiesPanel.getWidth();
			splitPane.setDividerLocation(splitPane.getWidth());
		}
	}

	/**
	 * Creates all views: a detail view and a thumbnail view.
	 */
	private void createViews() {
		views = new ChooserView[2];
		views[0] = new DetailView(context, mode);
		views[1] = new ResourcePreviewView(context, mode);
	}

	/**
	 * The view must not be null. Selecting the current view again changes nothing.
	 */
	public void setView(ChooserView view) {
		if (view.equals(currentView)) {
			return;
		}
		if (currentView != null) {
			contentPanel.remove(currentView.getPanel());
		}
		this.currentView = view;
		contentPanel.add(currentView.getPanel(), BorderLayout.CENTER);
		contentPanel.validate();
		contentPanel.repaint();
	}

	/**
	 * Assures that the content of the resource view gets refreshed with this folder.
	 * 
	 * @param newFolder the folder whose content is going to be shown in the resource view.
	 */
	public void setFolder(DavFolder newFolder) {
		if(currentView!=null){
			currentView.setFolder(newFolder);
			// Reapplies the current filter text so that the new folder's content is filtered the
			// same way.
			final String text = filterField.getText();
			currentView.setFilter(text);
		}
	}

	/**
	 * @param view the index of the view
	 * @return the view with the given index
	 */
	public ChooserView getView(int view) {
		// Index 0 is the detail view and 1 is the preview view; any other index throws
		// ArrayIndexOutOfBoundsException.
		return views[view];
	}

	public ChooserView getCurrentView() {
		return currentView;
	}

	@Override
	public void tagsChanged(List tags) {
		// Any tag change shows the search bar again after onClose has hidden it.
		searchPanel.setVisible(true);
	}

	public void onClose() {
		searchPanel.setVisible(false);
	}

	/**
	 * Show or hide the sidebar.
	 * 
	 * @param visible
	 *            <code>true</code> if the sidebar should be shown
	 */
	public void setSidebarVisible(boolean visible) {
		this.sidebarVisible = visible;
		updateDividerLocation();
	}

	@Override
	public void requestFocus() {
		if (filterField == null || !filterField.isShowing()) {
			super.requestFocus();
		}
		filterField.requestFocus();
	}
}
