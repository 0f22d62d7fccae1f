/*
 * Shows the keyword tags of a list of files. When editable, it also lets the user type
 * comma-separated keywords and add them to those files. setFiles builds a KeywordTagModel and
 * rebuilds the tag panels. The add action puts each new keyword into that model, the tag panel and
 * the combo box model, which feeds the suggestions. Selection changes swap the combo model for one
 * cached per root folder and reattach autocompletion. setFiles must run before a keyword is added,
 * because addKeyword reads files and keywordModel.
 */
package com.inet.report.filechooser.keywords;

import com.inet.lib.swing.layout.PageLayout;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.selection.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KeywordArea extends JPanel implements SelectionListener
{
    boolean isEditable;

    KeywordTagModel keywordModel;

    JPanel keywordPanel;

    private JPanel inputPanel;

    List<IFile> files;

    private JLabel titleLabel;

    JButton addButton;

    JLabel noKeywordsLabel;

    /**
     * Minimum trimmed length for a keyword. With 1, text made only of spaces keeps the add button
     * disabled, and blank tokens between commas are skipped.
     */
    static int minLength = 1;

    /**
     * Attached to tag panels. Pressing or releasing on a tag copies its text into the keyword box,
     * so submitting it again replaces that tag (see addKeyword).
     */
    MouseAdapter mouseListener = new MouseAdapter()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void mousePressed( MouseEvent e )
        {
            updateFromMouseEvent( e );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseReleased( MouseEvent e )
        {
            updateFromMouseEvent( e );
        }

        /**
         * Copies the text of the clicked keyword into the keyword box.
         * 
         * @param e the mouse event
         */
        private void updateFromMouseEvent( MouseEvent e )
        {
            super.mousePressed( e );
            // A click on a label inside a tag reads the text from the label's parent tag. A click
            // on the tag panel itself reads it from the panel's own toString.
            if( e.getSource() instanceof JLabel )
            {
                keywordBox.setText( ( (JLabel)e.getSource() ).getParent().toString() );
            }
            else if( e.getSource() instanceof JPanel )
            {
                keywordBox.setText( e.getSource().toString() );
            }
            // Same rule as updateAddButtonState, since setText here may not go through the combo
            // action.
            if( keywordBox.getText().trim().length() < minLength )
            {
                addButton.setEnabled( false );
            }
            else
            {
                addButton.setEnabled( true );
            }
        }
    };

    /**
     * Shared by the add button, the Enter key bindings on button and box, and submitTypedKeywords,
     * so every way of adding follows this one path.
     */
    private ActionListener addAction = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent evt )
        {
            // Text shorter than minLength adds nothing, but the button is still disabled and the
            // list is still scrolled.
            if( keywordBox.getText().trim().length() >= minLength )
            {
                // Mouse click to add.. remove noKeywordLabel if exists
                try
                {
                    // The placeholder label shown by rebuildKeywordPanels must go before real tags
                    // are added. Any failure here is ignored so adding can go on.
                    keywordPanel.remove( noKeywordsLabel );
                }
                catch( Exception e )
                {
                }

                // For example, "a, b,,c" yields "a", " b" and "c", which are trimmed to a, b and
                // c. A token of only spaces trims to empty and is skipped below.
                StringTokenizer tokenizer = new StringTokenizer( keywordBox.getText(), "," );
                while( tokenizer.hasMoreElements() )
                {
                    String keyword = ( (String)tokenizer.nextElement() ).trim();
                    if( keyword.length() >= minLength )
                    {
                        addKeyword( keyword );
                        // Also records the keyword in the suggestion model and its TagStore, so it
                        // is offered for later entries.
                        comboModel.addTag( keyword );
                    }
                }
                // Clears the box and refocuses it so the next keyword can be typed at once.
                keywordBox.setText( "" );
                keywordBox.requestFocus();
            }
            addButton.setEnabled( false );
            // Deferred so that the scroll bar maximum reflects the revalidated panel with the new
            // tag before it is scrolled to the bottom.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    scroller.getVerticalScrollBar().setValue( scroller.getVerticalScrollBar().getMaximum() );
                }
            } );
        }

        /**
         * Add a string keyword
         * 
         * @param keyword
         */
        private void addKeyword( String keyword )
        {
            // The new tag covers every file currently in the area.
            KeywordTag kPanel = new KeywordTag( keyword, files, files.size(), isEditable );
            kPanel.addMouseListener( mouseListener );
            // A false result from addKeywordTag leads to the replacement branch, where an existing
            // panel with the same text is swapped for the new one at the same position.
            if( keywordModel.addKeywordTag( kPanel ) )
            {
                keywordPanel.add( kPanel );
                keywordPanel.doLayout();
                keywordPanel.revalidate();
                keywordPanel.repaint();
            }
            else
            {
                // the previous panel needs to be replaced
                for( Component c : keywordPanel.getComponents() )
                {
                    // Only JPanel children are checked, so the placeholder JLabel is skipped. Each
                    // JPanel child is cast to KeywordTag.
                    if( c instanceof JPanel && ( (KeywordTag)c ).toString().equals( keyword ) )
                    {
                        // The z-order equals the child index, so the new tag is inserted where the
                        // old one stood.
                        int componentIndex = keywordPanel.getComponentZOrder( c );
                        keywordPanel.remove( c );
                        keywordPanel.add( kPanel, componentIndex );
                        keywordPanel.doLayout();
                        keywordPanel.revalidate();
                        keywordPanel.repaint();
                    }
                }
            }
        }
    };

    KeywordComboBox keywordBox;

    JScrollPane scroller;

    KeywordListModel comboModel;

    /**
     * Suggestion models per root folder. Returning to a root reuses its model, including tags
     * added during this session.
     */
    private Map<IFolder, KeywordListModel> modelsByFolder = new HashMap<IFolder, KeywordListModel>();

    private JTextField editorField;

    private final FileSelection selection;

    /**
     * The UI must exist before the first onSelectionChanged call, since that handler uses
     * keywordBox and editorField. The listener is registered only afterwards.
     */
    public KeywordArea( boolean isEditable, FileSelection selection )
    {
        this.isEditable = isEditable;
        this.selection = selection;
        setName( "ufc_keywordarea" );
        buildUi();
        onSelectionChanged( new SelectionChangeEvent( this, selection.getFolder() ) );
        selection.addListener( this );
    }

    /**
     * Sets the list of files for the requested keywords. It creates the keyword model and rebuilds the keyword
     * panels.
     * 
     * @param f the files, ignored if null
     */
    public void setFiles( List<IFile> f )
    {
        // A null list keeps the previous files and panels unchanged.
        if( f == null )
            return;
        files = f;
        keywordModel = new KeywordTagModel( f, isEditable );
        rebuildKeywordPanels();
    }

    private void rebuildKeywordPanels()
    {
        List<KeywordTag> keywords = keywordModel.getKeywordTags();

        // Clean out panel
        keywordPanel.removeAll();

        // With no tags, a centred message is shown instead. The add action removes it again.
        if( keywords.size() == 0 )
        {
            noKeywordsLabel = new JLabel( Msg.getMsg( "keywordarea.nokeywords" ) );
            noKeywordsLabel.setHorizontalAlignment( SwingConstants.CENTER );
            noKeywordsLabel.setVerticalAlignment( SwingConstants.CENTER );
            keywordPanel.add( noKeywordsLabel, BorderLayout.CENTER );
        }
        else
        {
            // The layout is set again on each rebuild before the tags are added.
            keywordPanel.setLayout( new PageLayout( 5, 5, false ) );
            for( KeywordTag kt : keywords )
            {
                // Click-to-copy is wired only in editable mode, because only then does a keyword
                // box exist.
                if( isEditable )
                {
                    kt.addMouseListener( mouseListener );
                }
                keywordPanel.add( kt );
            }
        }
        keywordPanel.doLayout();
        keywordPanel.revalidate();
        keywordPanel.repaint();
        scroller.doLayout();
    }

    /**
     * The input row occupies grid row 0 only when editable. The scroller sits in row 2 with weight
     * 1 in both directions, so it takes all the extra space.
     */
    private void buildUi()
    {
        setLayout( new GridBagLayout() );
        if( isEditable )
        {
            inputPanel = new JPanel();

            inputPanel.setLayout( new BorderLayout() );
            inputPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

            titleLabel = new JLabel( Msg.getMsg( "keywordarea.keywords" ) );
            titleLabel.setBorder( new EmptyBorder( 0, 0, 0, 5 ) );

            addButton = new JButton( Msg.getMsg( "keywordarea.addkeyword" ) );
            addButton.setName( "ufc_addkeyword" );
            addButton.setIcon( new ImageIcon( getClass().getResource(
                    "/com/inet/report/repository/filechooser/images/undo_16.png" ) ) );
            // The boolean makes the binding fire on release of Enter anywhere in the focused
            // window. The box adds its own binding for when focus is inside it.
            addButton.registerKeyboardAction( addAction, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, true ),
                    JComponent.WHEN_IN_FOCUSED_WINDOW );
            addButton.addActionListener( addAction );
            addButton.setEnabled( false );

            keywordBox = new KeywordComboBox();
            keywordBox.registerKeyboardAction( addAction, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, true ),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
            // Picking an entry from the dropdown changes the text without typing, so the button
            // state is refreshed here too.
            keywordBox.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    updateAddButtonState();
                }
            } );

            keywordBox.setEditable( true );
            // A placeholder model with no folder, replaced by a per-root model once a selection
            // event arrives.
            comboModel = new KeywordListModel( new TagStore( null ) );
            keywordBox.setModel( comboModel );
            // Typing changes the editor's document, not the combo selection, so the document
            // listener keeps the add button state current on each keystroke.
            editorField = (JTextField)keywordBox.getEditor().getEditorComponent();
            editorField.getDocument().addDocumentListener( new DocumentListener()
            {
                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    updateAddButtonState();
                }

                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    updateAddButtonState();
                }

                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    updateAddButtonState();
                }
            } );

            inputPanel.add( titleLabel, BorderLayout.WEST );
            inputPanel.add( keywordBox, BorderLayout.CENTER );
            inputPanel.add( addButton, BorderLayout.EAST );

            add( inputPanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 ) );
        }
        // At least 30 pixels high, so an empty area does not collapse. The cast needs the layout
        // to stay a PageLayout.
        keywordPanel = new JPanel()
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension dim = ( (PageLayout)getLayout() ).getPreferredSize( this );
                if( dim.height < 30 )
                {
                    dim.height = 30;
                }
                return dim;
            }
        };
        keywordPanel.setLayout( new PageLayout( 5, 5, false ) );

        // Horizontal scrolling is off, so tags flow within the width and overflow scrolls
        // vertically.
        scroller = new JScrollPane( keywordPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        scroller.getHorizontalScrollBar().setBlockIncrement( 10 );
        scroller.getVerticalScrollBar().setBlockIncrement( 10 );

        if( !isEditable )
        {
            scroller.setBorder( null );
            scroller.setViewportBorder( null );
        }

        add( scroller, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets( 0, 0, 5, 0 ), 0, 0 ) );
    }

    /**
     * Enables the add button only if the keyword box contains enough text.
     */
    private void updateAddButtonState()
    {
        if( keywordBox.getText().trim().length() < minLength )
        {
            addButton.setEnabled( false );
        }
        else
        {
            addButton.setEnabled( true );
        }
    }

    /**
     * Used from extern to force to add the typed keywords.
     */
    public void submitTypedKeywords()
    {
        // Runs the same steps as pressing Enter or the add button on the current text.
        addAction.actionPerformed( new ActionEvent( addButton, 0, "allTextToTag" ) );
    }

    /**
     * @return the keywordBox
     */
    public KeywordComboBox getKeywordBox()
    {
        return keywordBox;
    }

    /**
     * Returns the keywords of an IFile that are loaded in KeywordAreas file list and not the list from FileObject
     * 
     * @param file the file
     * @return the keywords, or null if the file is not known
     */
    public List<String> getKeywords( IFile file )
    {
        // Finds the file by equals over the map keys and returns null when none matches.
        HashMap<IFile, List<String>> hm = keywordModel.getKeywordsByFile();
        Set<IFile> iF = hm.keySet();
        for( IFile _int : iF )
        {
            if( file.equals( _int ) )
            {
                return hm.get( _int );
            }
        }
        return null;
    }

    @Override
    public void onSelectionChanged( SelectionChangeEvent event )
    {
        if( event == null )
        {
            return;
        }
        // Only events of type 1 swap the suggestion model; all other events are ignored.
        if( event.getType() == 1 )
        {
            IFolder root = selection.getFolder();
            if( root != null )
            {
                // Keying by root means every folder under the same root shares one suggestion
                // model.
                root = root.getRoot();
            }
            // keywordBox is null in non-editable mode, so there is nothing to update.
            if( keywordBox != null )
            {
                // Each KeywordAutoComplete keeps the model it saw when it was created. The old
                // ones are removed so none keeps filtering a stale model.
                KeyListener[] listeners = editorField.getKeyListeners();
                for( KeyListener listener : listeners )
                {
                    if( listener instanceof KeywordAutoComplete )
                    {
                        KeywordAutoComplete ka = (KeywordAutoComplete)listener;
                        editorField.removeKeyListener( ka );
                    }
                }
                if( modelsByFolder.containsKey( root ) )
                {
                    comboModel = modelsByFolder.get( root );
                }
                else
                {
                    comboModel = new KeywordListModel( new TagStore( root ) );
                    modelsByFolder.put( root, comboModel );
                }
                // The model must be set before the new KeywordAutoComplete is built, because its
                // constructor reads the box's current model.
                keywordBox.setModel( comboModel );
                editorField.addKeyListener( new KeywordAutoComplete( keywordBox ) );
            }
        }
    }
}
