/*
 * Runs a prompt entry panel inside a dialog: a tree on the left lists every prompt not marked to
 * skip, with cascading prompts nested under their parent, and the right side shows an editor and
 * the description for the selected prompt. execute stores the caller's prompts and a copy of them,
 * then builds and shows the dialog on the event thread through showDialog. The tree selection
 * listener validates the current editor before moving on. When a cascading parent's value has
 * changed, it asks RenderData for page data again to get refreshed prompts and writes them into
 * the existing tree nodes. accept checks every visible prompt against its bounds before disposing
 * the dialog, while cancel copies the saved prompts back into the caller's array.
 */
package com.inet.viewer;

import com.inet.viewer.customui.PromptCellRenderer;
import com.inet.viewer.i18n.Messages;
import com.inet.viewer.widgets.LabelPanel;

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
 * 
 *  The prompting dialog.  It passes the prompt data to the editor dialogs to let the user input values.
 */
public class SwingPromptDialog extends javax.swing.JPanel {

    /**
     * Created anew by each showDialog call through PromptFactory and disposed by accept or cancel;
     * isOpen reports whether it is still visible.
     */
    private JDialog dialog;
    /**
     * Empty outer border placed around the whole panel in showDialog.
     */
    static final Insets margin = new Insets( 10, 10, 10, 10 );
    /**
     * Padding placed around the prompt tree inside its own border.
     */
    static final Insets treeBorderInsets = new Insets( 2, 2, 2, 2 );
    /**
     * Copies made with PromptData's copy constructor in execute before the dialog opens; cancel
     * writes them back element by element into prompts so the user's edits are dropped.
     */
    private PromptData[] savedPrompts;
    /**
     * The caller's own array, not a copy: collectNewPrompts replaces its elements and cancel
     * overwrites them, so both changes reach the caller.
     */
    private PromptData[] prompts;
    /**
     * Prompt whose editor is shown; updateInputPanel builds the editor for it and accept and the
     * selection listener write into it.
     */
    private PromptData currentPrompt;
    private Component parentComponent;
    private JTree tree; // Component with promptNames as nodes
    private JScrollPane listScrollPane = new JScrollPane( );
    private JScrollPane inputScrollPane = new JScrollPane( );
    private JPanel inputPanel = new JPanel( );
    private JPanel descriptionPanel = new JPanel( );
    private JLabel descriptionLabel = new JLabel( );
    private JPanel editorHolder = new JPanel( new BorderLayout( ) );
    /**
     * After updateInputPanel runs, only one of promptEditor and customEditor is set; a null
     * promptEditor is how the listener and accept decide to read customEditor instead.
     */
    private PromptComponent promptEditor;
    private CustomPromptEditor customEditor;

    /**
     * Bound to plain Enter; it clicks whichever button is the default at that moment, which is
     * Next while later rows remain and OK on the last row.
     */
    private Action enterAction = new AbstractAction( ) {

        public void actionPerformed(ActionEvent e) {
            getDefaultButton( ).doClick( );
        }
    };

    private Action okAction = new AbstractAction( ) {

        public void actionPerformed(ActionEvent e) {
            SwingPromptDialog.this.accept();
        }
    };

    private Action cancelAction = new AbstractAction( ) {

        public void actionPerformed(ActionEvent e) {
            cancel();
        }
    };

    /**
     * Icon-only buttons; moving the selection fires the tree listener, which does the validation
     * and editor switch.
     */
    private Action nextAction = new AbstractAction( null,
                                                    ViewerUtils.getImageIcon( "arrow_right_16.png" ) ) {

        public void actionPerformed(ActionEvent e) {
            moveDown();
        }
    };

    private Action prevAction = new AbstractAction( null,
                                                    ViewerUtils.getImageIcon( "arrow_left_16.png" ) ) {

        public void actionPerformed(ActionEvent e) {
            moveUp();
        }
    };

    /**
     * Bound to the arrow keys in showDialog, so they act while focus is anywhere inside this
     * panel, just like the Prev and Next buttons.
     */
    private Action upAction = new AbstractAction( ) {

        public void actionPerformed(ActionEvent e) {
            moveUp();
        }
    };

    private Action downAction = new AbstractAction( ) {

        public void actionPerformed(ActionEvent e) {
            moveDown();
        }
    };

    private JButton okButton = new JButton( okAction );
    private JButton cancelButton = new JButton( cancelAction );
    private JButton nextButton = new JButton( nextAction );
    private JButton prevButton = new JButton( prevAction );
    /**
     * Starts as OK; setDefaultButton replaces it at once even though the root pane update runs
     * later.
     */
    private JButton defaultButton = okButton;

    /**
     * Cleared in execute just before the dialog is shown and set only by cancel.
     */
    private boolean canceled;

    private TreeSelectionListener selectionListener = new TreeSelectionListener( ) {

        // Set when the listener itself selects the old row again after a failed validation, so the
        // selection event caused by that call is ignored once.
        private boolean reverting = false;

        public void valueChanged(TreeSelectionEvent e) {
            if( reverting ) {
                reverting = false;
                return;
            }
            TreePath oldpath = e.getOldLeadSelectionPath( );
            int oldRow = tree.getRowForPath( oldpath );
            DefaultMutableTreeNode oldNode = null;
            PromptData oldPrompt = null;
            String errorMsg;
            // The user may not leave a prompt whose built-in editor reports an error; the message
            // is shown and the old row selected again.
            if( promptEditor != null ) {
                errorMsg = promptEditor.getErrorMessage( );
                if( errorMsg != null ) {
                    JOptionPane.showMessageDialog( SwingPromptDialog.this, errorMsg,
                                                   Messages.get( "prompt.invalid_value" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    reverting = true;
                    tree.setSelectionRow( oldRow );
                    return;
                }
            } else {
                // A custom editor's value is copied into the prompt without any validation.
                currentPrompt.setChosenValues( customEditor.getValue( ) );
            }
            reverting = false;

            // Button state follows the new row; with 4 rows and row 3 selected, Prev is enabled,
            // Next is disabled and OK becomes the default, while row 1 enables both and makes Next
            // the default.
            int[] rows = tree.getSelectionRows( );
            int row = ( rows == null || rows.length <= 0 ? -1 : rows[0] );
            prevButton.setEnabled( row > 0 );
            nextButton.setEnabled( row < tree.getRowCount( ) - 1 );
            if( row >= tree.getRowCount( ) - 1 ) {
                setDefaultButton( okButton );
            } else {
                setDefaultButton( nextButton );
            }

            // Selecting the same row again only refreshes the buttons; the editor is kept.
            if( row == oldRow ) {
                return;// no node change required
            }
            // Leaving a node: if its value differs from the one stored in valuesByName, the values
            // of all its nested prompts are cleared.
            if( oldpath != null ) {
                oldNode = (DefaultMutableTreeNode) oldpath.getLastPathComponent( );
                oldPrompt = (PromptData) oldNode.getUserObject( );
                PromptValue setValues = oldPrompt.getSetValues( );
                //If the user just changed the value of that node to null
                resetIfChanged( oldPrompt, setValues, oldNode );
            }
            TreePath path = tree.getSelectionPath( );
            if( path == null ) {
                return;
            }
            DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) path.getLastPathComponent( );
            PromptData prompt = (PromptData) newNode.getUserObject( );

            SwingPromptDialog.this.currentPrompt = prompt;
            // nodesByName maps prompt names to nodes, so a null result means the new prompt has no
            // cascading parent.
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodesByName.get( currentPrompt
                    .getCascadingParent( ) );
            if( parent != null ) {
                PromptData parentPrompt = (PromptData) parent.getUserObject( );
                PromptValue parentSetValue = parentPrompt.getSetValues( );
                Object parentValue = valuesByName.get( parentPrompt.getName( ) );
                // Refresh when the parent's set value differs from the one stored when its
                // children were last fetched, or when none is stored yet; the first visit to a
                // child always refreshes, and later visits skip this step while the parent value
                // is unchanged.
                if( ( parentSetValue != null && parentSetValue.equals( parentValue ) == false )
                        ||
                        ( parentSetValue == null && parentValue != null )
                        || !valuesByName.containsKey( parentPrompt.getName( ) ) ) {
                    // An index below zero means currentPrompt is no longer one of the elements of
                    // prompts; the error is reported and the editor is left unchanged.
                    int index = indexOfPrompt( SwingPromptDialog.this.currentPrompt );
                    if( index < 0 ) {
                        ViewerUtils.error( "Prompt not found: "
                                + SwingPromptDialog.this.currentPrompt.getName( ) );
                        return;
                    }

                    // collectNewPrompts replaces elements of prompts; a model is built from them
                    // only to read their PromptData, which copyNodeValues writes into the nodes of
                    // the tree's current model, so the tree keeps its selection and expansion.
                    collectNewPrompts( SwingPromptDialog.this.currentPrompt );
                    TreeModel oldModel = tree.getModel( );
                    DefaultTreeModel newModel = buildTreeModel( );
                    copyNodeValues( oldModel.getRoot( ), newModel.getRoot( ), oldModel, newModel );

                    // The user objects were just replaced, so the selected prompt is read again
                    // from the node.
                    path = tree.getSelectionPath( );
                    newNode = (DefaultMutableTreeNode) path.getLastPathComponent( );
                    prompt = (PromptData) newNode.getUserObject( );
                    SwingPromptDialog.this.currentPrompt = prompt;
                    // Records the parent value the children were fetched for; the condition above
                    // compares against it on the next visit.
                    valuesByName.put( parentPrompt.getName( ), parentSetValue );
                    updateInputPanel( );
                }
            }

            // Update what the user sees
            if( oldPrompt != null ) {
                // buildTreeModel above refilled nodesByName with nodes of a model that is not
                // installed; this points the entry for the prompt just left back to its node in
                // the shown tree.
                nodesByName.put( oldPrompt.getName( ), oldNode );
            }
            updateInputPanel( );
        }
    };
    /**
     * Preferred size of the editor made by initFirstEditor; updateInputPanel gives it to every
     * editor, and it sets the size of the input area in showDialog.
     */
    private Dimension editorSize;
    /**
     * Filled by buildTreeModel; nestCascadingNodes and the selection listener use it to find a
     * cascading parent's node.
     */
    private Map nodesByName = new HashMap( ); // 'name' of prompt to
    // tree node
    private Map valuesByName = new HashMap( ); // 'name' of cascading parent to the value last used
    private RenderData renderData;
    private SwingReportViewer reportViewer;

    /**
     * Clears the nested prompts when the given value differs from the one stored for this prompt,
     * counting a missing entry as null: a non-null value with no stored entry resets, while equal
     * values or two nulls do not.
     */
    private void resetIfChanged( PromptData oldPrompt, PromptValue oldValue, DefaultMutableTreeNode oldNode ) {
        Object oldValueInMap = valuesByName.get( oldPrompt.getName( ) );
        if( ( oldValue != null && oldValue.equals( oldValueInMap ) == false )
                || ( oldValue == null && oldValueInMap != null ) ) {
            resetChildren( oldNode );
        }
    }

    /**
     * Walks the subtree depth first and clears the set values of every descendant, but not of the
     * given node itself.
     */
    private void resetChildren( DefaultMutableTreeNode oldNode ) {
        // Clean the dependent database prompts
        int childCount = oldNode.getChildCount( );
        for( int i = 0; i < childCount; i++ ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) oldNode.getChildAt( i );
            if( child.getChildCount( ) > 0 ) {
                resetChildren( child );
            }
            PromptData childPrompt = (PromptData) child.getUserObject( );
            childPrompt.setSetValues( null );
        }
    }

    /**
     * Writes each prompt's value into renderData as a report property. Informix prompts are named
     * by their position among informix prompts only, and their "prompt" name is cleared; for
     * prompts A (informix), B and C (informix) the names are sproc0, promptB and sproc1. A set
     * value is written as "formula:" plus its string form, an unset multi-value prompt as "[]" and
     * any other unset prompt as "formula:null".
     */
    static void storeReportProperties( RenderData renderData, PromptData[] prompts ) {
        String propName;
        int index = 0;
        for( int i = 0; i < prompts.length; i++ ) {
            if( prompts[i].informix ) {
                propName = "sproc" + Integer.toString( index );
                renderData.setReportProperty( "prompt" + prompts[i].getName( ), null );
                index++;
            } else {
                propName = "prompt" + prompts[i].getName( );
            }
            PromptValue values = prompts[i].getSetValues( );
            if( values != null ) {
                renderData.setReportProperty( propName, "formula:"
                        + values.getStringRepresentation( ) );
            } else if( prompts[i].multipleAllowed ) {
                renderData.setReportProperty( propName, "[]" );
            } else {
                renderData.setReportProperty( propName, "formula:null" );
            }
        }
    }

    /**
     * Uses the same numbering as storeReportProperties so the name matches the property written
     * there; prompts are matched by identity, and an empty string is returned when the prompt is
     * not in the array.
     */
    private String reportPropertyName( PromptData prompt ) {
        int index = 0;
        for( int i = 0; i < prompts.length; i++ ) {
            if( prompts[i].informix ) {
                if( prompt == prompts[i] ) {
                    return "sproc" + Integer.toString( index );
                }
                index++;
            } else if( prompt == prompts[i] ) {
                return "prompt" + prompts[i].getName( );
            }
        }
        return "";
    }

    /**
     * Writes every current value, clears the given prompt's property and requests page 1. The
     * useful result is a ViewerException that needs prompts and carries a refreshed prompt list; a
     * normal return or any other ViewerException leaves prompts unchanged.
     */
    private void collectNewPrompts( PromptData prompt ) {
        // Look up prompts again to 'fill in' the setvalues that we
        // could not determine before
        storeReportProperties( renderData, prompts );
        // Make sure that the prompt is not set in the renderInfo
        // so that it is requested again
        renderData.setReportProperty( reportPropertyName( prompt ), null );
        try {
            renderData.getPageData( 1 );
        } catch( ViewerException e ) {
            if( !e.isNeedPrompts( ) ) {
                // other errors are ignored
                return;
            }
            // Assumes the new list has the same order as prompts and is no longer than it. Every
            // other prompt keeps the user's value, while the given prompt takes the freshly
            // returned data.
            PromptData[] newPrompts = e.getPrompts( );
            // A list with all of the prompts (same indices)
            for( int i = 0; i < newPrompts.length; i++ ) {
                PromptData curPrompt = newPrompts[i];
                // Copy set values from old to "new" (except the current one)
                if( prompts[i] != prompt ) {
                    curPrompt.setSetValues( prompts[i].getSetValues( ) );
                }
                prompts[i] = curPrompt;
            }
        }
    }

    /**
     * Compares by identity, not equals; -1 when absent.
     */
    private int indexOfPrompt( PromptData prompt ) {
        for( int i = 0; i < prompts.length; i++ ) {
            if( prompts[i] == prompt ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks both trees in parallel and throws ViewerException as soon as the child counts differ
     * at any level. The old node's user object is replaced only after its subtree has been
     * handled.
     */
    private void copyNodeValues( Object oldRoot, Object newRoot, TreeModel oldModel,
                                 TreeModel newModel ) {
        // Puts the prompt data of the new tree into the nodes of the old tree;
        // both trees must have the same structure
        int oldCount = oldModel.getChildCount( oldRoot );
        if( oldCount != newModel.getChildCount( newRoot ) ) {
            throw new ViewerException( "prompts came back different than expected!" );
        }
        for( int i = 0; i < oldCount; i++ ) {
            DefaultMutableTreeNode oldChild = (DefaultMutableTreeNode) oldModel
                    .getChild( oldRoot, i );
            DefaultMutableTreeNode newChild = (DefaultMutableTreeNode) newModel
                    .getChild( newRoot, i );
            if( oldModel.getChildCount( oldChild ) > 0 ) {
                copyNodeValues( oldChild, newChild, oldModel, newModel );
            }
            oldChild.setUserObject( newChild.getUserObject( ) );
        }
    }

    /**
     * Returns a new array of copies made with PromptData's copy constructor; the source array
     * itself is not changed.
     */
    private static PromptData[] copyPrompts(PromptData[] srcPrompts) {
        PromptData[] dstPrompts = new PromptData[srcPrompts.length];
        for (int i = 0; i < srcPrompts.length; i++) {
            PromptData prompt = srcPrompts[i];
            dstPrompts[i] = new PromptData(prompt);
        }
        return dstPrompts;
    }

    /**
     * Show prompt dialog with tree on left and editor on right<BR>
     */
    public void execute(final Component parentComponent,
                        final PromptData[] prompts, final RenderData renderData) {
        // Passes no viewer, so updateInputPanel never offers a custom prompt editor on this path.
        execute( null, parentComponent, prompts, renderData );
    }

    /**
     * Stores the viewer and render data, then does all dialog work through
     * ViewerUtils.invokeAndWait so that Swing is touched only on the event thread. execute waits
     * for that Runnable to finish.
     */
    public void execute( final SwingReportViewer reportViewer, final Component parentComponent,
                            final PromptData[] prompts, final RenderData renderData ) {
        this.reportViewer = reportViewer;
        this.renderData = renderData;
        try {
            ViewerUtils.invokeAndWait( new Runnable( ) {

                public void run() {
                    try {
                        SwingPromptDialog.this.prompts = prompts;
                        savedPrompts = copyPrompts( prompts );
                        SwingPromptDialog.this.parentComponent = parentComponent;

                        // check if all prompts are hidden
                        boolean hasVisiblePrompts = hasVisiblePrompts();
                        // When every prompt is skipped, no dialog is created and canceled keeps
                        // its previous value.
                        if( !hasVisiblePrompts ){
                            return;
                        }
                        
                        showDialog( );
                        // Cleared before showing so that a reused instance reports only this run.
                        canceled = false;
                        // grow the dialog by one pixel before showing it
                        Dimension d = dialog.getSize( );
                        d.height = d.height + 1;
                        dialog.setSize( d );
                        dialog.setVisible( true );
                    } catch( ViewerException e ) {
                        // A ViewerException raised while building the dialog, such as the one from
                        // copyNodeValues, is only printed, and the dialog is not shown.
                        ViewerUtils.printStackTrace( e );
                    }
                }
                
                /**
                 * Checks whether at least one prompt is not skipped.
                 * @return true if there is a visible prompt
                 */
                private boolean hasVisiblePrompts(){
                    boolean hasVisiblePrompts = false;
                    for( int i = 0; i < SwingPromptDialog.this.prompts.length; i++ ) {
                        if( !SwingPromptDialog.this.prompts[i].skipThisPrompt ) {
                           hasVisiblePrompts = true;
                           break;
                        }
                    }
                    return hasVisiblePrompts;
                }
            } );
        } catch( InterruptedException e ) {
            ViewerUtils.printStackTrace( e );
        } catch( InvocationTargetException e ) {
            ViewerUtils.printStackTrace( e );
        }
    }

    public boolean wasCanceled( ) {
        return( canceled );
    }

    public boolean isOpen( ) {
        return dialog != null && dialog.isVisible( );
    }

    /**
     * Adds one node for each non-skipped prompt under an invisible root, in array order, then
     * nests the cascading ones. nodesByName is cleared first so it maps only nodes of the returned
     * model.
     */
    private DefaultTreeModel buildTreeModel( ) {
        nodesByName.clear( );
        DefaultMutableTreeNode top = new DefaultMutableTreeNode( );
        DefaultTreeModel model = new DefaultTreeModel( top );

        for( int i = 0; i < prompts.length; i++ ) {
            if( !prompts[i].skipThisPrompt ) {
                // Turn Prompts into nodes
                DefaultMutableTreeNode node = new DefaultMutableTreeNode( prompts[i] );
                nodesByName.put( prompts[i].name, node );
                top.add( node );
            }
        }
        nestCascadingNodes( model );
        return( model );
    }

    /**
     * Builds the whole dialog: tree, first editor for sizing, button row, description area, key
     * bindings, then the editor for the first prompt. It needs at least one visible prompt, which
     * execute checks, because it reads the root's first child.
     */
    private void showDialog( ) {
        removeAll( );
        dialog = PromptFactory.createDialog( parentComponent,
                                             Messages.get( "prompt.enter_prompts" ) );
        // closing the window cancels the dialog
        dialog.addWindowListener( new WindowAdapter( ) {

            public void windowClosing(WindowEvent e) {
                cancel( );
            };
        } );

        dialog.setResizable( true );
        dialog.getContentPane( ).add( this );
        setLayout( new GridBagLayout( ) );

        tree = new JTree( );

        // This should turn prompts into nodes
        DefaultTreeModel model = buildTreeModel( );

        // After nesting, the root's first child is the first top-level node, and its prompt is
        // shown first.
        currentPrompt = (PromptData) ( (DefaultMutableTreeNode) model.getChild( model.getRoot( ), 0 ) )
                .getUserObject( );
        tree.setModel( model );

        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        TreeCellRenderer renderer = new PromptCellRenderer( );
        // The custom cell renderer is combined with the tree's default renderer through
        // UiProxyFactory before it is installed.
        final UiProxyFactory pf = new UiProxyFactory( getClass( ).getClassLoader( ) );
        renderer = (TreeCellRenderer) pf.adapt( renderer, tree.getCellRenderer( ) );
        tree.setCellRenderer( renderer );
        tree.addTreeSelectionListener( selectionListener );
        tree.setVisibleRowCount( 8 );
        // Expand all rows without notifying the selection listener, then select the first row
        SwingUtilities.invokeLater( new Runnable( ) {

            public void run() {
                tree.removeTreeSelectionListener( selectionListener );
                for( int i = 0; i < tree.getRowCount( ); i++ ) {
                    tree.expandRow( i );
                }
                tree.setSelectionRow( 0 );
                tree.addTreeSelectionListener( selectionListener );
            }
        } );

        // Must run before editorSize is read; the editor it adds is only for measuring and is
        // replaced by updateInputPanel at the end.
        initFirstEditor( );
        editorSize = ( (JPanel) promptEditor ).getPreferredSize( );
        listScrollPane = new JScrollPane( tree );
        // Clamps the tree width to 100..250 and adds 10, so a preferred width of 320 gives 260 and
        // 80 gives 110.
        int listWidth = listScrollPane.getPreferredSize( ).width;
        if( listWidth < 100 ) {
            listWidth = 100;
        } else if( listWidth > 250 ) {
            listWidth = 250;
        }
        listScrollPane.setName( "PromptDialog.listScrollPane" );
        listScrollPane.setPreferredSize( new Dimension( listWidth + 10, 150 ) );

        JPanel buttonPanel = new JPanel( new GridBagLayout( ) );
        nextButton.setName( "NextPrompt" );
        prevButton.setName( "PrevPrompt" );
        okButton.setText( Messages.get( "ok" ) );
        okButton.setName( "promptDialog.OK" );
        cancelButton.setText( Messages.get( "cancel" ) );
        JButton[] buttons = { nextButton, prevButton, okButton, cancelButton };
        // The layout below places buttons by array index after this call, so their order on screen
        // comes from PromptFactory.sortButtons and not from the initializer.
        PromptFactory.sortButtons( buttons );
        // Row 0 is a LabelPanel with no text spanning all four button columns above the buttons.
        buttonPanel.add( new LabelPanel( ), new GridBagConstraints( 0, 0, 4, 1, 1, 1,
                                                                    GridBagConstraints.CENTER,
                                                                    GridBagConstraints.HORIZONTAL,
                                                                    new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        // Only the first button gets horizontal weight and is anchored east, which pushes the
        // whole group to the right.
        buttonPanel.add( buttons[0], new GridBagConstraints( 0, 1, 1, 1, 1, 1,
                                                             GridBagConstraints.EAST,
                                                             GridBagConstraints.NONE, new Insets( 10,
                                                                                                  10,
                                                                                                  0,
                                                                                                  0 ),
                                                             0, 0 ) );
        buttonPanel.add( buttons[1], new GridBagConstraints( 1, 1, 1, 1, 0, 1,
                                                             GridBagConstraints.EAST,
                                                             GridBagConstraints.NONE, new Insets( 10,
                                                                                                  10,
                                                                                                  0,
                                                                                                  0 ),
                                                             0, 0 ) );
        buttonPanel.add( buttons[2], new GridBagConstraints( 2, 1, 1, 1, 0, 1,
                                                             GridBagConstraints.EAST,
                                                             GridBagConstraints.NONE, new Insets( 10,
                                                                                                  10,
                                                                                                  0,
                                                                                                  0 ),
                                                             0, 0 ) );
        buttonPanel.add( buttons[3], new GridBagConstraints( 3, 1, 1, 1, 0, 1,
                                                             GridBagConstraints.EAST,
                                                             GridBagConstraints.NONE, new Insets( 10,
                                                                                                  10,
                                                                                                  0,
                                                                                                  0 ),
                                                             0, 0 ) );

        // With a single row there is nothing to step to, so OK is the default from the start.
        if( tree.getRowCount( ) <= 1 ) {
            setDefaultButton( okButton );
        } else {
            setDefaultButton( nextButton );
        }

        nextButton.setEnabled( tree.getRowCount( ) > 1 );
        prevButton.setEnabled( false );

        descriptionPanel.setLayout( new GridBagLayout( ) );
        descriptionPanel.add( new LabelPanel( Messages.get( "description" ) ),
                              new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0,
                                                                                           0 ), 0,
                                                      0 ) );
        descriptionPanel.add( descriptionLabel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0,
                                                                        GridBagConstraints.CENTER,
                                                                        GridBagConstraints.HORIZONTAL,
                                                                        new Insets( 0, 0, 0, 0 ),
                                                                        0, 0 ) );

        EmptyBorder border = new EmptyBorder( treeBorderInsets );

        inputPanel.setLayout( new GridBagLayout( ) );
        inputPanel.setName( "PromptDialog.inputPanel" );
        inputPanel.add( editorHolder, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
                                                              GridBagConstraints.NORTH,
                                                              GridBagConstraints.BOTH,
                                                              new Insets( 0, 10, 0, 0 ), 0, 0 ) );
        inputPanel.add( descriptionPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0,
                                                                  GridBagConstraints.NORTH,
                                                                  GridBagConstraints.HORIZONTAL,
                                                                  new Insets( 10, 10, 0, 0 ), 0, 0 ) );
        inputScrollPane.setViewportView( inputPanel );

        tree.setBorder( new CompoundBorder( border, tree.getBorder( ) ) );
        setBorder( new CompoundBorder( new EmptyBorder( margin ), tree.getBorder( ) ) );
        JPanel splitPanel = new JPanel( );
        splitPanel.setLayout( new BorderLayout( ) );
        inputScrollPane.setBorder( null );
        splitPanel.add( listScrollPane, BorderLayout.WEST );
        splitPanel.add( inputScrollPane, BorderLayout.CENTER );
        splitPanel.add( buttonPanel, BorderLayout.SOUTH );
        add( splitPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                                                 GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // A height of zero means no visible prompt has a description, so the label is hidden
        // instead of reserving space.
        int hh = measureDescriptionHeight( (int) editorSize.getWidth( ) );
        if( hh <= 0 ) {
            descriptionLabel.setVisible( false );
        } else {
            descriptionLabel.setPreferredSize( new Dimension( (int) editorSize.getWidth( ), hh ) );
        }
        Dimension descriptionSize = descriptionPanel.getPreferredSize( );
        // For an editor of 300x200 and a description area of 280x60, the input area asks for 320
        // wide and 280 high.
        inputScrollPane.setPreferredSize( new Dimension( Math.max( descriptionSize.width,
                                                                   editorSize.width + 20 ),
                                                         descriptionSize.height + editorSize.height
                                                                 + 20 ) );

        //
        // Enter key for the default button
        // Ctrl+Enter for ok
        //
        KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, ViewerUtils.getShortcutKeyMask( ) );
        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        KeyStroke up = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        KeyStroke down = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        // Ctrl+Enter uses the platform shortcut mask from ViewerUtils, so it maps to the command
        // key where that is the shortcut key.
        InputMap inputMap = this.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( enter, "enter" );
        inputMap.put( ctrlEnter, "ctrlEnter" );
        inputMap.put( escape, "escape" );
        inputMap.put( up, "up" );
        inputMap.put( down, "down" );
        this.getActionMap( ).put( "enter", enterAction );
        this.getActionMap( ).put( "ctrlEnter", okAction );
        this.getActionMap( ).put( "escape", cancelAction );
        this.getActionMap( ).put( "up", upAction );
        this.getActionMap( ).put( "down", downAction );

        // Replaces the measuring editor with the one for currentPrompt and sets up its
        // description.
        updateInputPanel( );

        // Packing is done last so the preferred sizes set above decide the dialog size.
        dialog.pack( );
        dialog.setLocationRelativeTo(parentComponent);
    }

    /**
     * Moves each top-level node whose prompt names a cascading parent under that parent's node,
     * and expects that node to be in nodesByName. Nodes move with their subtrees, so chains work
     * in any order: with B under A and C under B, C ends up two levels deep.
     */
    private void nestCascadingNodes( DefaultTreeModel model ) {
        boolean hasIndent = false;
        Object root = model.getRoot( );
        int count = model.getChildCount( root );
        ArrayList children = new ArrayList( );
        for( int i = 0; i < count; i++ ) {
            // Using a temp list to avoid removing and
            // not being able to find the child anymore
            children.add( model.getChild( root, i ) );
        }
        // Iterates the snapshot because removing nodes from the root shifts the indices of the
        // remaining children.
        for( int i = 0; i < children.size( ); i++ ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.get( i );
            PromptData prompt = (PromptData) node.getUserObject( );
            String parentName = prompt.getCascadingParent( );
            if( parentName != null ) {
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) nodesByName
                        .get( parentName );
                model.removeNodeFromParent( node );
                parentNode.add( node );
                hasIndent = true;
            }
        }
        // Without cascading prompts the tree is flat and needs no indent
        if( !hasIndent ) {
            ( (BasicTreeUI) tree.getUI( ) ).setLeftChildIndent( 0 );
            ( (BasicTreeUI) tree.getUI( ) ).setRightChildIndent( 0 );
        }
    }

    /**
     * Shows the editor and the description for the current prompt<BR>
     */
    private void updateInputPanel( ) {
        // A custom editor from the viewer for this prompt's name and type takes precedence;
        // otherwise PromptFactory builds the built-in editor.
        editorHolder.removeAll( );

        if( reportViewer != null && reportViewer.getCustomPromptEditor( currentPrompt.getName( ), currentPrompt.type ) != null ) {
            promptEditor = null;
            customEditor = reportViewer.getCustomPromptEditor( currentPrompt.getName( ), currentPrompt.type );
            Component customComponent = customEditor.getComponent( );
            if (customComponent instanceof JComponent) {
                ((JComponent)customComponent).setPreferredSize( editorSize );
            }
            editorHolder.add( customComponent, BorderLayout.NORTH );
        } else {
            customEditor = null;
            promptEditor = PromptFactory.createPrompt( dialog, currentPrompt );
            ( (JPanel) promptEditor ).setPreferredSize( editorSize );
            // NorthPromptPanel editors keep their preferred height at the top, while other editors
            // fill the holder.
            String layoutConstraint = ( promptEditor instanceof NorthPromptPanel ? BorderLayout.NORTH
                    : BorderLayout.CENTER );
            editorHolder.add( (JPanel) promptEditor, layoutConstraint );
        }
        // An empty description hides the whole description panel.
        descriptionPanel.setVisible( currentPrompt.getDescription( ).length( ) > 0 );
        if( currentPrompt.getDescription( ).length( ) > 0 ) {
            String description = currentPrompt.getDescription( );
            // Text not already starting with <html> is wrapped so the label can wrap it; the check
            // ignores case and surrounding whitespace.
            if( !description.trim( ).toLowerCase( ).startsWith( "<html>" ) ) {
                description = "<html>" + description + "</html>";
            }
            descriptionLabel.setText( description );
            if( promptEditor != null ) {
                // Shrinks the editor by the description height, but not below the tree's height.
                // With editor height 120, description 40 and tree 200, the editor becomes 200 - 40
                // - 10 = 150; with 300, 80 and 150 it stays at 220.
                Dimension newSize = (Dimension) editorSize.clone( );
                int descHeight = descriptionPanel.getPreferredSize( ).height;
                newSize.height = newSize.height - descHeight;
                int listHeight = listScrollPane.getPreferredSize( ).height;
                if( ( newSize.height + descHeight ) < listHeight ) {
                    newSize.height = listHeight - descHeight - 10;
                }
                ( (JPanel) promptEditor ).setPreferredSize( newSize );
            }
        }
        editorHolder.revalidate( );
        repaint( );
    }

    /**
     * Validate the prompt and close the dialog, if ok
     */
    void accept( ) {
        // Same check as in the selection listener, except that a failure keeps the dialog open
        // without changing the selection.
        if( promptEditor != null ) {
            String errorMsg = promptEditor.getErrorMessage( );
            if( errorMsg != null ) {
                JOptionPane.showMessageDialog( SwingPromptDialog.this, errorMsg,
                                               Messages.get( "prompt.invalid_value" ),
                                               JOptionPane.ERROR_MESSAGE );
                return;
            }
        } else {
            try {
                Object value = customEditor.getValue( );
                currentPrompt.setChosenValues( value );
            } catch( Throwable t ) {
            	// Errors from a custom editor are shown, and the prompt still gets a value so
            	// accept can continue.
            	JErrorDialog.showError( this, t );
                //Resume with null so that the PromptException is raised
                currentPrompt.setChosenValues( null );
            }
        }

        // Applies the same child reset that leaving a node would apply, since the last selected
        // prompt is never left through the listener.
        TreePath leadPath = tree.getLeadSelectionPath( );
        if( leadPath != null ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) leadPath.getLastPathComponent( );
            PromptData prompt = (PromptData) node.getUserObject( );
            PromptValue setValues = prompt.getSetValues( );

            resetIfChanged( prompt, setValues, node );
        }

        // Counts visible prompts that passed, and is used as the row to select for the first
        // prompt that fails; with A skipped, B valid and C failing, row 1 is selected.
        int dialogTreeRow = 0;

        if( prompts != null ) {
            for( int i = 0; i < prompts.length; i++ ) {
                if( !prompts[i].skipThisPrompt ) {
                    // Do this check for all 'used prompts'
                    if( prompts[i].isValueInBounds( prompts[i].setValues ) ) {
                        dialogTreeRow++;// keeping row synched with tree
                    } else {
                        String errorMsg = Messages.get( "prompt.isnt_within_limits" )
                                + prompts[i].getMinMaxText( );
                        JOptionPane.showMessageDialog( SwingPromptDialog.this, errorMsg,
                                                       Messages.get( "prompt.invalid_value" ),
                                                       JOptionPane.ERROR_MESSAGE );
                        // This selection goes through the listener, which first validates the
                        // editor currently shown.
                        tree.setSelectionRow( dialogTreeRow );
                        // Do not advance to next prompt
                        return;
                    }
                }
            }
        }
        // The entered values stay in the caller's prompts array; only cancel restores the saved
        // copies.
        removeDialogListeners( );
        dialog.dispose( );
    }

    /**
     * Creates the first editor for the prompt that needs the most complex editor; its size is
     * used for all editors
     */
    private void initFirstEditor( ) {
        int emphasis = 0;
        int found = 0;

        for( int i = 0; i < prompts.length; i++ ) {
            if( prompts[i].skipThisPrompt ) {
                continue; // Skip this
            }
            int curEmphasis = 0;
            if( prompts[i].isRange( )
                    && ( prompts[i].getType( ) == 15 || prompts[i].getType( ) == 9 ) )
                curEmphasis |= 16;
            if( prompts[i].isMultipleAllowed( ) )
                curEmphasis |= 8;
            if( prompts[i].isRange( ) )
                curEmphasis |= 4;
            if( prompts[i].isDiscrete( ) )
                curEmphasis |= 2;
            if( prompts[i].getType( ) == 15 )
                curEmphasis |= 1;
            if( emphasis < curEmphasis ) {
                emphasis = curEmphasis;
                found = i;
            }
        }
        promptEditor = PromptFactory.createPrompt( dialog, prompts[found] );
        // Added only so the editor has a parent while it is measured; updateInputPanel clears the
        // holder later.
        editorHolder.add( promptEditor.getEditorComponent( ) );
    }

    /**
     * Returns the maximum height of the description (HTML) label
     * 
     * @param width
     *            the width of the label
     * @return the maximum height of the description label
     */
    private int measureDescriptionHeight( int width ) {
        int result = 0;
        String largest = "";
        for( int i = 0; i < prompts.length; i++ ) {
            if( !prompts[i].skipThisPrompt ) {
                if( prompts[i].getDescription( ) == null ) {
                    continue;
                }
                if( largest.length( ) < prompts[i].getDescription( ).length( ) ) {
                    largest = prompts[i].getDescription( );
                }
            }
        }
        JLabel measureDescription = new JLabel( );
        measureDescription.setText( "<html><div style='width=" + width + "' width='" + width + "'>"
                + largest + "</div></html>" );// NON-NLS
        Dimension labelSize = measureDescription.getUI( ).getPreferredSize( measureDescription );
        if( largest.length( ) > 0 ) {
            result = labelSize.height;
        }
        // Clears the temporary label's text once the height has been read.
        measureDescription.setText( "" );
        return result;

    }

    /**
     * Copies the saved prompts back element by element into the caller's array, so the caller's
     * array reference keeps the original prompt objects.
     */
    private void cancel( ) {
        canceled = true;
        System.arraycopy( savedPrompts, 0, prompts, 0, prompts.length );
        savedPrompts = null;
        removeDialogListeners( );
        dialog.dispose( );

    }

    /**
     * Removes all component listeners from the dialog<BR>
     */
    private void removeDialogListeners( ) {
        // Only component listeners are removed; the window listener added in showDialog stays
        // attached.
        ComponentListener[] listeners = dialog.getComponentListeners( );
        for( int i = 0; i < listeners.length; i++ ) {
            dialog.removeComponentListener( listeners[i] );
        }
    }

    // When the user presses the up arrow
    private void moveUp( ){
        // The new selection fires the tree listener, which may select the old row again when the
        // current editor reports an error.
        int[] rows = tree.getSelectionRows( );
        if( rows != null && rows.length > 0 ) {
            int selectedRow = rows[0];
            if( selectedRow > 0 ) {
                selectedRow -= 1;
                tree.setSelectionRow( selectedRow );
                tree.scrollRowToVisible( selectedRow ); // ensure it is visible
            }
        }
    }

    /**
     * Stops at the last row; as with moveUp, the listener decides whether the move holds.
     */
    private void moveDown( ) {
        // When the user presses the down arrow
        int[] rows = tree.getSelectionRows( );
        if( rows != null && rows.length > 0 ) {
            int selectedRow = rows[0];
            if( selectedRow < tree.getRowCount( ) - 1 ) {
                selectedRow += 1;
                tree.setSelectionRow( selectedRow );
                tree.scrollRowToVisible( selectedRow ); // ensure it is visible
            }
        }
    }

    /**
     * Set the Default button
     */
    public void setDefaultButton( final JButton newDefaultButton ) {

        // The root pane work is queued on the event thread, and the field is set right away, so
        // getDefaultButton returns the new button before the queued update has run. The button is
        // also stored under two root-pane client properties and asked for focus.
        SwingUtilities.invokeLater( new Runnable( ) {

            public void run() {
                getRootPane( ).putClientProperty( "initialDefaultButton", newDefaultButton ); //$NON-NLS-1$
                getRootPane( ).putClientProperty( "temporaryDefaultButton", newDefaultButton ); //$NON-NLS-1$
                getRootPane( ).setDefaultButton( newDefaultButton );
                newDefaultButton.requestFocusInWindow( );
            }
        } );

        this.defaultButton = newDefaultButton;

    }

    /**
     * Returns the default button for the prompt dialog.
     * 
     * @return the default button
     */
    public JButton getDefaultButton( ) {
        // Returns the button that Enter clicks through enterAction.
        return defaultButton;
    }
}
