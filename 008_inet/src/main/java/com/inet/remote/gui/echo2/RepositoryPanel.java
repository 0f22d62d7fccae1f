package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;

import echopointng.TableEx;
import echopointng.table.DefaultSortableTableModel;
import echopointng.table.TableActionEventEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.TableModelEvent;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.TableLayoutData;
import nextapp.echo2.app.table.DefaultTableCellRenderer;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 *Panel for the configuration of repositories.
 *
 */
public class RepositoryPanel extends Grid{

	
	/*
	 * Special column indexes
	 */
	private static int statusColumn = 2;
	/**
	 * The column indexes must match the order used by getColumnClass, getColumnName and
	 * addRepository: activate 0, location 1, status 2.
	 */
	static int locationColumn = 1;
	private static int activateColumn = 0;
	
	/*
	 * MessageBundle for Localization
	 */
	final MessageBundle localizer;
	
	/*
	 * buttons for the table
	 */
	private Button addButton, deleteButton, editButton, revalidateButton;
	
	/*
	 * Objects for the table
	 */
	RepositoryTableModel model;
	TableEx table;
	
	/*
	 * Header List for the table
	 */
	private static Vector headers = new Vector();
	
	
	/*
	 * HashMap with all active searches. Each table row, that is under
	 * investigation will be saved here.
	 */
	private HashMap activeSearches = new HashMap();
	
	/**
	 * Creates a Repository Panel with the table of repositories and the Buttons
	 * for adding, deleting, editing and revalidating the repositories. 
	 * 
	 */
	public RepositoryPanel(MessageBundle abundle){
		this.localizer = abundle;
		
		/*
		 * Initialize all Headers for the table
		 */
		headers.add(localizer.getText("Repository.table.activate"));
		headers.add(localizer.getText("Repository.table.location"));
		headers.add(localizer.getText("Repository.table.status"));
		
		/*
		 * set Width, alignments and insets
		 */
		this.setWidth(new Extent(100, Extent.PERCENT));
		this.setInsets(new Insets(0, 5));
		
		this.setColumnWidth(0, new Extent(5, Extent.PERCENT));
		this.setColumnWidth(1, new Extent(95, Extent.PERCENT));
		
		//initialize all needed LayoutData
		GridLayoutData gridLayoutData = new GridLayoutData();
		// The span of 2 makes the button row and the table fill both grid columns, which are 5%
		// and 95% wide.
		gridLayoutData.setColumnSpan(2);
		
		//Initialize row for add, delete, edit and revalidate buttons
		Row row = new Row();
		row.setLayoutData(gridLayoutData);
		this.add(row);
		
		//initialize the add Button
		addButton = new Button(CategorySelectPane.getIcon("pattern_add_16.gif"));
		addButton.setToolTipText(localizer.getText("Repository.addRepository.desc"));
		addButton.setDisabledIcon(CategorySelectPane.getIcon("pattern_add_16_disabled.gif"));
		row.add(addButton);
		
		//initialize the delete Button
		deleteButton = new Button(CategorySelectPane.getIcon("delete_16.gif"));
		deleteButton.setToolTipText(localizer.getText("Repository.deleteRepository.desc"));
		deleteButton.setDisabledIcon(CategorySelectPane.getIcon("delete_16_disabled.gif"));
		deleteButton.setEnabled(false);
		row.add(deleteButton);
		
		//initialize the edit Button
		editButton = new Button(CategorySelectPane.getIcon("edit_16.gif"));
		editButton.setToolTipText(localizer.getText("Repository.editRepository.desc"));
		editButton.setDisabledIcon(CategorySelectPane.getIcon("edit_16_disabled.gif"));
		editButton.setEnabled(false);
		row.add(editButton);
		
		//initialize the revalidate Button
		revalidateButton = new Button(CategorySelectPane.getIcon("zoom_16.gif"));
		revalidateButton.setToolTipText(localizer.getText("Repository.revalidateRepository.desc"));
		revalidateButton.setDisabledIcon(CategorySelectPane.getIcon("zoom_16_disabled.gif"));
		revalidateButton.setEnabled(false);
		row.add(revalidateButton);
		
		//initialize the table
		this.model = new RepositoryTableModel();
		model.setColumnCount(3);
		
		this.table = new TableEx(new DefaultSortableTableModel(this.model));
		this.table.setWidth(new Extent(100, Extent.PERCENT));
		this.table.setStyleName("configmanager.repository");
		this.table.setLayoutData(gridLayoutData);
		this.table.getSelectionModel().setSelectionMode(1);
		this.table.setSelectionEnabled(true);
		
		// The activate and status columns get a fixed 60 px width. The location column takes the
		// rest.
		this.table.getColumnModel().getColumn(activateColumn).setWidth(new Extent(60, Extent.PX));
		this.table.getColumnModel().getColumn(statusColumn).setWidth(new Extent(60, Extent.PX));
		
		
		/*
		 * Initialize all available Renderers
		 */
		initRenderers();
		/*
		 * Initialize all available Listeners
		 */
		initListeners();
		this.add(this.table);
	}
	
	/*
	 * Overriding the enabled function so every subcomponent of the RepositoryPanel
	 * is setEnabled(boolean enabled)
	 */
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		// Descendants at every depth are included, not only direct children.
		ArrayList list = collectDescendants(this);
		for (Iterator i = list.iterator(); i.hasNext();) {
			Component c = (Component) i.next();
			c.setEnabled(enabled);
		}
		// The three updates run after the loop so that enabling the panel does not enable delete,
		// edit or revalidate when there are no rows or no selection.
		updateDeleteButton();
		updateEditButton();
		updateRevalidateButton();
	}
	
	/*
	 * Recursively collecting the children of the component that has been passed as parameter
	 */
	private ArrayList collectDescendants(Component component) {
	    ArrayList ret = new ArrayList();
	    Component[] list = component.getComponents();
	    for (int i = 0; i < list.length; i++) {
	        ret.add(list[i]);
	        ret.addAll(collectDescendants(list[i]));
	    }
	    return ret;
	}
	
	/*
	 * Initializes all available Renderers for the
	 * table.
	 */
	private void initRenderers(){
		
		/*
		 * Just for format options
		 */
		table.setDefaultHeaderRenderer(new DefaultTableCellRenderer(){
			public Component getTableCellRendererComponent(Table table, Object value,
					int column, int row) {
				Label label = (Label)super.getTableCellRendererComponent(table, value, column, row);
				
				Button button = new Button(label.getText());
				TableLayoutData tld = new TableLayoutData();
				tld.setAlignment(Alignment.ALIGN_CENTER);
				button.setLayoutData(tld);
				
				return button;
			}
			
		});
		/*
		 * Renderer for the status of the Repository. Return icons for the different status.
		 * ConnectionStatus has 4 status codes.
		 * -1 for isNotValide
		 * 0 (and any other value) for isUnknown
		 * 1 for isLocked
		 * 2 for isValide
		 */
		table.setDefaultRenderer(ConnectionStatus.class, new TableCellRenderer(){
			public Component getTableCellRendererComponent(Table table,
					Object value, int column, int row) {

				Label label = new Label();
				TableLayoutData tld = new TableLayoutData();
				tld.setAlignment(Alignment.ALIGN_CENTER);
				label.setLayoutData(tld);
				// Values that are not a ConnectionStatus get an empty, centered label.
				if(value instanceof ConnectionStatus){
					switch(((ConnectionStatus)value).getValue()){
					case -1:
						label.setIcon(CategorySelectPane.getIcon("status_invalid_16.gif"));
						label.setToolTipText(localizer.getText("Repository.isNotValide"));
						break;
					// Every value other than -1, 1 and 2, including 0, shows the unknown icon.
					default:
						label.setIcon(CategorySelectPane.getIcon("status_unknown_16.gif"));
						label.setToolTipText(localizer.getText("Repository.isUnknown"));
						break;
						
					case 1:
						label.setIcon(CategorySelectPane.getIcon("status_locked_16.gif"));
						label.setToolTipText(localizer.getText("Repository.isLocked"));
						break;
					case 2:
						label.setIcon(CategorySelectPane.getIcon("status_valid_16.gif"));
						label.setToolTipText(localizer.getText("Repository.isValide"));
						break;
					}
				}
				return label;
			}
			});
				
		/*
		 * Renderer that returns a Label with the text set to be
		 * a decoded (uri is Encoded) string representing the uri.
		 */
		table.setDefaultRenderer(URI.class, new TableCellRenderer(){
			public Component getTableCellRendererComponent(Table table,
					Object value, int column, int row) {
				Label label = null;
				try {
					// The URI text is percent-decoded as UTF-8 for display. If the charset is
					// refused, the label stays null.
					label = new Label(URLDecoder.decode(((URI)value).toString(), "utf8"));
				} catch (UnsupportedEncodingException e) {
				}
				return label;
			}
			});
		/*
		 * Renderer for activation column in the table
		 * Adds a listener for single selection. Method as for radio buttons
		 */
		table.setDefaultRenderer(Boolean.class, new TableCellRenderer(){
			
			public Component getTableCellRendererComponent(Table table,
					Object value, final int column, final int row) {
				final CheckBox cb = new CheckBox();
				TableLayoutData tld = new TableLayoutData();
				tld.setAlignment(Alignment.ALIGN_CENTER);
				cb.setLayoutData(tld);
				
				cb.addActionListener(new ActionListener(){
					
					public void actionPerformed(ActionEvent e) {
						CheckBox cb = (CheckBox) e.getSource();
						// The checkbox's selection is inverted here before its state is written to
						// the model. The model's single-activation rule then resets the other
						// rows.
						cb.setSelected(!cb.isSelected());
						
						if(cb.isSelected()){
							((RepositoryTableModel) ((DefaultSortableTableModel)RepositoryPanel.this.table.getModel()).getUnderlyingTableModel()).setValueAt(Boolean.TRUE, column, row);
						}
						else{
							((RepositoryTableModel) ((DefaultSortableTableModel)RepositoryPanel.this.table.getModel()).getUnderlyingTableModel()).setValueAt(Boolean.FALSE, column, row);
						}
					}
					
				});
				
				// A null or non-Boolean value leaves the checkbox unselected.
				if(value instanceof Boolean){
					if(((Boolean) value).equals(Boolean.TRUE)){
						cb.setSelected(true);
					}
					else{
						cb.setSelected(false);
					}
				}
				return cb;
			}
			
		});
	}
	
	
	/*
	 * loads the servers repositories and initializes them.
	 */
	public void loadRepositories(String data){
		if(data == null || data.length() == 0 ){
			return;
		}
		// Pattern.quote is needed because a bare "|" is regex alternation and would split between
		// every character. "a;true|b;false" yields "a;true" and "b;false".
		String[] parts = data.split(Pattern.quote("|"));
    	RepositoryTableModel model = (RepositoryTableModel) ((DefaultSortableTableModel)this.table.getModel()).getUnderlyingTableModel();
    	for(int i = 0; i < parts.length ; i++){
    		parts[i] = parts[i].trim();
    		if(parts[i].indexOf(";") == -1)
    			continue;
    		// lastIndexOf keeps any ';' inside the location. "/x;y;true" gives location "/x;y" and
    		// flag "true". Parts without any ';' are skipped.
    		int posi = parts[i].lastIndexOf(";");
    		String st = parts[i].substring(0, posi);
    		String bool = parts[i].substring(posi + 1);
    		URI uri = null;
    		try{
    			// Strings that are not valid URIs, such as plain paths with spaces, fall back to
    			// File.toURI, which encodes them.
    			uri = new URI(st);
    		}
    		catch(URISyntaxException e){
    			File file = new File(st);
    			uri = file.toURI();
    		}
    		// Any flag other than "true", ignoring case, becomes FALSE.
    		model.addRepository(new ReporitoryData(Boolean.valueOf(bool.equalsIgnoreCase("true")), uri, new ConnectionStatus(0)));
    		// run() is called directly, not start(), so the status check runs on the calling
    		// thread and finishes before the next part is parsed. The row passed is the last
    		// index, which is the row just added.
    		new SearchThread((RepositoryTableModel) ((DefaultSortableTableModel)this.table.getModel()).getUnderlyingTableModel(), this.table.getModel().getRowCount() - 1).run();
    	}
    	
    }
	
	/**
	 * Build the configuration string for the table data. The format is
	 * <uri>; true / false [| more Repositories]
	 * 
	 * @return table data as configuration string
	 */
	public String toConfigString(){
		RepositoryTableModel model = (RepositoryTableModel) ((DefaultSortableTableModel)this.table.getModel()).getUnderlyingTableModel();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < model.getRowCount(); i++){
			sb.append(((URI)model.getValueAt(locationColumn, i)).toString());
			sb.append(";");
			sb.append(model.getValueAt(activateColumn, i).toString());
			if(i != model.getRowCount() - 1){
				sb.append("|");
			}
		}
		return sb.toString();
	}
	
	/*
	 * Adds the listeners for the menubuttons
	 */
	private void initListeners(){
		//add a listener for the add button
		//adds a new repository to the table
		addButton.addActionListener(new ActionListener(){
			private FileChooserDialog chooser;
			public void actionPerformed(ActionEvent e) {
				try {
					chooser = new FileChooserDialog(1, new WindowPaneListener(){
						public void windowPaneClosing(WindowPaneEvent e) {
							// Rows are only added when the dialog result is 1 and a file was
							// picked.
							if(chooser != null && chooser.getResult() == 1){
								File f = ((FileChooserDialog)chooser).getSelectedFile();
								if(f != null){
									// Duplicates are detected by URI equality against every row.
									if(!((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).containsUri(f.toURI())){
										model.addRepository(new ReporitoryData(Boolean.FALSE, f.toURI(), new ConnectionStatus(0)));
										new SearchThread((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel(), table.getModel().getRowCount() - 1).run();
									}
									else{
										//show warning
										new MessageDialog(localizer.getText("Repository.errorDuplicateEntry.title"), localizer.getText("Repository.errorDuplicateEntry.msg" ), 1, 400, null);
									}
								}
							}
						}
					});
					
					((FileChooserDialog) chooser).setDirectoriesAllowed(true);
		            
		        } catch (Throwable t) {
		            throw new RuntimeException("ServerFileChooser could not be opened", t);
		        }
			}
			
		});
		
		//add a listener for the delete button
		//deletes the selected repository or repositories
		deleteButton.addActionListener(new ActionListener(){
			private MessageDialog dialog;
			public void actionPerformed(ActionEvent e) {
				// Differing minimum and maximum selected indexes mean more than one row is
				// selected, which picks the multiple-delete message.
				if(table.getSelectionModel().getMinSelectedIndex() != table.getSelectionModel().getMaxSelectedIndex()){
					dialog = new MessageDialog(localizer.getText("Repository.deleteSingleRepository.title"), localizer.getText("Repository.deleteMultipleRepository.msg"), 2, 500, new WindowPaneListener(){
						@Override
						public void windowPaneClosing(WindowPaneEvent arg0) {
							if(dialog.getResult() == 1){
								int min = table.getSelectionModel().getMinSelectedIndex();
								int max = table.getSelectionModel().getMaxSelectedIndex();
								for(int i = max; i >= min; i--){
									((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).deleteRow(i);
								}
								updateDeleteButton();
							}
						}
					});
				}
				else{
					dialog = new MessageDialog(localizer.getText("Repository.deleteSingleRepository.title"), localizer.getText("Repository.deleteSingleRepository.msg"), 2, 500, new WindowPaneListener(){
						@Override
						public void windowPaneClosing(WindowPaneEvent arg0) {
							if(dialog.getResult() == 1){
								int row = table.getSelectionModel().getMinSelectedIndex();
								((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).deleteRow(row);
								updateDeleteButton();
							}
						}
					});
				}
				// This runs right after the dialog is created, before the user answers it.
				updateDeleteButton();
			}	
		});
		
		//Add a listener for the edit button.
		//This listener offers a filedialog, modifies the repository row and creates a new search thread
		//to determine the state of the repository.
		//If the chosen repository is a duplicate repository a warning message will be shown.
		editButton.addActionListener(new ActionListener(){
			private FileChooserDialog chooser;
			public void actionPerformed(ActionEvent e) {
				try {
					final RepositoryTableModel model = (RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel();
					int row = table.getSelectionModel().getMinSelectedIndex();
					// "." is the start directory when the stored path does not exist or reading it
					// throws.
					String st = ".";
					try{
					URI old = ((URI) model.getValueAt(locationColumn, row));
					String path = old.getPath();
					File f = new File(path);
					if(f.exists()){
						st = path;
					}
					}
					catch(Exception ex){
					}
					chooser = new FileChooserDialog(1, st, new WindowPaneListener(){
						public void windowPaneClosing(WindowPaneEvent e) {
							if(chooser != null && chooser.getResult() == 1){
								File f = ((FileChooserDialog)chooser).getSelectedFile();
								if(f != null){
									RepositoryTableModel model = (RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel();
									int row = table.getSelectionModel().getMinSelectedIndex();
									//trying to set the updated Repository value only when
									//the new set value is not already an entry in the table
									if(!model.containsUri(f.toURI())){
										RepositoryPanel.this.model.setValueAt(f.toURI(), locationColumn, row);
										new SearchThread((RepositoryTableModel) model, row).run();
									}
									else{
										//show warning
										new MessageDialog(localizer.getText("Repository.errorDuplicateEntry.title"), localizer.getText("Repository.errorDuplicateEntry.msg" ), 1, 400, null);
									}
								}
							}
						}
					});
					
					((FileChooserDialog) chooser).setDirectoriesAllowed(true);
		            
		        } catch (Throwable t) {
		            throw new RuntimeException("ServerFileChooser could not be opened", t);
		        }
				updateEditButton();
			}	
		});
		
		//add action listener to the revalidate Button
		revalidateButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				RepositoryTableModel model = (RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel();
				int size = model.getRowCount();
				// Each row is checked one after another on this thread.
				for(int i = 0; i < size; i++){
					
					new SearchThread((RepositoryTableModel) model, i).run();
				}
			}
			
		});
		
		// A row count change caused by adds and deletes keeps the revalidate button in step.
		this.table.getModel().addTableModelListener(new TableModelListener(){
			public void tableChanged(TableModelEvent arg0) {
				updateRevalidateButton();
			}
		});
		
		// Selection changes reach the table as property changes, so delete and edit are updated
		// here.
		this.table.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent arg0) {

				updateDeleteButton();
				updateEditButton();
			}
	    });
		
		this.table.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent anEvent) {

				updateDeleteButton();
				updateEditButton();
				
				//if checkbox in the activate column is selected then also update GUI
				if(anEvent instanceof TableActionEventEx){
					TableActionEventEx taev = (TableActionEventEx) anEvent;
					if(taev.getColumn() == 0){
						// A click on the activate column is forwarded to the checkbox's own action
						// listener, so the model update happens the same way as a direct click on
						// the box.
						Component c = table.getCellComponent(0, taev.getRow());					
						if(c instanceof CheckBox){
							CheckBox checkbox = (CheckBox) c;
							checkbox.fireActionPerformed(new ActionEvent(checkbox, anEvent.getActionCommand()));
						}
					}
				}
			}
		});
	}
		
	/**
	 * Update the revalidate button
	 */
	private void updateRevalidateButton(){
		// Revalidate is enabled whenever the table has at least one row, whatever is selected.
		if(this.table.getModel().getRowCount() <= 0){
			revalidateButton.setEnabled(false);
		}
		else{
			revalidateButton.setEnabled(true);
		}
	}
	
	
	/**
	 * Update the delete button enablement due to the number of rows
	 * and the current selection
	 */
	final void updateDeleteButton(){
		int selectedIndex = this.table.getSelectionModel().getMinSelectedIndex();
		int rowCount = this.table.getModel().getRowCount();
		// Delete is enabled only for a selection that lies inside the current row count. An empty
		// selection gives a negative index.
		if(selectedIndex < 0 || selectedIndex >= rowCount){
			deleteButton.setEnabled(false);
		}
		else{
			deleteButton.setEnabled(true);
		}		
	}
	
	/**
	 * Update the edit button enablement due to the number of rows
	 * and the current selection
	 */
	final void updateEditButton(){
		int selectedIndex = this.table.getSelectionModel().getMinSelectedIndex();
		int rowCount = this.table.getModel().getRowCount();		
		// The same rule as for delete applies.
		if(selectedIndex < 0 || selectedIndex >= rowCount){
			editButton.setEnabled(false);
		}
		else{
			editButton.setEnabled(true);
		}
	}
	
	
	/**
	 * Creates the table model for the repository table.
	 * There is only a single selection allowed.
	 */
	 public class RepositoryTableModel extends DefaultTableModel{
	    	private int selectedRow = -1;
	    	
    	 	public int getColumnCount() {
	            return 3;
	        }
    	 	/**
    	 	 * Checks whether the table already contains the given uri.
    	 	 * 
    	 	 * @param uri the uri to look for
    	 	 * @return true if a row with this uri exists
    	 	 */
    	 	public boolean containsUri(URI uri){
    	 		for(int i = 0; i < this.getRowCount(); i++){
    	 			// This assumes every location cell holds a URI. The comparison uses
    	 			// URI.equals.
    	 			if(((URI)(this.getValueAt(locationColumn, i))).equals(uri)){
    	 				return true;
    	 			}
    	 		}
    	 		return false;
    	 	}
    	 	/*
    	 	 * need to override method to prevent that there are more than
    	 	 * one active status
    	 	 */
    	 	public void setValueAt(Object value, int column, int row){
    	 		// A TRUE activation clears every other row, so at most one row holds TRUE after
    	 		// this call. A FALSE value only clears the given row.
    	 		if(column == activateColumn && value instanceof Boolean){
    	 			if(((Boolean)value).equals(Boolean.TRUE)){
    	 				int rowCount = this.getRowCount();
    	 				for(int i = 0; i < rowCount; i++){
    	 					if(i == row){
    	 						super.setValueAt(Boolean.TRUE, column, i);
    	 						selectedRow = i;
    	 					}
    	 					else{
    	 						super.setValueAt(Boolean.FALSE, column, i);
    	 						selectedRow = -1;
    	 					}
    	 				}
    	 			}
    	 			else{
    	 				super.setValueAt(Boolean.FALSE, column, row);
    	 				selectedRow = -1;
    	 			}
    	 		}
    	 		else{
    	 			super.setValueAt(value, column, row);
    	 		}
    	 		//if the cell is in a column with altered uri then perform
  	 			//a new search for status.
    	 		//this step will be done for the only altered row
    	 		if(column == locationColumn){
    	 			new SearchThread(this, row).run();
    	 		}
    	 	}
    	 	public Object getValueAt(int column, int row){
    	 		 return super.getValueAt(column, row);
    	 	 }
    	 	
    	 	/**
    	 	 * The text is looked up on every call, so a language change shows up on the next
    	 	 * render. Columns outside 0 to 2 give null.
    	 	 */
    	 	public String getColumnName(int column) {
    	 		//re-display column name only when needed
    	 		//switch language possible
    	 		switch(column){
    	 			case 0: return localizer.getText("Repository.table.activate");
    	 			case 1: return localizer.getText("Repository.table.location");
    	 			case 2: return localizer.getText("Repository.table.status");
    	 			
    	 		}
    	 		return null;
	        }
    	 	
    	 	/**
    	 	 * The class of each column selects its renderer: Boolean gives the checkbox, URI the
    	 	 * decoded label, ConnectionStatus the icon.
    	 	 */
    	 	public Class getColumnClass(int column){
    	 		switch(column){
    	 		case 0: return  Boolean.class;
    	 		case 1: return URI.class;
    	 		case 2: return ConnectionStatus.class;
    	 		}
    	 		return null;
    	 	}
    	 	
    	 	/**
    	 	 * Adds a new Repository row to the table.
    	 	 * 
    	 	 * @param data the repository data of the new row
    	 	 */
    	 	public void addRepository(final ReporitoryData data){
    	 		// The cell order must match the column constants: activation, URI, status.
    	 		super.addRow(new Object[]{data.getActivated(), 
    	 				data.uri, data.getStatus()});
    	 	}

	    };
	    
	    /**
		 * Data of a single repository row in the table.
		 * 
		 */
		public class ReporitoryData{
			/*
			 * Repository activation state.
			 */
			private Boolean activated = null;
			/*
			 * Repository uri
			 */
			private URI uri = null;
			/*
			 * Connection status of the repository
			 */
			private ConnectionStatus status = new ConnectionStatus(0);
			
			/**
			 * A new Repository object is created with a URI to the real repository,
			 * an activation state, either active or not active and a connection status.
			 *  
			 * @param ac Activation state
			 * @param uri URI to the real repository
			 * @param connectionStatus Repository connection status
			 */
			public ReporitoryData(Boolean ac, URI uri, ConnectionStatus connectionStatus){
				this.activated = ac;
				this.uri = uri;
				this.status = connectionStatus;
			}
			
			public Boolean getActivated() {
				return activated;
			}
			
			public ConnectionStatus getStatus() {
				return this.status;
			}
			
		}
		
		/**
		 * Checks the status of the repository in a table row
		 * and writes it to the status column.
		 * @see Thread
		 *
		 */
		class SearchThread extends Thread{
			
			private RepositoryTableModel model = null;
			private int row;
			
			/**
			 * Create a new SearchThread Object.
			 * Multiple SearchThreads for same row are NOT allowed
			 * @param model
			 * @param row
			 */
			public SearchThread(final RepositoryTableModel model, final int row){
				// Searches are keyed by row index (autoboxed). If a search for this row is already
				// registered, model stays null and run() returns at once without touching the
				// table.
				if(!activeSearches.containsKey(row)){
					activeSearches.put(row, Boolean.TRUE);
					this.model = model;
					this.row = row;
				}
			}
			public void run(){
				//a search for this row is already running
				if(model == null)
					return;
				// The status object in the cell is changed in place. It is then written back
				// through setValueAt so that the model fires a change event.
				ConnectionStatus status = (ConnectionStatus) model.getValueAt(statusColumn, row);
				status.setValue(0);
				try{
					URI uri = (URI)model.getValueAt(locationColumn, row);
					String protokol = uri.getScheme();
					if(protokol == null)
						return;
					// new File(URI) throws IllegalArgumentException for URIs that are not
					// hierarchical file URIs. The catch below turns that into status -1.
					File f = new File(uri);
					if(protokol.equals("file") && f.exists()){
		    			if(f.canWrite() && f.canRead()){
		    				// The probe file is named after the current time in milliseconds
		    				// inside the directory. Being able to create it gives status 2,
		    				// failing gives 1. It is deleted in the finally block either way.
		    				File test = new File(f + File.separator + System.currentTimeMillis());
		    				try{
		    					if(test.createNewFile()){
		    						status.setValue(2);
		    						((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).setValueAt(status, statusColumn, row);
		    					}
		    					else{
		    						status.setValue(1);
		    						((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).setValueAt(status, statusColumn, row);
		    					}
		    				}
		    				catch(IOException io){
		   						status.setValue(1);
								((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).setValueAt(status, statusColumn, row);
		    				}
		    				finally{
		    					test.delete();
		    				}
		    			}
		    			else{
		    				status.setValue(1);
							((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).setValueAt(status, statusColumn, row);
		    			}
		    		}
		    		//else dont exists or no file -> unknown
		    		else{
		    			status.setValue(0);
		    			((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).setValueAt(status, statusColumn, row);
		    		}
				}
				catch(Exception e){
	    			 status.setValue(-1);
	    			 ((RepositoryTableModel) ((DefaultSortableTableModel)table.getModel()).getUnderlyingTableModel()).setValueAt(status, statusColumn, row);
	    			 return;
	    		}
				finally{
					// The key is removed on every path out of the try, including the early return
					// for a missing scheme, so a later search for the same row can start. An
					// instance that was refused a row returns before the try and so never removes
					// the other search's key.
					activeSearches.remove(row);
				}
			}
		}
		
		/**
		 * Connectionstatus class that only implements
		 * a setter and getter
		 *
		 */
		public class ConnectionStatus{
			/**
			 * A ConnectionStatus is mutable and lives in its row's cell, so setValue changes what
			 * that row shows.
			 */
			private int value = 0;
			
			public ConnectionStatus(int val){
				this.value = val;
			}
			
			/**
			 * value = -1 for not valide.
			 * value = 0 for unknown.
			 * value = 1 for locked.
			 * value = 2 for valide
			 * @return the status value
			 */
			public int getValue(){
				return this.value;
			}
			public void setValue(int val){
				this.value = val;
			}
		}
}
