/*
 * Collects values for a report's prompts in a dialog and writes them back into the caller's prompt
 * array. execute copies the prompts and builds the dialog on the event thread: a tree of the
 * prompts not flagged for skipping, with cascading prompts nested under their parent, an editor
 * area with a description, and navigation and OK/Cancel buttons. The tree's selection listener
 * validates the shown editor before moving on, clears dependent child values when a value changes,
 * and asks the render data for a fresh prompt list when a cascading parent's value differs from
 * the one last used. OK checks every visible prompt against its range before closing; Cancel puts
 * the copied prompts back.
 */
package com.inet.viewer;

import com.inet.viewer.customui.PromptTreeCellRenderer;
import com.inet.viewer.i18n.MessageLookup;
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
import java.util.List;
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
 * A dialog to enter the values of all prompts.<br>
 * The prompts are shown as a tree on the left side, the editor of the selected prompt
 * together with its description on the right side and the buttons below.
 */
public class SwingPromptDialog extends JPanel
{

    /**
     * Created anew by each buildDialog; it stays null until an execute call finds at least one
     * visible prompt, which isOpen relies on.
     */
    private JDialog          dialog;

    /**
     * Outer padding of the whole panel, used in its compound border.
     */
    static final Insets      dialogInsets     = new Insets ( 10, 10, 10, 10 );

    /**
     * Padding put around the prompt tree through an EmptyBorder.
     */
    static final Insets      inputInsets      = new Insets ( 2, 2, 2, 2 );

    /**
     * Copies taken at the start of execute; cancel copies these references back into the prompts
     * array and then sets this field to null.
     */
    private PromptData[]        originalPrompts;
    /**
     * The caller's own array, edited in place: values are set on its elements and requeryPrompts
     * replaces elements.
     */
    private PromptData[]        prompts;
    /**
     * Prompt whose editor is shown; buildDialog starts it at the first tree node and the selection
     * listener moves it.
     */
    private PromptData          currentPrompt;

    private Component           parentComponent;

    private JTree               promptTree;
    private JScrollPane         treeScrollPane      = new JScrollPane ();
    private JScrollPane         inputScrollPane     = new JScrollPane ();
    private JPanel              inputPanel          = new JPanel ();
    private JPanel              descriptionPanel    = new JPanel ();
    private JLabel              descriptionLabel    = new JLabel ();

    /**
     * Holds one editor at a time; updateEditor clears it before adding the next one.
     */
    private JPanel              editorContainer     = new JPanel ( new BorderLayout () );

    /**
     * Built-in editor; null while a custom editor is shown, and that null is how the listener and
     * acceptPrompts decide which of the two to read.
     */
    private PromptComponent     swingPromptPanel;

    private CustomPromptEditor  customEditor;

    /**
     * Clicks whichever button is currently the default, so Enter moves to the next prompt until
     * the last row, where OK is the default.
     */
    private Action              enterAction         = new AbstractAction ()
                                                    {
                                                        public void actionPerformed( ActionEvent arg0 )
                                                        {
                                                            getDefaultButton().doClick();
                                                        }
                                                    };
    /**
     * Validates and closes from any prompt; the OK button shares this action, so clicking OK and
     * pressing the shortcut take the same path.
     */
    private Action              ctrlEnterAction     = new AbstractAction ()
                                                    {
                                                        public void actionPerformed( ActionEvent arg0 )
                                                        {
                                                            acceptPrompts ();
                                                        }
                                                    };
    private Action              cancelAction        = new AbstractAction ()
                                                    {
                                                        public void actionPerformed( ActionEvent arg0 )
                                                        {
                                                            cancel ();
                                                        }
                                                    };
    /**
     * Icon-only actions; the buttons get a name but no text.
     */
    private Action              nextAction          = new AbstractAction ( null, ViewerUtils.getImageIcon ( "arrow_right_16.png" ) )
                                                    {
                                                        public void actionPerformed( ActionEvent arg0 )
                                                        {
                                                            selectNextPrompt ();
                                                        }
                                                    };
    private Action              prevAction          = new AbstractAction ( null, ViewerUtils.getImageIcon ( "arrow_left_16.png" ) )
                                                    {
                                                        public void actionPerformed( ActionEvent arg0 )
                                                        {
                                                            selectPreviousPrompt ();
                                                        }
                                                    };
    /**
     * Arrow-key actions that move the selection just as the Previous and Next buttons do.
     */
    private Action              upAction            = new AbstractAction ()
                                                    {

                                                        public void actionPerformed( ActionEvent e )
                                                        {
                                                            selectPreviousPrompt ();
                                                        }
                                                    };
    private Action              downAction          = new AbstractAction ()
                                                    {
                                                        public void actionPerformed( ActionEvent e )
                                                        {
                                                            selectNextPrompt ();
                                                        }
                                                    };

    private JButton             okButton            = new JButton ( ctrlEnterAction );
    private JButton             cancelButton        = new JButton ( cancelAction );
    private JButton             nextButton          = new JButton ( nextAction );
    private JButton             prevButton          = new JButton ( prevAction );



    /**
     * Starts as OK; setDefaultButton keeps this in step with the root pane.
     */
    private JButton             defaultButton = okButton;

    /**
     * Set false by each execute that shows the dialog and true only by cancel.
     */
    private boolean             canceled;

    /**
     * Runs on every tree selection change: validates or stores the editor that is being left,
     * updates the buttons, clears children of a prompt whose value changed, requeries for a
     * cascading child whose parent value moved on, and finally shows the new prompt's editor.
     */
    private TreeSelectionListener selectionListener   = new TreeSelectionListener ()
                                                      {
                                                          // Guards against the second event caused by putting
                                                          // the selection back after a failed validation,
                                                          // which would otherwise validate again.
                                                          private boolean skipNextChange = false;

                                                          public void valueChanged( TreeSelectionEvent e )
                                                          {
                                                              if ( skipNextChange )
                                                              {
                                                                  /* The selection was reset after a failed validation,
                                                                   * so this event must be ignored
                                                                   */
                                                                  skipNextChange = false;
                                                                  return;
                                                              }
                                                              // The old lead path identifies the prompt being
                                                              // left; its row is kept to restore the selection and
                                                              // to detect reselecting the same row.
                                                              TreePath oldPath = e.getOldLeadSelectionPath ();
                                                              int prevRow = promptTree.getRowForPath ( oldPath );
                                                              if ( swingPromptPanel != null )
                                                              {
                                                                  // try to validate the user's selection
                                                                  String message = swingPromptPanel.getTitle ();
                                                                  if ( message != null )
                                                                  {
                                                                      /* this swingPromptPanel doesn't like what the user entered, stay on this prompt */
                                                                      JOptionPane.showMessageDialog ( SwingPromptDialog.this, message,
                                                                              MessageLookup.getMessage ( "prompt.invalid_value" ),
                                                                              JOptionPane.ERROR_MESSAGE );
                                                                      // Set before setSelectionRow because that call fires
                                                                      // this listener again, and that event must only
                                                                      // clear the flag.
                                                                      skipNextChange = true;
                                                                      promptTree.setSelectionRow ( prevRow );
                                                                      return;
                                                                  }
                                                              }
                                                              else
                                                              {
                                                                  /* swingPromptPanel == null means we are using a custom editor instead */
                                                                  currentPrompt.setChosenValues ( customEditor.getValue () );
                                                              }
                                                              // Button states follow the new row: with 4 rows, row
                                                              // 3 enables Previous, disables Next (3 < 3 fails)
                                                              // and makes OK the default; row 1 enables both and
                                                              // makes Next the default.
                                                              skipNextChange  = false;
                                                              int[] selectedRows = promptTree.getSelectionRows ();
                                                              int selectedRow = selectedRows != null && selectedRows.length > 0 ? selectedRows[0] : -1;
                                                              prevButton.setEnabled ( selectedRow > 0 );
                                                              nextButton.setEnabled ( selectedRow < promptTree.getRowCount () - 1 );
                                                              if ( selectedRow >= promptTree.getRowCount () - 1 )
                                                              {
                                                                  setDefaultButton ( okButton );
                                                              }
                                                              else
                                                              {
                                                                  setDefaultButton ( nextButton );
                                                              }
                                                              // Reselecting the same row needs no editor change.
                                                              if ( selectedRow == prevRow ) return;

                                                              /*
                                                               * Check if the previous value is still valid, if not, re-query prompts
                                                              * in case values should be updated using the new value
                                                              */
                                                              PromptData prevPrompt = null;
                                                              DefaultMutableTreeNode cNode = null;

                                                              // If the prompt being left now holds a different
                                                              // value than the one recorded in valuesByName, its
                                                              // nested child prompts lose their values since they
                                                              // may depend on it.
                                                              if ( oldPath != null )
                                                              {
                                                                  cNode = (DefaultMutableTreeNode)oldPath.getLastPathComponent ();
                                                                  prevPrompt = (PromptData)cNode.getUserObject ();
                                                                  PromptValue newValue = prevPrompt.getSetValues ();
                                                                  resetIfValueChanged ( prevPrompt, newValue, cNode );
                                                              }
                                                              // The selection can be cleared entirely, leaving no
                                                              // prompt to show.
                                                              if ( promptTree.getSelectionPath () == null ) return;
                                                              PromptData chosenPrompt = (PromptData)
                                                                      ((DefaultMutableTreeNode)
                                                                       promptTree.getSelectionPath ().getLastPathComponent ()).getUserObject ();
                                                              currentPrompt = chosenPrompt;
                                                              // Looks up the node of the current prompt's
                                                              // cascading parent; null when it has no parent or
                                                              // the name has no node.
                                                              DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)nodesByName.get (
                                                                      currentPrompt.getCascadingParent () );
                                                              if ( parentNode != null )
                                                              {
                                                                  PromptData parentPrompt = (PromptData)parentNode.getUserObject ();
                                                                  PromptValue parentValue = parentPrompt.getSetValues ();
                                                                  Object oldParentValue = valuesByName.get ( parentPrompt.getName () );

                                                                  // Requeries when the parent's value differs from the
                                                                  // one recorded, or when nothing is recorded yet, so
                                                                  // the first visit to a child always requeries.
                                                                  // Example: parent set to "A" and not in the map,
                                                                  // requery, then "A" is stored; a later visit with
                                                                  // "A" unchanged skips this block.
                                                                  if ( (parentValue != null && !parentValue.equals ( oldParentValue )) ||
                                                                          (parentValue == null && oldParentValue != null) ||
                                                                          !valuesByName.containsKey ( parentPrompt.getName () ) )
                                                                  {
                                                                      // The prompt must be found in the array by identity
                                                                      // before requerying.
                                                                      int selectedIndex = indexOfPrompt ( currentPrompt );
                                                                      if ( selectedIndex < 0 )
                                                                      {
                                                                          ViewerUtils.error ( "Prompt not found: " + currentPrompt.getName () );
                                                                          return;
                                                                      }
                                                                      // requeryPrompts replaces elements of prompts; a
                                                                      // fresh model is built from the new array, and
                                                                      // copyUserObjects puts its PromptData objects into
                                                                      // the nodes of the tree already shown, keeping those
                                                                      // nodes and the selection. createPromptTreeModel
                                                                      // also refills nodesByName with the fresh model's
                                                                      // nodes.
                                                                      requeryPrompts ( currentPrompt );
                                                                      TreeModel oldModel = promptTree.getModel ();
                                                                      DefaultTreeModel newModel = createPromptTreeModel ();
                                                                      copyUserObjects ( oldModel.getRoot (), newModel.getRoot (), oldModel, newModel );

                                                                      // The selected node now carries a new PromptData, so
                                                                      // currentPrompt is read again from it.
                                                                      DefaultMutableTreeNode node = (DefaultMutableTreeNode)promptTree.getSelectionPath ().getLastPathComponent ();
                                                                      currentPrompt = (PromptData)node.getUserObject ();
                                                                      // Records the parent value used for this requery,
                                                                      // which the check above compares against next time.
                                                                      valuesByName.put ( parentPrompt.getName (), parentValue );
                                                                      updateEditor ();
                                                                  }
                                                              }

                                                              if ( prevPrompt != null )
                                                              {
                                                                  // Points the previous prompt's name back at its node
                                                                  // in the shown tree.
                                                                  nodesByName.put ( prevPrompt.getName (), cNode );
                                                              }
                                                              // Shows the editor for the newly selected prompt;
                                                              // after a requery this runs a second time.
                                                              updateEditor ();
                                                          }
                                                      };

    /**
     * Preferred size of the richest initial editor; applied to each editor so the dialog keeps a
     * steady size.
     */
    private Dimension           editorSize;
    /**
     * Prompt name to tree node; cleared and refilled by createPromptTreeModel, and used to find
     * cascading parents.
     */
    private Map                 nodesByName         = new HashMap ();
    /**
     * Parent prompt name to the value last used for a requery.
     */
    private Map                 valuesByName        = new HashMap ();
    private RenderData          renderData;
    private SwingReportViewer   reportViewer;

    /**
     * Compares the new value with the valuesByName entry; a missing entry counts as null, so any
     * non-null value for a prompt without an entry clears its children. Both null, or equal
     * values, leave the children untouched.
     */
    private void resetIfValueChanged ( PromptData prevPrompt, PromptValue newValue, DefaultMutableTreeNode cNode )
    {
        // check if old value is still valid
        Object oldValue = valuesByName.get ( prevPrompt.getName () );
        if ( ( newValue != null && !newValue.equals ( oldValue ) ) ||
              ( newValue == null && oldValue != null ) )
        {
            clearChildValues ( cNode );
        }
    }

    /**
     * Depth first: a child's own children are cleared before the child; the parent node's own
     * value is kept.
     */
    private void clearChildValues( DefaultMutableTreeNode parent )
    {
        int childCount = parent.getChildCount ();
        for ( int i = 0; i < childCount; i++ )
        {
            DefaultMutableTreeNode kid = (DefaultMutableTreeNode)parent.getChildAt ( i );
            if ( kid.getChildCount () > 0 ) clearChildValues ( kid );
            PromptData prompt = (PromptData)kid.getUserObject ();
            prompt.setSetValues ( (PromptValue)null );
        }
    }

    /**
     * Writes each prompt's value into the render data. Prompts flagged informix are numbered in
     * their own order and their "prompt"+name property is set to null. Example: [A, B informix, C
     * informix] gives promptA, sproc0 and sproc1. A value is written as "formula:" plus its string
     * form; no value gives "[]" for prompts allowing multiple values and "formula:null" otherwise.
     */
    static void setReportProperties ( RenderData renderData, PromptData[] prompts )
    {
        for ( int indexAll = 0, indexInformix = 0; indexAll < prompts.length; indexAll++ )
        {
            String propertyName;
            if ( prompts[indexAll].informix )
            {
                propertyName = "sproc" + Integer.toString (indexInformix );
                renderData.setReportProperty ( "prompt" + prompts[indexAll].getName (), null );
                indexInformix++;
            }
            else
            {
                propertyName = "prompt" + prompts[indexAll].getName ();
            }
            PromptValue value = prompts[indexAll].getSetValues ();

            if ( value != null )
            {
                renderData.setReportProperty ( propertyName, "formula:" + value.getStringRepresentation () );
            }
            else
            {
                renderData.setReportProperty ( propertyName, prompts[indexAll].multipleAllowed ? "[]" : "formula:null" );
            }
        }
    }

    /**
     * get the name of the report property which holds the value of a prompt.
     *
     * @param prompt the prompt
     * @return for normal prompts "prompt" + &lt;prompt name&gt;, for stored procedure prompts it is "sproc"+&lt;sproc param number, starting with 0&gt;,
     * so that sproc3 is the 4th parameter of the procedure
     */
    private String getReportPropertyName ( PromptData prompt )
    {
        // Counts informix prompts the same way as setReportProperties so the names match; compares
        // by identity and gives "" when the prompt is not in the array.
        for ( int indexAll = 0, indexInformix = 0; indexAll < prompts.length; indexAll++ )
        {
            if ( prompts[indexAll].informix )
            {
                if ( prompt == prompts[indexAll] )
                {
                    return "sproc" + Integer.toString (indexInformix );
                }
                indexInformix++;
            }
            else if ( prompt == prompts[indexAll] )
            {
                return "prompt" + prompts[indexAll].getName ();
            }
        }
        return "";
    }

    /**
     * Resets the property of the given prompt and requests the first page again to get the new prompt structure.
     *
     */
    private void requeryPrompts ( PromptData currentPrompt )
    {
        // All current values are written first, then the current prompt's property is cleared so
        // the fresh prompt list is built without its value.
        setReportProperties ( renderData, prompts );
        String propertyName = getReportPropertyName ( currentPrompt );
        renderData.setReportProperty ( propertyName, null );
        try
        {
            // Fetching page 1 without an exception means no prompt list came back, and prompts
            // stays unchanged.
            renderData.getPageData ( 1 );
            return;
        }
        catch ( ViewerException e )
        {
            // Only an exception that carries needed prompts changes the array; other
            // ViewerExceptions are caught and leave it unchanged.
            if ( e.isNeedPrompts () )
            {
                PromptData[] newPrompts = e.getPrompts ();
                // New prompts are matched to old ones by position; each takes over the previously
                // entered value except the current prompt, which keeps whatever the new object
                // holds.
                for ( int i = 0; i < newPrompts.length; i++ )
                {
                    PromptData newPrompt = newPrompts[i];
                    if ( prompts[i] != currentPrompt )
                    {
                        PromptValue value = prompts[i].getSetValues ();
                        newPrompt.setSetValues ( value ); // keep the previously entered value
                    }
                    prompts[i] = newPrompt;
                }
            }
        }
    }

    /**
     * Identity search; -1 when absent.
     */
    private int indexOfPrompt ( PromptData prompt )
    {
        for ( int i = 0; i < prompts.length; i++ )
        {
            if ( prompts[i] == prompt ) return i;
        }
        return -1;
    }

    /**
     * Walks both trees in parallel by child position, requiring equal child counts at every level,
     * and moves each new node's PromptData into the matching old node so the shown tree carries
     * the requeried prompts.
     */
    private void copyUserObjects ( Object parentOld, Object parentNew, TreeModel oldModel, TreeModel newModel )
    {
        int count = oldModel.getChildCount ( parentOld );
        if ( count != newModel.getChildCount ( parentNew ) ) throw new ViewerException ( "prompts came back different than expected!" );
        for ( int i = 0; i < count; i++ )
        {
            DefaultMutableTreeNode old = (DefaultMutableTreeNode)oldModel.getChild ( parentOld, i );
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)newModel.getChild ( parentNew, i );

            if ( oldModel.getChildCount ( old ) > 0 )
            {
                copyUserObjects ( old, node, oldModel, newModel );
            }
            old.setUserObject ( node.getUserObject () );
        }
    }

    /**
     * Builds one new PromptData per element through its copy constructor.
     */
    private static PromptData[] copyPrompts( PromptData[] toCopy )
    {
        PromptData[] copy = new PromptData[toCopy.length];
        for ( int i = 0; i < toCopy.length; i++ )
        {
            PromptData old = toCopy[i];
            PromptData pd = new PromptData ( old );
            copy[i] = pd;
        }
        return copy;
    }

    /**
     * Execute the prompts dialog
     * @param component the Component that the dialog should be centered on
     * @param prompts an array of PromptData object
     * @param renderData the render data which is used to requery the prompts
     */
    public void execute ( final Component component, final PromptData[] prompts, RenderData renderData )
    {
        // Passes no viewer, so only built-in editors are used.
        execute ( null, component, prompts, renderData );
    }

    /**
     * Execute the prompts dialog
     * @param viewer the viewer which may provide custom prompt editors, can be null
     * @param component the Component that the dialog should be centered on
     * @param prompts an array of PromptData object
     * @param renderData the render data which is used to requery the prompts
     */
    public void execute ( final SwingReportViewer viewer, final Component component, final PromptData[] prompts, RenderData renderData )
    {
        // Stored before the event-thread work because the selection listener needs the render data
        // for requeries.
        this.reportViewer = viewer;
        this.renderData = renderData;
        try
        {
            // invokeAndWait runs the setup on the event thread, and the caller waits until the
            // runnable returns.
            ViewerUtils.invokeAndWait ( new Runnable()
            {
                public void run()
                {
                    try
                    {
                        SwingPromptDialog.this.prompts = prompts;
                        originalPrompts = copyPrompts ( prompts );
                        parentComponent = component;
                        // With every prompt flagged for skipping, no dialog is built and canceled
                        // keeps its previous value.
                        if ( !hasVisiblePrompt () ) return;
                        buildDialog ();
                        canceled = false;
                        // Growing the height by one pixel makes the dialog lay out its height
                        // again.
                        Dimension phisicalSize = dialog.getSize (); // force hight update
                        phisicalSize.height++;
                        dialog.setSize ( phisicalSize );

                        dialog.setVisible ( true );
                    }
                    catch ( ViewerException e )
                    {
                        // A ViewerException while building, such as mismatched prompts, is only
                        // logged.
                        ViewerUtils.printStackTrace ( e );
                    }
                }

                /**
                 * @return true if one of the {@link #prompts} is not flagged for skipping
                 */
                private boolean hasVisiblePrompt()
                {
                    // True at the first prompt not flagged for skipping; false for an empty array.
                    for ( int i = 0; i < SwingPromptDialog.this.prompts.length; i++ )
                    {
                        if ( !SwingPromptDialog.this.prompts[i].skipThisPrompt ) return true;
                    }
                    return false;
                }
            } );
        }
        catch ( InterruptedException e )
        {
            // Interruption or an exception thrown inside the runnable is logged, not passed on.
            ViewerUtils.printStackTrace ( e );
        }
        catch ( InvocationTargetException e )
        {
            ViewerUtils.printStackTrace ( e );
        }
    }

    /**
     * Determine if the user canceled. If so, none of the values will have changed
     * @return true if the user canceled.
     */
    public boolean wasCanceled ()
    {
        return canceled;
    }

    /**
     * Tells whether this dialog is currently open or not
     * @return true iff this dialog is visible
     */
    public boolean isOpen ()
    {
        // False before any dialog was built and after dispose hides it.
        return dialog != null && dialog.isVisible ();
    }

    /**
     * Makes one node per prompt not flagged for skipping, in array order under a hidden root,
     * records each in nodesByName, then nests the cascading ones.
     */
    private DefaultTreeModel createPromptTreeModel ()
    {
        nodesByName.clear ();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode ();
        DefaultTreeModel treeModel = new DefaultTreeModel ( root );
        for ( int i = 0; i < prompts.length; i++ )
        {
            if ( !prompts[i].skipThisPrompt )
            {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode ( prompts[i] );
                nodesByName.put ( prompts[i].name, node );
                root.add ( node );
            }
        }
        nestCascadingPrompts ( treeModel );
        return treeModel;
    }
    private void buildDialog ()
    {
        // Clears this panel so another execute on the same instance starts from an empty layout.
        removeAll ();
        dialog = SwingViewerUtils.createJDialog ( parentComponent, MessageLookup.getMessage ( "prompt.enter_prompts" ) );
        // Closing the window takes the same path as Cancel.
        dialog.addWindowListener ( new WindowAdapter ()
        {
            @Override
            public void windowClosing ( WindowEvent arg0 )
            {
                cancel ();
            }
        } );
        dialog.setResizable ( true );
        dialog.getContentPane ().add ( this );

        this.setLayout ( new GridBagLayout () );
        promptTree = new JTree ();
        DefaultTreeModel model = createPromptTreeModel ();
        // The first top-level node becomes the current prompt; this needs at least one visible
        // prompt, which execute checks first.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getChild ( model.getRoot (), 0 );
        currentPrompt = (PromptData)root.getUserObject ();
        promptTree.setModel ( model );
        promptTree.setRootVisible ( false );
        promptTree.setShowsRootHandles ( true );

        // RendererDecorator combines the PromptTreeCellRenderer with the tree's default renderer.
        TreeCellRenderer renderer =
            (TreeCellRenderer)new RendererDecorator ( getClass ().getClassLoader () ).createPatchedInstance ( new PromptTreeCellRenderer (), promptTree.getCellRenderer () );
        promptTree.setCellRenderer ( renderer );

        promptTree.addTreeSelectionListener ( selectionListener );
        promptTree.setVisibleRowCount ( 8 );

        // expand all rows and select the first one without triggering the selection listener
        SwingUtilities.invokeLater ( new Runnable()
        {

            public void run()
            {
                promptTree.removeTreeSelectionListener ( selectionListener );
                for ( int i = 0; i < promptTree.getRowCount (); i++ )
                {
                    promptTree.expandRow ( i );
                }
                promptTree.setSelectionRow ( 0 );

                promptTree.addTreeSelectionListener ( selectionListener );
            }
        } );

        // Installs the richest prompt's panel so editorSize below fits the largest editor.
        addInitialPromptPanel ();

        // calculate optimal dialog size
        editorSize      = ((JPanel)swingPromptPanel).getPreferredSize ();

        treeScrollPane = new JScrollPane ( promptTree );
        // The tree width is kept between 100 and 250: a preferred width of 320 becomes 250, giving
        // a 260-pixel scroll pane.
        int treeWidth = treeScrollPane.getPreferredSize ().width;
        if ( treeWidth < 100 )
        {
            treeWidth = 100;
        }
        else if ( treeWidth > 250 )
        {
            treeWidth = 250;
        }
        treeScrollPane.setName ( "PromptDialog.listScrollPane" );
        treeScrollPane.setPreferredSize ( new Dimension ( treeWidth + 10, 150 ) );
        JPanel buttonPanel = new JPanel ( new GridBagLayout () );
        nextButton.setName ( "NextPrompt" );
        prevButton.setName ( "PrevPrompt" );
        okButton.setText ( MessageLookup.getMessage ( "ok" ) );
        okButton.setName ( "promptDialog.OK" );
        cancelButton.setText ( MessageLookup.getMessage ( "cancel" ) );
        JButton[] buttons = new JButton[] { nextButton, prevButton, okButton, cancelButton };
        // The grid columns are filled from the array after sortButtons, so the visible order is
        // whatever order it leaves.
        SwingViewerUtils.sortButtons ( buttons );
        buttonPanel.add ( new Spacer(), new GridBagConstraints ( 0, 0, 4, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets ( 10, 0, 0, 0 ), 0, 0 ) );
        buttonPanel.add ( buttons[0], new GridBagConstraints ( 0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets ( 10, 10, 0, 0 ), 0, 0 ) );
        buttonPanel.add ( buttons[1], new GridBagConstraints ( 1, 1, 1, 1, 0.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets ( 10, 10, 0, 0 ), 0, 0 ) );
        buttonPanel.add ( buttons[2], new GridBagConstraints ( 2, 1, 1, 1, 0.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets ( 10, 10, 0, 0 ), 0, 0 ) );
        buttonPanel.add ( buttons[3], new GridBagConstraints ( 3, 1, 1, 1, 0.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets ( 10, 10, 0, 0 ), 0, 0 ) );
        // A single row makes OK the default; with more rows Next is.
        if ( promptTree.getRowCount () <= 1 )
        {
            setDefaultButton ( okButton );
        }
        else
        {
            setDefaultButton ( nextButton );
        }

        nextButton.setEnabled ( promptTree.getRowCount () > 1 );
        prevButton.setEnabled ( false );

        // build description panel
        descriptionPanel.setLayout ( new GridBagLayout () );
        descriptionPanel.add ( new Spacer ( MessageLookup.getMessage ( "description" ) ), new GridBagConstraints ( 0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets ( 0, 0, 0, 0 ), 0, 0 ) );
        descriptionPanel.add ( descriptionLabel, new GridBagConstraints ( 0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets ( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel inputPanelWithMargin = inputPanel;
        EmptyBorder emptyBorder = new EmptyBorder ( inputInsets );
        inputPanelWithMargin.setLayout ( new GridBagLayout () );
        inputPanelWithMargin.setName ( "PromptDialog.inputPanel" );

        inputPanelWithMargin.add ( editorContainer, new GridBagConstraints ( 0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets ( 0, 10, 0, 0 ), 0, 0 ) );
        inputPanelWithMargin.add ( descriptionPanel, new GridBagConstraints ( 0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets ( 10, 10, 0, 0 ), 0, 0 ) );
        inputScrollPane.setViewportView ( inputPanelWithMargin );
        promptTree.setBorder ( new CompoundBorder ( emptyBorder, promptTree.getBorder () ) );
        this.setBorder ( new CompoundBorder ( new EmptyBorder ( dialogInsets ), promptTree.getBorder () ) );

        JPanel baseAndButtons = new JPanel ();
        baseAndButtons.setLayout ( new BorderLayout () );
        inputScrollPane.setBorder ( null );
        baseAndButtons.add ( treeScrollPane, BorderLayout.WEST );
        baseAndButtons.add ( inputScrollPane, BorderLayout.CENTER );
        baseAndButtons.add ( buttonPanel, BorderLayout.SOUTH );

        add ( baseAndButtons, new GridBagConstraints ( 0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets ( 0, 0, 0, 0 ), 0, 0 ) );

        // One height for the longest description at the editor width; 0 hides the label.
        int descHeight = computeDescriptionHeight ( (int)editorSize.getWidth () );
        if ( descHeight <= 0 )
        {
            descriptionLabel.setVisible ( false );
        }
        else
        {
            descriptionLabel.setPreferredSize ( new Dimension ( (int)editorSize.getWidth (), descHeight ) );
        }

        Dimension size = descriptionPanel.getPreferredSize ();
        // Width is the larger of the description width and the editor width + 20; height adds both
        // plus 20. Example: editor 300x200, description 250x60 gives 320x280.
        inputScrollPane.setPreferredSize (
            new Dimension ( Math.max ( size.width, editorSize.width + 20 ), size.height + editorSize.height + 20 ) );

        KeyStroke enterStroke = KeyStroke.getKeyStroke ( KeyEvent.VK_ENTER, 0 );
        KeyStroke ctrlEnterStroke = KeyStroke.getKeyStroke ( KeyEvent.VK_ENTER, ViewerUtils.getMenuShortcutMask () );
        KeyStroke escStroke = KeyStroke.getKeyStroke ( KeyEvent.VK_ESCAPE, 0 );
        KeyStroke upStroke = KeyStroke.getKeyStroke ( KeyEvent.VK_UP, 0 );
        KeyStroke downStroke = KeyStroke.getKeyStroke ( KeyEvent.VK_DOWN, 0 );
        // Bindings apply while focus is anywhere inside this panel.
        InputMap im = getInputMap ( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        im.put ( enterStroke, "enter" );
        im.put ( ctrlEnterStroke, "ctrlEnter" );
        im.put ( escStroke, "escape" );
        im.put ( upStroke, "up" );
        im.put ( downStroke, "down" );
        getActionMap ().put ( "enter", enterAction );
        getActionMap ().put ( "ctrlEnter", ctrlEnterAction );
        getActionMap ().put ( "escape", cancelAction );
        getActionMap ().put ( "up",   upAction );
        getActionMap ().put ( "down", downAction );
        
        // Replaces the initial panel with the current prompt's editor before pack uses the
        // preferred sizes set above.
        updateEditor ();
        dialog.pack ();
        dialog.setLocationRelativeTo ( parentComponent );
    }

    /**
     * Moves the nodes of cascading prompts below the node of their parent prompt.
     * @param model the tree model with all prompts on the top level
     */
    private void nestCascadingPrompts ( DefaultTreeModel model )
    {
        // True once any prompt is moved under a parent; then the tree keeps its indents.
        boolean foundNested = false;
        Object root = model.getRoot ();
        int count = model.getChildCount ( root );
        // The top-level nodes are copied to a list first, because removing nodes from the root
        // while indexing it would shift the remaining positions.
        List kids = new ArrayList ();
        for ( int i = 0; i < count; i++ )
        {
            Object kid = model.getChild ( root, i );
            kids.add ( kid );
        }
        for ( int i = 0; i < kids.size (); i++ )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)kids.get ( i );
            PromptData prompt = (PromptData)node.getUserObject ();
            String parentName = prompt.getCascadingParent ();
            // A cascading prompt's node moves under the node nodesByName holds for its parent
            // name; a parent that is itself cascading moves later or earlier with its children
            // attached.
            if ( parentName != null )
            {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode)nodesByName.get ( parentName );
                model.removeNodeFromParent ( node );
                parent.add ( node );
                foundNested = true;
                continue;
            }
        }
        // With a flat list the child indents are set to zero so rows do not leave room for
        // handles; promptTree must already exist here.
        if ( !foundNested )
        {
            // remove expansion handles for top-level nodes
            ((BasicTreeUI)promptTree.getUI ()).setLeftChildIndent ( 0 );
            ((BasicTreeUI)promptTree.getUI ()).setRightChildIndent ( 0 );
        }
    }


    private void updateEditor ()
    {
        editorContainer.removeAll ();
        // A custom editor from the viewer takes precedence; afterwards exactly one of customEditor
        // and swingPromptPanel is set.
        if ( reportViewer != null && reportViewer.findCustomPromptEditor ( currentPrompt.getName(), currentPrompt.type ) != null )
        {
            swingPromptPanel = null;
            customEditor = reportViewer.findCustomPromptEditor ( currentPrompt.getName(), currentPrompt.type );
            Component editor = customEditor.getComponent ();
            if ( editor instanceof JComponent ) ((JComponent)editor).setPreferredSize ( editorSize );
            editorContainer.add ( editor, BorderLayout.NORTH );

        }
        else
        {
            customEditor = null;
            swingPromptPanel = SwingViewerUtils.createPromptPanel ( dialog, currentPrompt );
            ((JPanel)swingPromptPanel).setPreferredSize ( editorSize );
            // A PromptPanel sits at the top of the container; other built-in panels take the
            // center and fill it.
            String preferredPosition = swingPromptPanel instanceof PromptPanel ? BorderLayout.NORTH : BorderLayout.CENTER;
            editorContainer.add ( (JPanel)swingPromptPanel, preferredPosition );
        }
        // The description panel shows only for a non-empty description.
        descriptionPanel.setVisible ( currentPrompt.getDescription ().length () > 0 );
        if ( currentPrompt.getDescription().length () > 0 )
        {
            String desc = currentPrompt.getDescription ();
            descriptionLabel.setText ( desc );
            // The built-in editor gives up the description's height, but not below the tree height
            // minus the description minus 10. Example: editor 300x200, description 40, tree 150
            // gives 160; with editor height 100 it would be 60, and since 100 < 150 it becomes
            // 100.
            if ( swingPromptPanel != null )
            {
                Dimension size = (Dimension)editorSize.clone ();
                int height = descriptionPanel.getPreferredSize ().height;
                size.height -= height;
                int minHeight = treeScrollPane.getPreferredSize ().height;
                if ( size.height + height < minHeight )
                {
                    size.height = minHeight - height - 10;
                }
                ((JPanel)swingPromptPanel).setPreferredSize ( size );
            }
        }
        editorContainer.revalidate ();
        repaint ();
    }

    /**
     * Validates the shown editor, stores a custom editor's value, clears children of the lead
     * prompt when its value changed, then checks every visible prompt's value against its limits;
     * only when all pass does the dialog close, with canceled left false.
     */
    void acceptPrompts ()
    {
        if ( swingPromptPanel != null )
        {
            String message = swingPromptPanel.getTitle ();
            if ( message != null )
            {
                JOptionPane.showMessageDialog ( SwingPromptDialog.this, message,
                        MessageLookup.getMessage ( "prompt.invalid_value" ),
                        JOptionPane.ERROR_MESSAGE );
                return;
            }
        }
        else
        {
            try
            {
                Object value = customEditor.getValue ();
                currentPrompt.setChosenValues ( value );
            }
            catch ( Throwable t )
            {
                // A failing custom editor is reported and its prompt's chosen value set to null;
                // acceptance goes on.
                JErrorDialog.showError ( this, t );
                currentPrompt.setChosenValues ( null );
            }
        }
        TreePath leadPath = promptTree.getLeadSelectionPath ();
        if ( leadPath != null )
        {
            DefaultMutableTreeNode cNode = (DefaultMutableTreeNode)leadPath.getLastPathComponent ();
            PromptData leadPrompt = (PromptData)cNode.getUserObject ();
            PromptValue newValue = leadPrompt.getSetValues ();
            resetIfValueChanged ( leadPrompt, newValue, cNode );
        }

        // skippedCount turns an array index into a tree row. Example: [A skipped, B, C] with C
        // invalid at index 2 selects row 1.
        for ( int i = 0, skippedCount = 0; i < ( prompts == null ? 0 : prompts.length ); i++ )
        {
            if ( !prompts[i].skipThisPrompt )
            {
                if ( !prompts[i].isValueValid ( prompts[i].setValues ) )
                {
                    JOptionPane.showMessageDialog ( SwingPromptDialog.this, MessageLookup.getMessage ( "prompt.isnt_within_limits" ) +
                                                    prompts[i].describeRange (),
                            MessageLookup.getMessage ( "prompt.invalid_value" ),
                            JOptionPane.ERROR_MESSAGE );
                    // Moving the selection runs the selection listener, which validates the editor
                    // being left first.
                    promptTree.setSelectionRow ( i - skippedCount );

                    return;
                }
            }
            else
            {
                skippedCount++;
            }
        }
        // Removes the component listeners before disposing; the prompts already hold the accepted
        // values.
        removeDialogListeners ();
        dialog.dispose ();
    }

    private void addInitialPromptPanel ()
    {
        /*
         * Find the prompt whose panel needs the greatest number of features
         */
        int maxRating = 0;
        // Index of the chosen prompt; stays 0 when no visible prompt scores above zero, and ties
        // keep the earlier prompt.
        int prompt = 0;
        for ( int i = 0; i < prompts.length; i++ )
        {
            if ( prompts[i].skipThisPrompt ) continue;
            int rating = 0;
            // Each feature sets one bit, so a higher feature outweighs all lower ones together:
            // range plus multiple values scores 12 and beats a discrete type-15 prompt scoring 3.
            if ( prompts[i].isRange () && ( prompts[i].getType () == 15 ||
                prompts[i].getType () == 9 ) ) rating |= 1 << 4;
            if ( prompts[i].isMultipleAllowed () ) rating |= 1 << 3;
            if ( prompts[i].isRange () ) rating |= 1 << 2;
            if ( prompts[i].isDiscrete () ) rating |= 1 << 1;
            if ( prompts[i].getType () == 15 ) rating |= 1 << 0;
            if ( maxRating < rating )
            {
                maxRating = rating;
                prompt = i;
            }
        }
        // Added without a layout position, so it lands in the center of the BorderLayout
        // container.
        swingPromptPanel = SwingViewerUtils.createPromptPanel ( dialog, prompts[prompt] );
        editorContainer.add ( swingPromptPanel.getPanel () );
    }

    /**
     * Computes the height which is needed to show the longest description of the visible prompts.
     * @param width the available width
     * @return the needed height, 0 if there is no description
     */
    private int computeDescriptionHeight ( int width )
    {
        // The longest description is chosen by character count among visible prompts; a null
        // description is passed over.
        String longest = "";
        for ( int i = 0; i < prompts.length; i++ )
        {
            String desc = prompts[i].skipThisPrompt ? "" : prompts[i].getDescription ();
            if ( desc != null && longest.length () < desc.length () )
            {
                longest = desc;
            }
        }
        JLabel label = new JLabel ();
        // An HTML div with a fixed width makes the label wrap the text, so its preferred height
        // reflects the wrapped lines.
        label.setText ( "<html><div style='width=" + width + "' width='" + width + "'>" + longest + "</div></html>" );
        Dimension size = label.getUI ().getPreferredSize ( label );
        if ( longest.length () <= 0 )
        {
            return 0;
        }
        label.setText ( "" );
        return size.height;
    }

    /**
     * Puts the copied prompts back into the caller's array element by element, so prompts replaced
     * by requeries or edited values are undone, then closes.
     */
    private void cancel ()
    {
        canceled = true;
        System.arraycopy ( originalPrompts, 0, prompts, 0, prompts.length );
        originalPrompts = null;
        removeDialogListeners ();
        dialog.dispose ();
    }

    /**
     * Only component listeners are removed; the window listener stays on the disposed dialog.
     */
    private void removeDialogListeners ()
    {
        ComponentListener[] listeners = dialog.getComponentListeners ();
        for ( int i = 0; i < listeners.length; i++ )
        {
            dialog.removeComponentListener ( listeners[i] );
        }
    }

    /**
     * Moves up one row from the first selected row; at row 0 nothing changes.
     */
    private void selectPreviousPrompt ()
    {
        int[] selected = promptTree.getSelectionRows ();
        if ( selected.length > 0 )
        {
            int newSelection = selected[0];
            if ( newSelection > 0 )
            {
                newSelection--;
                promptTree.setSelectionRow ( newSelection );
                promptTree.scrollRowToVisible ( newSelection );
            }
        }
    }
    /**
     * Moves down one row; on the last row nothing changes.
     */
    private void selectNextPrompt ()
    {
        int[] selected = promptTree.getSelectionRows ();
        if ( selected.length > 0 )
        {
            int newSelection = selected[0];
            if ( newSelection < promptTree.getRowCount ()-1 )
            {
                newSelection++;
                promptTree.setSelectionRow ( newSelection );
                promptTree.scrollRowToVisible ( newSelection );
            }
        }
    }

    /**
     * @param defaultButton the defaultButton to use
     * @see #getDefaultButton()
     */
    public void setDefaultButton ( final JButton defaultButton )
    {
        // The root pane update and focus request run later on the event thread, while the field
        // below changes at once, so getDefaultButton reflects the new button before the root pane
        // does.
        SwingUtilities.invokeLater ( new Runnable()
        {

            public void run()
            {
                getRootPane ().putClientProperty ( "initialDefaultButton", defaultButton );
                getRootPane ().putClientProperty ( "temporaryDefaultButton", defaultButton );
                getRootPane ().setDefaultButton ( defaultButton );
                defaultButton.requestFocusInWindow ();
            }
        } );

        this.defaultButton = defaultButton;
    }

    /**
     * @return the defaultButton
     * @see #setDefaultButton(JButton)
     */
    public JButton getDefaultButton()
    {
        // Used by the Enter action to pick which button to click.
        return defaultButton;
    }
}
