/*
 * Collects report prompt (parameter) values in a dialog. Each prompt that is not skipped becomes a
 * tree node, and a node with a cascading parent is nested under that parent's node. `execute`
 * builds and shows the dialog on the event thread. The tree selection listener validates the
 * editor that is being left, enables the navigation buttons and rebuilds the editor for the newly
 * selected prompt. When a cascading parent's value differs from the value cached in
 * `valuesByName`, `refreshPrompts` asks `renderData` for regenerated prompts and copies them into
 * the displayed nodes. `confirm` checks values and limits before disposing the dialog, while
 * `cancel` writes the saved copies back into the caller's array.
 */
package com.inet.viewer;

import com.inet.annotations.InternalApi;
import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This class builds and runs a Prompt (parameter) selection dialog box
 * include all the necessary buttons etc.
 */
@InternalApi
public class SwingPromptDialog extends JPanel
{
	private JDialog dialog;

	/**
	 * Empty border around the whole panel; `innerInsets` is the extra empty border placed around
	 * the prompt tree.
	 */
	static final Insets outerInsets = new Insets( 10, 10, 10, 10 );
	static final Insets innerInsets = new Insets( 2, 2, 2, 2 );

	/**
	 * Copies made by `copyPrompts` when `execute` runs, so `cancel` can put the pre-dialog state
	 * back into the caller's array.
	 */
	private PromptData[] originalPrompts;

	/**
	 * The same array object the caller passed to `execute`. `refreshPrompts` and `cancel` replace
	 * its elements in place, so the caller sees those changes.
	 */
	private PromptData[] prompts;
	private PromptData currentPrompt;

	private Component parentComponent;
	private JTree promptTree;

	private JScrollPane treeScrollPane = new JScrollPane();
	private JScrollPane inputScrollPane = new JScrollPane();
	private JPanel inputPanel = new JPanel();
	private JPanel descriptionPanel = new JPanel();
	private JLabel descriptionLabel = new JLabel();

	private JPanel editorContainer = new JPanel( new BorderLayout() );
	/**
	 * At most one of `promptEditor` and `customEditor` is non-null after `updateEditor`. Code that
	 * reads values checks `promptEditor` first and otherwise uses `customEditor`.
	 */
	private PromptComponent promptEditor;
	private CustomPromptEditor customEditor;

	/**
	 * Bound to a plain Enter key press. It clicks whichever button is the current default, which
	 * is either Next or OK depending on the selected row.
	 */
	private Action enterAction = new AbstractAction()
	{
		@Override
		public void actionPerformed( ActionEvent e )
		{
			getDefaultButton().doClick();
		}
	};

    /**
     * Used by the OK button and by the shortcut-modifier plus Enter binding, so the dialog can be
     * confirmed even while Next is the default.
     */
    private Action confirmAction = new AbstractAction()
    {
    	@Override
		public void actionPerformed( ActionEvent e )
    	{
    		confirm();
    	}
    };

    private Action cancelAction = new AbstractAction()
    {
    	@Override
		public void actionPerformed( ActionEvent e )
    	{
    		cancel();
    	}
    };

    /**
     * The icon-only Next and Previous actions belong to the buttons. `upAction` and `downAction`
     * below perform the same moves for key bindings without an icon.
     */
    private Action nextAction = new AbstractAction(null, ViewerUtils.getImageIcon( "arrow_right_16.png" ))
    {
        @Override
		public void actionPerformed( ActionEvent e )
        {
            moveSelectionDown();
        }
    };

    private Action previousAction = new AbstractAction(null, ViewerUtils.getImageIcon( "arrow_left_16.png" ))
    {
        @Override
		public void actionPerformed( ActionEvent e )
        {
            moveSelectionUp();
        }
    };

    private Action upAction = new AbstractAction()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            moveSelectionUp();
        }
    };

    private Action downAction = new AbstractAction()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            moveSelectionDown();
        }
    };

	private JButton okButton = new JButton( confirmAction );
	private JButton cancelButton = new JButton( cancelAction );
	private JButton nextButton = new JButton( nextAction );
	private JButton previousButton = new JButton( previousAction );

	/**
	 * Kept in step with `setDefaultButton` as soon as it is called. `enterAction` therefore clicks
	 * the right button even before the deferred root pane update has run.
	 */
	private JButton defaultButton = okButton;

	/**
	 * `execute` resets this to false just before showing the dialog, and only `cancel` sets it to
	 * true.
	 */
	private boolean canceled;

	/**
	 * Runs on every selection change in the prompt tree, including the programmatic ones caused by
	 * the arrow actions and by `confirm` reselecting an out-of-limits row.
	 */
	private TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
	{
	    // Set just before the selection is forced back to the invalid prompt, so the event
	    // produced by that revert is swallowed instead of validating again.
	    private boolean ignoreNextChange = false;

		@Override
    public void valueChanged( TreeSelectionEvent e )
		{
		    if (ignoreNextChange)
		    {
		        ignoreNextChange = false;
		        return;
		    }

			//check to see if current selection is valid
		    TreePath oldLeadSelectionPath = e.getOldLeadSelectionPath();
    		int rowForPath = promptTree.getRowForPath( oldLeadSelectionPath );

		    // A built-in editor can reject the value being left. When it does, the error is shown
		    // and the old row is reselected. A custom editor's value is stored without any
		    // validation.
		    if (promptEditor!=null)
            {
                String s = promptEditor.validate();
                if (s != null)
                {
                    JOptionPane.showMessageDialog( SwingPromptDialog.this,
                                    s,
                                    MessageBundle.getMsg( "prompt.invalid_value" ),
                                    JOptionPane.ERROR_MESSAGE );

                    ignoreNextChange = true;
                    promptTree.setSelectionRow( rowForPath );
                    return;
                }
            }
            else
            {
                currentPrompt.setChosenValues( customEditor.getValue() );
            }

		    // Clears the flag on the normal path as well, so an event the revert never produced
		    // cannot leave a stale flag behind.
		    ignoreNextChange = false;


		    // Button state follows the new row. For example, with three rows and row 2 selected,
		    // Previous is enabled, Next is disabled and OK becomes the default. With row 0
		    // selected, Next is the default instead.
		    int[] selectionRows = promptTree.getSelectionRows();
    		int selectedRow = selectionRows!=null && selectionRows.length>0 ? selectionRows[0] : -1;

			previousButton.setEnabled( selectedRow > 0 );
    		nextButton.setEnabled( selectedRow < promptTree.getRowCount() - 1 );
    		if ( selectedRow >= promptTree.getRowCount() - 1 )
    			setDefaultButton( okButton );
    		else
    			setDefaultButton( nextButton );

		    // Reselecting the same row only refreshes the buttons. The editor is not rebuilt,
		    // which keeps any value typed so far.
		    if (selectedRow == rowForPath) return;      //selection row has not changed

            //check the old lead selection for changed values and invalidate its descendants
		    PromptData oldData = null;
		    DefaultMutableTreeNode oldNode = null;
            if (oldLeadSelectionPath != null)
    		{
                oldNode = (DefaultMutableTreeNode) oldLeadSelectionPath.getLastPathComponent();
                oldData = (PromptData) oldNode.getUserObject();
                PromptValue oldDataPromptValue = oldData.getPromptValueObject();

                // When the prompt being left now differs from its cached value, the values of its
                // cascading children are cleared so that stale dependent choices are not kept.
                resetNodeIfChanged( oldData, oldDataPromptValue, oldNode );
    		}

		     //copy cached user objects back into selection
    		if (promptTree.getSelectionPath() == null) return;
    		DefaultMutableTreeNode node = (DefaultMutableTreeNode) promptTree.
    		                        getSelectionPath().getLastPathComponent();
    		currentPrompt = (PromptData) node.getUserObject();

    		//if parent prompt has changed values we need to update this user object
            DefaultMutableTreeNode parentNode =
                    (DefaultMutableTreeNode) nodesByName.get(
                                    currentPrompt.getCascadingParent() );
            if ( parentNode != null)
            {
                PromptData parentData = (PromptData) parentNode.getUserObject();
                PromptValue parentDataValue = parentData.getPromptValueObject();

                Object parentValueCache = valuesByName.get(parentData.getName());

                // Refreshes when the parent's value differs from the cache, or when the parent has
                // no cache entry yet. The first visit to any child of a given parent therefore
                // always refreshes.
                if ( (parentDataValue!=null && (!parentDataValue.equals(parentValueCache)))
                        || (parentDataValue==null && parentValueCache!=null)
                        || !valuesByName.containsKey(parentData.getName()))
                {
                    // `refreshPrompts` works on identity positions in `prompts`, so a prompt
                    // object that is no longer in the array aborts the refresh and leaves the
                    // editor as it was.
                    if (indexOf( currentPrompt )<0)   //sanity check
                    {
                        ViewerUtils.error( "Prompt not found: " +
                                                        currentPrompt.getName());
                        return;
                    }
                    refreshPrompts( currentPrompt );

                    // The new model is never set on the tree. It only supplies the regenerated
                    // `PromptData` objects, which `copyUserObjects` writes into the nodes that are
                    // already displayed. Building it also refills `nodesByName`.
                    TreeModel oldModel = promptTree.getModel();
                    DefaultTreeModel newModel = createTreeModel();
                    copyUserObjects( oldModel.getRoot(), newModel.getRoot(), oldModel, newModel );

                    //we have wiped the values out, so must restore current selected values
                    DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) promptTree.getSelectionPath().getLastPathComponent();
                    currentPrompt = (PromptData)childNode.getUserObject();
                    //parent's values needed to be restored
                    valuesByName.put(parentData.getName(), parentDataValue);

                    updateEditor();
                }
            }

                            //copy new user objects into cache map
            if ( oldData != null )
            {
                nodesByName.put( oldData.getName(), oldNode );
            }

            updateEditor();
		}
    };

    private Dimension editorSize;

    private Map nodesByName = new HashMap();
    private Map valuesByName = new HashMap();
    private RenderData renderData;
    private SwingReportViewer viewer;


    /**
     * Uses `valuesByName` as the reference. Because entries are only written for cascading
     * parents, a prompt with no entry and a non-null value counts as changed. For example, a first
     * value chosen for a parent clears its children.
     */
    private void resetNodeIfChanged(PromptData data, PromptValue dataValue, DefaultMutableTreeNode node)
	{
        Object cachedValue = valuesByName.get( data.getName() );

        if (  (dataValue != null && !dataValue.equals( cachedValue ))
                || (dataValue == null && cachedValue != null) )
        {
            clearDescendantValues( node ); // descendant values are now invalid, clear them!
        }
    }


    /**
     * Walks the subtree depth-first and sets every descendant's values to null. The node passed in
     * keeps its own value.
     */
    private void clearDescendantValues( DefaultMutableTreeNode parentNode )
    {
        int size = parentNode.getChildCount();
        for ( int i=0; i<size; i++ )
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)parentNode.getChildAt( i );
            if ( child.getChildCount()>0 )
            {
                clearDescendantValues( child );
            }

            PromptData userData = (PromptData)child.getUserObject();
            userData.setValues( null );
        }
    }




    /**
	 * Set the specified prompt values.
	 * (i.e put into render data's properties with prompt + name as the prefix)
	 *
     * @param renderData	render data object
	 * @param prompts	array of prompt data objects
	 */
	public static void setPromptValues( RenderData renderData, PromptData[] prompts )
	{
   		// Each prompt becomes the report property "prompt" plus its name. A prompt named Region,
   		// for example, is stored under promptRegion.
   		for ( int i = 0; i < prompts.length; i++ )
   		{
			String name = "prompt" + prompts[i].getName();

			PromptValue promptValue = prompts[i].getPromptValueObject();
			// A set value is stored as a formula of its string representation. Without a value, a
			// multiple-value prompt gets an empty array literal and any other prompt gets a null
			// formula.
			if ( promptValue != null )
				renderData.setReportProperty( name, "formula:" + promptValue.getStringRepresentation() );
			else
				renderData.setReportProperty( name, prompts[i].multipleAllowed ? "[]" : "formula:null" );
   		}
	}


	/**
	 * Matches by object identity, not by name. It returns an empty string when the object is not
	 * an element of `prompts`.
	 */
	private String getPromptKey( PromptData promptData )
	{
		for (int i=0; i<prompts.length; i++)
		{
			if (promptData == prompts[i])
			{
				return "prompt" + prompts[i].getName();
			}
		}

		return "";
	}



	/**
	 * Writes all current values into the render data, then removes the selected prompt's property
	 * so the report asks for it again. Fetching page 1 is expected to throw a `ViewerException`
	 * that carries the regenerated prompts.
	 */
	private void refreshPrompts( PromptData selectedPrompt )
	{
	    //clear out the selected prompt value to force regeneration of new prompts
	    setPromptValues( renderData, prompts );
	    renderData.setReportProperty( getPromptKey( selectedPrompt ), null );

	    //If we get this exception, then make sure that current prompt and new prompt both have values.
	    //but only set values for non-selected prompt. Current chosen value will be set later by copying
	    //the user object from newModel to the final model.
        try
        {
            renderData.getPageData( 1 );
        }
        catch (ViewerException ve)
        {
            // The regenerated prompts replace the elements of `prompts` by position, so
            // `newPrompts` must not be longer than `prompts`. Every prompt except the selected one
            // keeps its previous value. If no exception is thrown, or it does not ask for prompts,
            // the array is left unchanged.
            if (ve.isNeedPrompts())
            {
                PromptData[] newPrompts = ve.getPrompts();
                for (int i = 0; i < newPrompts.length; i++)
                {
                    PromptData newPrompt = newPrompts[i]; // note we know that prompts length == newPrompts length
                    if (prompts[i]!=selectedPrompt)
                    {
                        newPrompt.setValues( prompts[i].getPromptValueObject() );
                    }

                    prompts[i] = newPrompt;
                }
            }
        }
	}


	/**
	 * Identity search over `prompts`. It returns -1 when the object is absent, which the listener
	 * treats as a reason to abort the refresh.
	 */
	private int indexOf( PromptData prompt )
	{
		for (int i=0; i<prompts.length; i++)
		{
			if (prompts[i]== prompt)
			{
				return i;
			}
		}

		return -1;
	}


	//assume a 1-to1 mapping of child tree nodes
	private void copyUserObjects( Object oldParent, Object newParent, TreeModel oldModel, TreeModel newModel )
	{
		// Both trees must have the same shape at every level. Any difference in child count throws
		// a `ViewerException` before that level is touched.
		int size = oldModel.getChildCount( oldParent );
		if (size != newModel.getChildCount( newParent ))
		{
		    throw new ViewerException( "prompts came back different than expected!" );
		}

		// Children are matched by position. Each subtree is copied before its own node, and old
		// nodes keep their place in the displayed tree but receive the new `PromptData`.
		for (int i=0; i<size; i++)
		{
			DefaultMutableTreeNode oldChild = (DefaultMutableTreeNode)oldModel.getChild( oldParent, i );
	    	DefaultMutableTreeNode newChild = (DefaultMutableTreeNode)newModel.getChild( newParent, i );
	    	if (oldModel.getChildCount( oldChild )>0)
	    	{
	    		copyUserObjects( oldChild, newChild, oldModel, newModel );
	    	}
	    	oldChild.setUserObject( newChild.getUserObject() );
		}
	}


	/**
	 * Each copy comes from the `PromptData` copy constructor, and the result has the same length
	 * and order as the input.
	 */
	private static PromptData[] copyPrompts( PromptData[] prompts )
	{
		PromptData[] copies = new PromptData[prompts.length];
		for (int i=0; i<prompts.length; i++)
		{
			PromptData original = prompts[i];
			copies[i] = new PromptData( original );
		}

		return copies;
	}


    /**
     * execute a prompt (parameter) dialog box
     *
     * @param parentComponent the parent component
     * @param prompts the array of prompts to collect
     * @param renderData the render data
     */
    public void execute( final Component parentComponent, final PromptData[] prompts, RenderData renderData )
    {
        // Without a viewer, `updateEditor` never looks for custom prompt editors, so every prompt
        // uses a built-in editor.
        execute(null, parentComponent, prompts, renderData);
    }

    /**
     * execute a prompt (parameter) dialog box
     *
     * @param viewer the {@link com.inet.viewer.SwingReportViewer}
     * @param parentComponent the parent component
     * @param prompts the array of prompts to collect
     * @param renderData the render data
     */
    public void execute( SwingReportViewer viewer, final Component parentComponent, final PromptData[] prompts, RenderData renderData )
    {
        // Held for `updateEditor`, where a null viewer simply means no custom editors are used.
        this.viewer = viewer; // can be null, but this is okay

    	final PromptData[] capturedPrompts = prompts;
    	final Component capturedParent = parentComponent;
    	this.renderData = renderData;

    	//builds and shows the UI on the AWT event thread and waits for it
        try {
            // The UI must be built on the event thread, and `invokeAndWait` keeps the calling
            // thread blocked until the runnable has returned.
            ViewerUtils.invokeAndWait( new Runnable()
            {
            	@Override
				public void run()
            	{
        			try
        			{
        				SwingPromptDialog.this.prompts = capturedPrompts;
        				originalPrompts = copyPrompts( capturedPrompts );
        				SwingPromptDialog.this.parentComponent = capturedParent;

        				// When every prompt is skipped, no dialog is built or shown and `canceled`
        				// keeps whatever value it had before. This check also guarantees that
        				// `buildDialog` finds a first tree child.
        				if ( !hasVisiblePrompt() )
        				{
        					return;
        				}

            			buildDialog();
            			canceled = false;
            			// Grows the packed height by one pixel before the dialog is shown.
            			Dimension d = dialog.getSize();
            			d.height++;
            			dialog.setSize( d );
            			dialog.setVisible( true );
        			}
        			catch ( ViewerException e )
        			{
        				ViewerUtils.printStackTrace( e );
        			}
        		}


                private boolean hasVisiblePrompt()
                {
                    for ( int i = 0; i < SwingPromptDialog.this.prompts.length; i++ )
                    {
                        if ( !SwingPromptDialog.this.prompts[i].skipThisPrompt )
                        {
                            return true;
                        }
                    }
                    return false;
                }
        	});
		} catch ( InterruptedException e )
		{
			ViewerUtils.printStackTrace( e );
		} catch ( InvocationTargetException e )
		{
			ViewerUtils.printStackTrace( e );
		}
    }




    /**
	 * returns true if the user chose cancel
	 */
	public boolean wasCanceled()
	{
		// Reports true only after the last `cancel`, whether that came from the button, the Escape
		// key or closing the window.
		return canceled;
	}




	/**
	 *  Is this window currently open.
	 */
	public boolean isOpen()
	{
        // Returns false before the first dialog is built and after it has been disposed.
        return dialog != null && dialog.isVisible();
	}




	/**
	 * Clears and refills `nodesByName` with the new nodes. Every prompt that is not skipped first
	 * becomes a direct child of an invisible root, and then `nestCascadingNodes` moves dependent
	 * prompts under their parents.
	 */
	private DefaultTreeModel createTreeModel()
	{
		//create a tree of the prompts
		nodesByName.clear();

		DefaultMutableTreeNode top = new DefaultMutableTreeNode();
	    DefaultTreeModel model = new DefaultTreeModel( top );

	    for (int i=0; i<prompts.length; i++)
	    {
	    	if (!prompts[i].skipThisPrompt)
	    	{
	    		DefaultMutableTreeNode child = new DefaultMutableTreeNode( prompts[i] );
	    		nodesByName.put( prompts[i].name, child );
	    		top.add( child );
	    	}
	    }

	    nestCascadingNodes( model );

	    return model;
	}




    /**
     * Removes all children first so the panel can be rebuilt for another `execute`. Closing the
     * window runs `cancel`, the same path as the Cancel button.
     */
    private void buildDialog()
    {
    	removeAll();

    	dialog = DialogUtils.createDialog( parentComponent, MessageBundle.getMsg( "prompt.enter_prompts" ) );

        dialog.addWindowListener( new WindowAdapter()
        {
        	@Override
			public void windowClosing( WindowEvent we )
        	{
        		cancel();
        	}
        } );

        dialog.setResizable( true );
        dialog.getContentPane().add( this );
        setLayout( new GridBagLayout() );

        promptTree = new JTree();
        DefaultTreeModel model = createTreeModel();

		// Needs at least one prompt that is not skipped, which the `execute` check ensures. The
		// first child becomes the current prompt before any selection event fires.
		DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode)model.getChild( model.getRoot(), 0);
		currentPrompt = (PromptData)firstChild.getUserObject() ;

        promptTree.setModel( model );
        promptTree.setRootVisible( false );
        promptTree.setShowsRootHandles( true );

        TreeCellRenderer renderer = (TreeCellRenderer)new ClassLoaderRendererFactory( getClass().getClassLoader() ).wrap( new com.inet.viewer.customui.CellRendererDecorator(), promptTree.getCellRenderer() );
		promptTree.setCellRenderer( renderer );
		promptTree.addTreeSelectionListener( treeSelectionListener );
		promptTree.setVisibleRowCount( 8 );

		// Deferred to a later event turn. The listener is removed while rows are expanded and row
		// 0 is selected, so this initial selection runs no validation or refresh. The row count is
		// re-read on each pass, so rows revealed by an expansion are expanded too.
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				promptTree.removeTreeSelectionListener( treeSelectionListener );
				for (int i=0; i<promptTree.getRowCount(); i++)
				{
				    promptTree.expandRow( i );
				}
				promptTree.setSelectionRow( 0 );
				promptTree.addTreeSelectionListener( treeSelectionListener );
			}
		} );

        // The editor for the prompt with the most input options fixes `editorSize`. Every later
        // editor is given that size, so the dialog does not jump in size between prompts.
        createInitialEditor();
        editorSize = ((JPanel)promptEditor).getPreferredSize();

        treeScrollPane = new JScrollPane( promptTree );
        // The tree width is clamped to 100 to 250 pixels and then padded by 10. A natural width of
        // 80 gives 110 and a width of 300 gives 260, with a fixed height of 150.
        int prefWidth = treeScrollPane.getPreferredSize().width;
        if (prefWidth < 100)
        {
            prefWidth = 100;
        }
        else if (prefWidth > 250)
        {
            prefWidth = 250;
        }
        treeScrollPane.setName( "PromptDialog.listScrollPane" );
        treeScrollPane.setPreferredSize( new Dimension( prefWidth + 10, 150 ) );

        JPanel buttonPanel = new JPanel( new GridBagLayout() );

        nextButton.setName( "NextPrompt" );
        previousButton.setName( "PrevPrompt" );
        okButton.setText( MessageBundle.getMsg( "ok" ) );
        okButton.setName( "promptDialog.OK" );
        cancelButton.setText( MessageBundle.getMsg( "cancel" ) );
        // `DialogUtils` reorders this array in place, and the panel then fills grid columns 0 to 3
        // from the sorted order.
        JButton[] sortButtons = new JButton[] { nextButton, previousButton, okButton, cancelButton };
        DialogUtils.sortButtons( sortButtons );
        buttonPanel.add( new Spacer(), new GridBagConstraints( 0, 0, 4, 1, 1.0, 1.0,
        		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        buttonPanel.add( sortButtons[0], new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
        		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        buttonPanel.add( sortButtons[1], new GridBagConstraints( 1, 1, 1, 1, 0.0, 1.0,
        		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        buttonPanel.add( sortButtons[2], new GridBagConstraints( 2, 1, 1, 1, 0.0, 1.0,
        		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        buttonPanel.add( sortButtons[3], new GridBagConstraints( 3, 1, 1, 1, 0.0, 1.0,
        		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 0, 0 ), 0, 0 ) );

        // With a single row there is nothing to move to, so OK starts as the default and Next is
        // disabled. Otherwise Enter first steps to the next prompt.
        if (promptTree.getRowCount()<=1)
            setDefaultButton( okButton );
        else
            setDefaultButton( nextButton );

        nextButton.setEnabled( promptTree.getRowCount()>1 );
        previousButton.setEnabled( false );

        descriptionPanel.setLayout( new GridBagLayout() );
        descriptionPanel.add( new Spacer( MessageBundle.getMsg( "description" ) ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        descriptionPanel.add( descriptionLabel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        EmptyBorder labelBorder = new EmptyBorder( innerInsets );



        inputPanel.setLayout( new GridBagLayout() );
        inputPanel.setName( "PromptDialog.inputPanel" );
        inputPanel.add( editorContainer, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
        		GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

        inputPanel.add( descriptionPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0,
        		GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );

        inputScrollPane.setViewportView( inputPanel );


        promptTree.setBorder( new CompoundBorder( labelBorder, promptTree.getBorder() ) );
        setBorder( new CompoundBorder( new EmptyBorder( outerInsets ), promptTree.getBorder() ) );

        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        inputScrollPane.setBorder( null );
        panel.add( treeScrollPane, BorderLayout.WEST);
        panel.add( inputScrollPane, BorderLayout.CENTER );
        panel.add( buttonPanel, BorderLayout.SOUTH );

        add( panel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
        		GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        //Allows shrinking of the description pane
        int descriptionHeight = getDescriptionHeight( (int)(editorSize.getWidth()) );
        //Hide the description label when no description is given
        if ( descriptionHeight <= 0)
        {
            descriptionLabel.setVisible( false );
        }
        else // Give it a preferred size so that it can be resized
        {
            descriptionLabel.setPreferredSize( new Dimension( (int)(editorSize.getWidth()), descriptionHeight ));
        }

        //prompt panel height should be descPanel height plus input components height
        Dimension descPanelDim  = descriptionPanel.getPreferredSize();
        // The input area is wide enough for both the description panel and the editor plus 20
        // pixels. Its height is the sum of the two plus 20.
        inputScrollPane.setPreferredSize(new Dimension(Math.max(descPanelDim.width, editorSize.width + 20), descPanelDim.height
                + editorSize.height + 20));


        KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, ViewerUtils.getShortcutKeyMask() );
        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        KeyStroke arrowUp = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        KeyStroke arrowDown = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        KeyStroke altUp = KeyStroke.getKeyStroke( KeyEvent.VK_P, KeyEvent.ALT_MASK | ViewerUtils.getShortcutKeyMask() );
        KeyStroke altDown = KeyStroke.getKeyStroke( KeyEvent.VK_N, KeyEvent.ALT_MASK | ViewerUtils.getShortcutKeyMask() );
        // These bindings fire whenever focus is anywhere inside the panel. Swing checks the
        // focused component's own bindings first, so a child that binds the same key handles it
        // itself.
        InputMap map = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        map.put( enter, "enter" );
        map.put( ctrlEnter, "ctrlEnter" );
        map.put( escape, "escape" );
        map.put( arrowUp, "up" );
        map.put( arrowDown, "down" );
        // Shortcut-modifier plus Alt plus P and N give the same previous and next moves as the
        // arrow keys.
        map.put( altUp, "up" );
        map.put( altDown, "down" );
        getActionMap().put( "enter", enterAction );
        getActionMap().put( "ctrlEnter", confirmAction );
        getActionMap().put( "escape", cancelAction );
        getActionMap().put( "up", upAction );
        getActionMap().put( "down", downAction );

        // Replaces the initial sizing editor with the real editor for the first prompt.
        updateEditor();

        dialog.pack();
        dialog.setLocationRelativeTo( parentComponent );
    }




    /**
     * Takes a snapshot of the root's children first, because removing nodes from the root while
     * indexing it directly would shift the positions still to be visited.
     */
    private void nestCascadingNodes( DefaultTreeModel model )
    {
        boolean needIndent = false;

        Object root = model.getRoot();
        int size = model.getChildCount( root );

        ArrayList childNodes = new ArrayList();
        for (int i=0; i<size; i++)
        {
            childNodes.add( model.getChild( root, i ) );
        }

        for (int i=0; i<childNodes.size(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childNodes.get( i );
            PromptData nodePrompt = (PromptData)childNode.getUserObject();

            String cascadingParentName = nodePrompt.getCascadingParent();

            if (cascadingParentName != null)
            {
                // A cascading parent must itself have a node in `nodesByName`, so it must be a
                // prompt that is not skipped. Moving a node carries its already nested children
                // with it, so chains of dependencies nest more than one level.
                DefaultMutableTreeNode cascadingParent = (DefaultMutableTreeNode)nodesByName.get( cascadingParentName );

                model.removeNodeFromParent( childNode );
                cascadingParent.add( childNode );

                needIndent = true;
            }
        }

        // When nothing cascades, indentation is removed so the flat list lines up with the left
        // edge. This requires `promptTree` to exist with a `BasicTreeUI`.
        if (!needIndent)
        {
		    ((BasicTreeUI)promptTree.getUI()).setLeftChildIndent( 0 );
   			((BasicTreeUI)promptTree.getUI()).setRightChildIndent( 0 );
        }
    }









    /**
     * Uses a custom editor whenever the viewer provides one for this prompt's name and type.
     * Otherwise a built-in editor comes from `DialogUtils`. Both are given `editorSize`.
     */
    private void updateEditor()
    {
    	editorContainer.removeAll();

    	//do we have a prompt editor to use instead?
    	if (viewer!=null && viewer.getCustomPromptEditor( currentPrompt.getName(), currentPrompt.type ) != null)
    	{
    		promptEditor = null;
    		customEditor = viewer.getCustomPromptEditor( currentPrompt.getName(), currentPrompt.type );
            Component component = customEditor.getComponent();

            if (component instanceof JComponent)
            {
                ((JComponent)component).setPreferredSize( editorSize );
            }
            editorContainer.add( component, BorderLayout.NORTH );
    	}
    	else
    	{
    		customEditor = null;
    	    promptEditor = DialogUtils.createPrompt( dialog, currentPrompt );
        	((JPanel)promptEditor).setPreferredSize( editorSize );

        	// A `PromptPanel` is pinned to the top of the container, while other built-in editors
        	// fill the centre.
        	String constraint = promptEditor instanceof PromptPanel ? BorderLayout.NORTH : BorderLayout.CENTER;
        	editorContainer.add( (JPanel)promptEditor, constraint );
    	}

        // `getDescription` must not return null here, since its length decides whether the
        // description panel is shown.
        descriptionPanel.setVisible( currentPrompt.getDescription().length() > 0 );
        if ( currentPrompt.getDescription().length() > 0 )
        {
        	String str = currentPrompt.getDescription();
        	descriptionLabel.setText( str );

        	if (promptEditor != null)
        	{
	        	// Shrinks the editor by the description height, then keeps the combined height at
	        	// least as tall as the tree. For example, editor 100 and description 30 give 70,
	        	// and with a tree of 150 that becomes 150 - 30 - 10 = 110.
	        	Dimension d = (Dimension)editorSize.clone();
	        	int descrHeight = descriptionPanel.getPreferredSize().height;

	        	d.height -= descrHeight;

	        	int treeHeight = treeScrollPane.getPreferredSize().height;
	        	if ( d.height + descrHeight < treeHeight )
	        	{
	        		d.height = treeHeight - descrHeight - 10;
	        	}

            	((JPanel)promptEditor).setPreferredSize( d );
        	}
		}

        editorContainer.revalidate();
        repaint();
    }




    /*
     * called if the user pressed 'OK'  or the keyboard equivalent
     */
    void confirm()
    {
    	// A validation message from a built-in editor keeps the dialog open. A failure while
    	// reading a custom editor is shown but not fatal: the prompt's value becomes null and
    	// confirming continues.
    	if (promptEditor != null)
    	{
            String s = promptEditor.validate();
            if (s != null)
            {
                JOptionPane.showMessageDialog( this, s, MessageBundle.getMsg( "prompt.invalid_value" ), JOptionPane.ERROR_MESSAGE );
                return;
            }
    	}
    	else
    	{
    		try
    		{
    			Object value = customEditor.getValue();
    			currentPrompt.setChosenValues( value );
    		}
    		catch (Throwable t)
    		{
    			JErrorDialog.showError( this, t );
    			currentPrompt.setChosenValues( null );
    		}
    	}

    	// Runs the same descendant reset as the listener, so a parent changed in the editor just
    	// before OK does not leave stale child values.
    	TreePath leadPath = promptTree.getLeadSelectionPath();
    	if (leadPath != null)
    	{
    		DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)leadPath.getLastPathComponent();
    		PromptData nodeData = (PromptData)lastNode.getUserObject();
    		resetNodeIfChanged( nodeData, nodeData.getPromptValueObject(), lastNode );
    	}


        //check if any prompt values are out of range
        int i = 0, offset = 0;
        if (prompts != null)
        {
	        for ( ; i < prompts.length; i++)
	        {
	            if ( !prompts[i].skipThisPrompt )
	            {
	                if (!prompts[i].withinLimits( prompts[i].setValues) )
	                {
	                    JOptionPane.showMessageDialog( this,
	                          MessageBundle.getMsg( "prompt.isnt_within_limits" ) + prompts[i].getRangeExplanationMsg(),
	                          MessageBundle.getMsg( "prompt.invalid_value" ),
	                          JOptionPane.ERROR_MESSAGE );
	                    promptTree.setSelectionRow( i - offset );
	                    return;
	                }
	            }
	            else
	            	offset++;

	        }
        }

        // Reached only when every prompt that is not skipped is within its limits. `canceled`
        // stays false, so `wasCanceled` reports a confirmed dialog.
        removeDialogListeners();
        dialog.dispose();
    }


    /*
     * creates the editor for the prompt with the most input alternatives,
     * its preferred size is used for all prompt editors
     */
    private void createInitialEditor()
    {
        // Scores each prompt that is not skipped with bit flags. A higher bit always outranks all
        // lower ones, and on a tie the earlier prompt is kept. For example, multiple plus discrete
        // scores 8|2 = 10 and beats a plain range at 4. If nothing scores above zero, index 0 is
        // used.
        int bestCount = 0;
        int bestPrompt = 0;

        for ( int i = 0; i < prompts.length; i++)
        {
            if (!prompts[i].skipThisPrompt)
            {
                int alternativeCount = 0;
                if ( prompts[i].isRange() && (prompts[i].getType() == 15
                                    || prompts[i].getType() == 9) )
                {
                    alternativeCount |= 0x10;
                }

                if (prompts[i].isMultipleAllowed())
                {
                    alternativeCount |= 8;
                }

                if ( prompts[i].isRange() )
                {
                    alternativeCount |= 4;
                }

                if ( prompts[i].isDiscrete() )
                {
                    alternativeCount |= 2;
                }

                if ( prompts[i].getType() == 15 )
                {
                    alternativeCount |= 1;
                }

                if (bestCount < alternativeCount)
                {
                    bestCount = alternativeCount;
                    bestPrompt = i;
                }
            }
        }

        promptEditor = DialogUtils.createPrompt( dialog, prompts[bestPrompt] );
        editorContainer.add( promptEditor.getPanel() );
    }


    /**
     * Picks the longest description by character count among prompts that are not skipped. It
     * measures it in an HTML label with the given width so the text wraps, and returns that
     * preferred height, or 0 when no description exists.
     */
    private int getDescriptionHeight( int width )
    {
        String str = "";
        for (int i=0; i<prompts.length; i++)
		{
			if (!prompts[i].skipThisPrompt)
			{
				if (prompts[i].getDescription() != null)
				{
					if ( str.length() < prompts[i].getDescription().length() )
					{
						str = prompts[i].getDescription();
					}
				}
			}
		}

		JLabel label = new JLabel();
		label.setText( "<html><div style='width=" + width + "' width='" + width + "'>" + str + "</div></html>" );
        Dimension d = label.getUI().getPreferredSize( label );

        if (str.length() <= 0)
            return 0;

		label.setText( "" );
        return d.height;
    }




    /*
     * called if the user pressed 'Cancel' or the keyboard equivalent
     */
    private void cancel()
    {
        // Writes the copies saved by `execute` back into the caller's array, undoing edits and any
        // prompts replaced by `refreshPrompts`. `originalPrompts` is then released.
        canceled = true;
        System.arraycopy( originalPrompts, 0, prompts, 0, prompts.length );
        originalPrompts = null;
        removeDialogListeners();
        dialog.dispose();
    }


    /**
     * Every component listener on the dialog is detached before it is disposed. Both `confirm` and
     * `cancel` call this.
     */
    private void removeDialogListeners()
    {
        //remove the component listeners of the dialog
        ComponentListener[] listeners = dialog.getComponentListeners();
        for (int i=0; i<listeners.length; i++)
        {
            dialog.removeComponentListener( listeners[i] );
        }
    }




    /**
     * Moves one row up and scrolls it into view, and does nothing on the first row. The selection
     * change then runs the listener, so leaving an invalid value reverts the move.
     */
    private void moveSelectionUp()
    {
        int[] selectionRows = promptTree.getSelectionRows();

        if ( selectionRows.length > 0 )
        {
            int index = selectionRows[0] - 1;

            if ( index >= 0 )
            {
                promptTree.setSelectionRow( index );
                promptTree.scrollRowToVisible( index );
            }
        }
    }



    /**
     * Moves one row down and scrolls it into view, and does nothing on the last row. Like moving
     * up, the move goes through the listener's validation.
     */
    private void moveSelectionDown()
    {
        int[] selectionRows = promptTree.getSelectionRows();

        if ( selectionRows.length > 0 )
        {
            int index = selectionRows[0] + 1;
            int max = promptTree.getRowCount() - 1;

            if ( index <= max )
            {
                promptTree.setSelectionRow( index );
                promptTree.scrollRowToVisible( index );
            }
        }
    }





    /**
     * The root pane update and focus request are deferred to a later event turn, while the field
     * is updated at once. The button therefore takes effect visually after the current event, but
     * `getDefaultButton` already returns it.
     */
    public void setDefaultButton( final JButton press )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				getRootPane().putClientProperty( "initialDefaultButton", press );
				getRootPane().putClientProperty( "temporaryDefaultButton", press );
				getRootPane().setDefaultButton( press );
				press.requestFocusInWindow();
			}
		} );

		defaultButton = press;
	}




	/**
	 * Read by `enterAction`, so Enter clicks the button chosen by the most recent
	 * `setDefaultButton` call.
	 */
	public JButton getDefaultButton()
	{
		return defaultButton;
	}







}
