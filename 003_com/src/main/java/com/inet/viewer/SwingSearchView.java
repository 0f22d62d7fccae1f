package com.inet.viewer;

import com.inet.viewer.widgets.LabelPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Swing-specific implementation of the {@link com.inet.viewer.SearchView SearchView} interface.
 */
public class SwingSearchView extends JPanel implements SearchView {

    /**
     * The history model is static, so every search view shares one history. searchAction caps it
     * at 50 entries.
     */
    private static final DefaultComboBoxModel searchHistoryModel = new DefaultComboBoxModel();

    private Vector results;
    private Vector pendingResults;
    private SwingNavigationView navigationView;
    private JPanel inputPanel;
    private JComboBox searchInput;
    private JPanel optionsPanel;
    private JCheckBox wholeWordBox;
    private JCheckBox regExBox;
    private JCheckBox caseSensitiveBox;
    private JButton searchButton;
    private JScrollPane resultScroll;
    private JList resultList;
    private JPanel buttonPanel;
    private JButton continueButton;
    private JButton closeButton;

    // state attributes
    private long timestamp;
    private boolean updatingResults;

    private SearchSnippet hoveredResult;

    private final Action searchAction = new AbstractAction( com.inet.viewer.i18n.Messages.getMsg( "search.search" ) ) {

        public void actionPerformed( ActionEvent e ) {
            String text = (String)searchInput.getEditor().getItem();
            if( text != null && text.length() != 0 ) {

                // cache the status of the whole word check box here on the EDT
                boolean caseSens = wholeWordBox.isSelected();
                results.clear();
                pendingResults.clear();
                repaint();

                // cancel any previous search
                if( searchTask != null && !searchTask.isFinished() ) {
                    // An unfinished task is cancelled before searchTask is replaced by the new
                    // one.
                    searchTask.cancel();
                }

                // add search text to the history if it was not in the history already
                if( searchHistoryModel.getIndexOf( text ) < 0 ) {
                    // New entries go to the end and duplicates are not added or moved. Adding the
                    // 51st entry removes index 0, so the size stays at 50.
                    searchHistoryModel.addElement( text );
                    if( searchHistoryModel.getSize() > 50 ) {
                        searchHistoryModel.removeElementAt( 0 );
                    }
                    searchHistoryModel.setSelectedItem( text );
                }

                // set search specific attributes
                searchText = text;
                // startSearch adds 1, so a fresh search begins at page 1.
                page = 0; // always start at page 0, see endSearch(int,long) for more details
                wholeWord = caseSens;
                regEx = regExBox.isSelected();
                caseSensitive = caseSensitiveBox.isSelected();

                // display search information message
                navigationView.getReportView().getStatusBar().setInfoMessage( com.inet.viewer.i18n.Messages.getMsg( "search.searching" ) );
                // Clearing the selection makes the selection listener call showSearchHits with
                // null.
                resultList.clearSelection();

                // launch the search
                startSearch();
            }
        }
    };

    private RenderData renderData;
    private String searchText = "";
    private boolean wholeWord = false;
    private boolean regEx = false;
    private boolean caseSensitive = false;
    private int page;

    private final Action continueAction = new AbstractAction( com.inet.viewer.i18n.Messages.getMsg( "search.continue" ) ) {

        public void actionPerformed( ActionEvent e ) {

            // disable the continue button and re-set pending results vector
            continueButton.setEnabled( false );
            continueButton.repaint();
            pendingResults.clear();

            // display search information message
            navigationView.getReportView().getStatusBar().setInfoMessage( com.inet.viewer.i18n.Messages.getMsg( "search.searching" ) );

            // launch the search
            startSearch();
        }
    };
    private SearchProgress searchTask;

    private final KeyListener keyListener = new KeyAdapter() {

        // Page and arrow keys would move the list selection and so show hits on another page. They
        // are consumed while the page view cannot change pages.
        public void keyPressed( KeyEvent e ) {

            // page and arrow keys are blocked unless the page view allows changing the page
            if( (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP
                || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
                && !navigationView.getReportView().getPageView().canChangePage() ) {
                e.consume();
            } else {
                super.keyPressed( e );
            }
        }
    };

    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        public void valueChanged( ListSelectionEvent e ) {
            // Only the final event of an adjusting sequence is handled. An index of -1 means
            // nothing is selected and clears the shown hits.
            if( !e.getValueIsAdjusting() ) {
                int idx = ((JList)e.getSource()).getMinSelectionIndex();

                // ignore events with index larger then list size
                if( idx >= ((JList)e.getSource()).getModel().getSize() ) {
                    return;
                }

                // get the selected item and display its hits
                SearchSnippet result = (idx == -1) ? null : (SearchSnippet)results.get( idx );
                navigationView.getReportView().getPageView().showSearchHits( result == null ? null : result.hits );
            }
        }
    };

    private final MouseListener mouseListener = new MouseAdapter() {

        public void mouseClicked( MouseEvent e ) {
            int idx = resultList.locationToIndex( e.getPoint() );
            if( idx == -1 ) {
                return;
            }

            // handle mouse clicks on an already selected list item
            if( idx == resultList.getSelectedIndex() ) {

                // show the hits of the item again
                Object item = resultList.getModel().getElementAt( idx );
                if( item != null && item instanceof SearchSnippet ) {
                    navigationView.getReportView().getPageView().showSearchHits( ((SearchSnippet)item).hits );
                }
                super.mouseClicked( e );
            }
        }

        public void mouseExited( MouseEvent e ) {

            // in case mouse is moved out of the list, make sure that the cached properties
            // for tooltips are discarded
            resultList.putClientProperty( "TOOLTIP_PROPS_KEY", null );
        }
    };

    private final MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {

        public void mouseMoved( MouseEvent e ) {

            // obtain the location of the item under the cursor and set the tooltip string
            int index = resultList.locationToIndex( e.getPoint() );
            if( index > -1 ) {
                SearchSnippet sr = (SearchSnippet)resultList.getModel().getElementAt( index );
                // Only snippets with a page above 0 get a tooltip. Every other case clears both
                // the tooltip and hoveredResult.
                if( sr.page > 0 ) {
                    resultList.setToolTipText( new StringBuffer().append( com.inet.viewer.i18n.Messages.getMsg( "search.page" ) ).append( " " ).append( sr.page ).toString() );
                    if( sr != hoveredResult ) {
                        hoveredResult = sr;
                    }
                    return;
                }
            }
            hoveredResult = null;
            resultList.setToolTipText( null );
        }
    };

    private final Action closeAction = new AbstractAction( com.inet.viewer.i18n.Messages.getMsg( "search.close" ) ) {

        public void actionPerformed( ActionEvent e ) {
            // The tab is found by this view's name. The navigation view is hidden once its last
            // tab is removed.
            navigationView.removeNavigationTab( navigationView.getNavigationTabIndex( SwingSearchView.this.getName() ) );
            if( navigationView.getNavigationTabsCount() == 0 ) {
                navigationView.setVisible( false );
            }

            // cancel the search in case its currently running
            if( searchTask != null ) {
                searchTask.cancel();
            }

            // remove list data listener from the JComboBox
            searchHistoryModel.removeListDataListener( searchInput );

            // release all current resources
            SwingSearchView.this.removeAll();
        }
    };

    private static final Font listFont = new Font( "Dialog", Font.PLAIN, 12 );

    private final ListCellRenderer cellRenderer = new DefaultListCellRenderer() {

        {
            setFont( listFont );
            setOpaque( true );
            setVerticalAlignment( JLabel.TOP );
        }

        // DefaultListCellRenderer drops property change events, so only "text" changes are passed
        // on here. The old value is forced to null so the event is always delivered, because
        // Component skips the event only when both values are non-null and equal.
        protected void firePropertyChange( String propertyName, Object oldV, Object newV ) {
            if( "text".equals( propertyName ) ) {
                super.firePropertyChange( propertyName, null, newV );
            }
        }
    };

    public SwingSearchView( SwingNavigationView reportView ) {
        navigationView = reportView;
        init();
    }

    /**
     * Starts the search and displays its progress.
     */
    private void startSearch() {
        // The options are packed as bits: whole word 1, regular expression 2, case sensitive 4.
        // For example, whole word plus case sensitive gives 5. The page passed is page + 1, so a
        // new search starts at 1 and a continued search resumes after the page it stopped at.
        searchTask = new SearchProgress( navigationView.getReportView(), this, searchText, page + 1,
                                         (wholeWord ? 1 : 0) |
                                         (regEx ? 2 : 0) |
                                         (caseSensitive ? 4 : 0) );
        searchTask.startProgress();
    }

    private void init() {
        this.setRequestFocusEnabled( true );
        this.setFocusable( true );
        this.repaint();

        // cached results list
        results = new Vector();
        pendingResults = new Vector();

        // panel that contains: label, input, whole word, regEx, case sensitive, search button
        inputPanel = new JPanel();
        inputPanel.setRequestFocusEnabled( true );
        inputPanel.setFocusable( true );
        inputPanel.setLayout( new GridBagLayout() );
        // These constraints are reused for every row. weightx 1 and horizontal fill carry over, so
        // each row resets only what differs.
        GridBagConstraints gc = new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
                                                        GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 );

        // panel that contains the label, followed by horizontal glue
        Container headerP = new JPanel();
        headerP.setLayout( new BoxLayout( headerP, BoxLayout.LINE_AXIS ) );
        headerP.add( new JLabel( com.inet.viewer.i18n.Messages.getMsg( "search.word_or_phrase" ) ) );
        headerP.add( Box.createHorizontalGlue() );
        inputPanel.add( headerP, gc );

        // panel that contains the edit line and search history
        searchInput = new JComboBox( searchHistoryModel );
        searchInput.setEditable( true );
        searchInput.setName( "Vtf_SearchInput" );
        searchInput.setRequestFocusEnabled( true );
        searchInput.setFocusable( true );
        // The cast relies on the combo box editor's component being a JTextComponent.
        final JTextComponent editorComponent = (JTextComponent)searchInput.getEditor().getEditorComponent();
        editorComponent.addKeyListener( new KeyAdapter() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void keyPressed( KeyEvent e ) {
                // check if Enter is pressed in editorComponent and start the search
                if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                    searchAction.actionPerformed( new ActionEvent( e.getSource(), 0, "enter" ) );
                }
            }
        } );
        // The search button is enabled only while the editor holds text. changedUpdate reports
        // attribute changes only, so it is left empty.
        editorComponent.getDocument().addDocumentListener( new DocumentListener() {

            /**
             * {@inheritDoc}
             */
            public void removeUpdate( DocumentEvent e ) {
                String text = editorComponent.getText();
                searchButton.setEnabled( text != null && text.length() > 0 );
            }

            /**
             * {@inheritDoc}
             */
            public void insertUpdate( DocumentEvent e ) {
                String text = editorComponent.getText();
                searchButton.setEnabled( text != null && text.length() > 0 );
            }

            /**
             * {@inheritDoc}
             */
            public void changedUpdate( DocumentEvent e ) {
            }
        } );
        // Deferred to the EDT queue so focus is requested after the panel has been made visible.
        SwingUtilities.invokeLater( new Runnable() {

            /**
             * {@inheritDoc}
             */
            public void run() {
                SwingSearchView.this.setVisible( true );
                searchInput.requestFocusInWindow();
            }
        } );

        //make ENTER key start search
        KeyStroke enterKey = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        // Enter pressed in any focused descendant of this panel runs searchAction.
        this.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( enterKey, "enter" );
        this.getActionMap().put( "enter", searchAction );

        gc.gridy = 1;
        inputPanel.add( searchInput, gc );

        // panel that contains check boxes for wholeword, regex, casesensitive and searchbutton
        optionsPanel = new JPanel();
        optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.PAGE_AXIS ) );
        wholeWordBox = new JCheckBox();
        wholeWordBox.setName( "Vcb_WholeWord" );
        wholeWordBox.setIconTextGap( 10 );
        wholeWordBox.setText( com.inet.viewer.i18n.Messages.getMsg( "search.whole_word" ) );
        regExBox = new JCheckBox();
        regExBox.setName( "Vcb_RegEx" );
        regExBox.setIconTextGap( 10 );
        regExBox.setText( com.inet.viewer.i18n.Messages.getMsg( "search.regular_expression" ) );
        caseSensitiveBox = new JCheckBox();
        caseSensitiveBox.setName( "Vcb_CaseSensitive" );
        caseSensitiveBox.setIconTextGap( 10 );
        caseSensitiveBox.setText( com.inet.viewer.i18n.Messages.getMsg( "search.case_sensitive" ) );
        searchButton = new JButton();
        searchButton.setHorizontalTextPosition( SwingConstants.LEFT );
        searchButton.setAction( searchAction );
        searchButton.setIcon( ViewerUtils.getImageIcon( "search.gif" ) );
        // The document listener fires only on later edits, so the initial enabled state is set
        // here from the current text.
        searchButton.setEnabled( editorComponent.getText() != null && editorComponent.getText().length() > 0 );

        // to align labels in all boxes to the left, create box sub-containers
        Container boxContainer1 = new JPanel();

        boxContainer1.setLayout( new BoxLayout( boxContainer1, BoxLayout.LINE_AXIS ) );
        boxContainer1.add( wholeWordBox );
        boxContainer1.add( Box.createHorizontalGlue() );
        Container boxContainer2 = new JPanel();
        boxContainer2.setLayout( new BoxLayout( boxContainer2, BoxLayout.LINE_AXIS ) );
        boxContainer2.add( regExBox );
        boxContainer2.add( Box.createHorizontalGlue() );
        Container boxContainer3 = new JPanel();
        boxContainer3.setLayout( new BoxLayout( boxContainer3, BoxLayout.LINE_AXIS ) );
        boxContainer3.add( caseSensitiveBox );
        boxContainer3.add( Box.createHorizontalGlue() );
        Container boxContainer4 = new JPanel();
        boxContainer4.setLayout( new BoxLayout( boxContainer4, BoxLayout.LINE_AXIS ) );
        boxContainer4.add( Box.createHorizontalGlue() );
        boxContainer4.add( searchButton );

        // add sub-panels and elements to the option panel
        optionsPanel.add( boxContainer1 );
        optionsPanel.add( boxContainer2 );
        optionsPanel.add( boxContainer3 );
        optionsPanel.add( Box.createRigidArea( new Dimension( 1, 5 ) ) );
        optionsPanel.add( boxContainer4 );
        optionsPanel.add( Box.createRigidArea( new Dimension( 1, 10 ) ) );
        optionsPanel.add( new LabelPanel() );

        // add option panel to the main input panel
        gc.gridy = 2;
        inputPanel.add( optionsPanel, gc );

        // list box that contains result objects, with tooltips placed beside the cursor
        resultList = new JList() {

            // The tooltip is placed at the top of the hovered row, 3 pixels right of the cursor,
            // or left of it when it would run past the list's right edge. For a list 200 wide and
            // a tip 80 wide, a cursor at x 150 is past 117, so the tip goes to x 67. The {index,
            // x, y} triple is cached in a client property so the tip stays put while the cursor
            // moves within one row.
            public Point getToolTipLocation( MouseEvent event ) {
                Point P = event.getPoint();
                int index = resultList.locationToIndex( P );
                if( index == -1 ) {
                    resultList.putClientProperty( "TOOLTIP_PROPS_KEY", null );
                    return null;
                }
                int[] toolTipProps = (int[])resultList.getClientProperty( "TOOLTIP_PROPS_KEY" );
                if( toolTipProps != null && toolTipProps[0] == index ) {
                    return new Point( toolTipProps[1], toolTipProps[2] );
                }
                Rectangle r = resultList.getCellBounds( index, index );
                String tip = resultList.getToolTipText();
                JToolTip jtt = new JToolTip();
                jtt.setTipText( tip );
                Dimension d = jtt.getPreferredSize();
                P.y = r.y;
                if( P.x > getWidth() - d.width - 3 ) {
                    P.x -= d.width + 3;
                } else {
                    P.x += 3;
                }
                resultList.putClientProperty( "TOOLTIP_PROPS_KEY", new int[]{index, P.x, P.y} );
                return P;
            }
        };

        // disable bold font in the result list
        resultList.setFont( resultList.getFont().deriveFont( Font.PLAIN ) );
        resultList.setName( "Vli_resultList" );
        resultList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        resultList.addListSelectionListener( selectionListener );
        resultList.addKeyListener( keyListener );
        resultList.addMouseListener( mouseListener );
        resultList.addMouseMotionListener( mouseMotionListener );
        resultList.setCellRenderer( cellRenderer );
        // Cell width and height are computed once from this prototype string rather than from each
        // result.
        resultList.setPrototypeCellValue( "123-45-6789" );

        // add the result list to a scroll pane
        resultScroll = new JScrollPane( resultList );
        resultScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        // create a panel for the continue and close buttons
        buttonPanel = new JPanel();

        // continue searching button
        continueButton = new JButton();
        continueButton.setHorizontalTextPosition( SwingConstants.LEFT );
        continueButton.setAction( continueAction );
        continueButton.setIcon( ViewerUtils.getImageIcon( "next.gif" ) );
        continueButton.setEnabled( false );

        // close button
        closeButton = new JButton();
        closeButton.setAction( closeAction );
        closeButton.setIcon( ViewerUtils.getImageIcon( "delete.gif" ) );

        // add buttons to the panel
        buttonPanel.add( continueButton, BorderLayout.WEST );
        buttonPanel.add( closeButton, BorderLayout.EAST );

        // finally layout this panel
        setLayout( new GridBagLayout() );

        // input panel
        gc.gridy = 0;
        gc.insets = new Insets( 10, 10, 0, 10 );
        add( inputPanel, gc );

        // result panel
        gc.gridy++;
        // Only the result row takes extra vertical space, and it fills in both directions.
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets( 0, 10, 0, 10 );
        add( resultScroll, gc );

        // button panel
        gc.gridy++;
        // weighty, fill and insets are reset here because they would otherwise carry over from the
        // result row.
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets( 0, 10, 10, 10 );
        add( buttonPanel, gc );
        this.navigationView.getReportView().addPropertyChangeListener(
                new TimestampListener() );
    }

    /**
     * Adds a result to the pending search results.
     */
    public void addSearchResult( String category, String info, String layout, SearchHit[] hits ) {
        // Results stay pending until endSearch moves them into results.
        pendingResults.add( new SearchSnippet( category, info, layout, hits ) );
    }

    /**
     * Called to indicate that the search has been performed on all available pages or stopped at a page
     * from which it can be continued.
     *
     * @param page      Page at which the search was stopped or -1 if there are no more pages left
     * @param timestamp Time-stamp of the searched report data
     */
    public void endSearch( final int page, long timestamp ) {
        // Results from earlier runs are dropped when the page view reports a changed timestamp, so
        // hits from older report data are not mixed with new ones. updatingResults is true only
        // inside this block, and reload() checks it.
        updatingResults = true;
        try {
            this.timestamp = timestamp;
            if( navigationView.getReportView().getPageView().isTimestampChanged( timestamp ) ) {
                results.clear();
            }
        } finally {
            updatingResults = false;
        }
        // Pending results are appended after any clearing, so a continued search adds to the
        // existing list rather than replacing it.
        results.addAll( pendingResults );

        // re-display search results on EDT thread
        SwingUtilities.invokeLater( new Runnable() {

            public void run() {
                String msg;
                // A page of -1 means no pages are left, so the search cannot be continued.
                if( page == -1 ) {
                    // no more pages left
                    continueButton.setEnabled( false );
                    msg = new StringBuffer()
                                    .append( "<html><nobr>" )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.search_finished_for" ) ).append( " '<b>" )
                                    .append( searchText )
                                    .append( "</b>'. " )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.found" ) ).append( " <b>" )
                                    .append( results.size() )
                                    .append( "</b> " )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.results" ) ).append( ".</nobr></html>" )
                                    .toString();
                } else {
                    // search stopped at the given page and can be continued
                    SwingSearchView.this.page = page;
                    msg = new StringBuffer()
                                    .append( "<html><nobr>" )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.search_for" ) ).append( " '<b>" )
                                    .append( searchText )
                                    .append( "</b>' " )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.stopped_at_page" ) ).append( " <b>" )
                                    .append( SwingSearchView.this.page )
                                    .append( "</b>. " )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.found" ) ).append( " <b>" )
                                    .append( results.size() )
                                    .append( "</b> " )
                                    .append( com.inet.viewer.i18n.Messages.getMsg( "search.results" ) ).append( ".</nobr></html>" )
                                    .toString();
                    continueButton.setEnabled( true );
                }
                SwingReportView reportView = navigationView.getReportView();
                reportView.getStatusBar().clearInfoMessage();
                reportView.getReportViewer().getViewerContext().showStatusMessage( reportView, msg, false );

                // re-create the result list
                refreshResults();
            }
        } );
    }

    /**
     * Runs on EDT and forces the result list to be populated
     */
    private void refreshResults() {
        // The update is always posted to the EDT, even when called from a runnable already on it,
        // so the list model is replaced in a later event.
        SwingUtilities.invokeLater( new Runnable() {

            public void run() {

                // repopulate the list
                resultList.setListData( results );

                if( results.size() > 0 ) {

                    // move lead and anchor to the first result without selecting it. The notifications are paused
                    // to prevent multiple triggers from the lead and anchor indexes
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setValueIsAdjusting( true );
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadAnchorNotificationEnabled( false );
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setAnchorSelectionIndex( 0 );
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadSelectionIndex( 0 );
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).clearSelection();
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadAnchorNotificationEnabled( true );
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setValueIsAdjusting( false );
                }
                SwingSearchView.this.repaint();
            }
        } );
    }

    /**
     * Displays the error message
     *
     * @param error Error that occurred
     */
    public void showError( Throwable error ) {
        navigationView.showError( error );
    }

    /**
     * Returns the RenderData for the current configuration.
     *
     * @return RenderData for the current configuration
     */
    public RenderData getReportData() {
        return renderData;
    }

    /**
     * Sets the RenderData to use.
     *
     * @param rd RenderData to use
     */
    public void init( RenderData rd ) {
        renderData = rd;
    }

    /**
     * If called as a consequence of updating the results vector, the method only resets that flag,
     * otherwise it clears the results and the search parameters.
     */
    public void reload() {
        // While endSearch holds updatingResults, the results are left to endSearch and only the
        // flag is reset. Otherwise everything, including the search parameters, goes back to its
        // initial state.
        if( !updatingResults ) {
            results.clear();
            pendingResults.clear();
            refreshResults();
            continueButton.setEnabled( false );

            // when reloading, all parameters need to be reset to initial values
            searchText = "";
            regEx = false;
            caseSensitive = false;
            wholeWord = false;
        } else {
            updatingResults = false;
        }
    }

    /**
     * Called to cancel the search
     */
    public void cancelSearch() {
        searchText = "";
        regEx = false;
        caseSensitive = false;
        wholeWord = false;

        navigationView.getReportView().getStatusBar().clearInfoMessage();
    }

    public Component getComponent() {
        return this;
    }

    SearchHit[] getSelectedPages() {
        // Returns null when no result is selected.
        SearchSnippet item = (SearchSnippet)resultList.getSelectedValue();
        return item == null ? null : item.hits;
    }

    class TimestampListener implements PropertyChangeListener {
        /**
         * {@inheritDoc}
         */
        public void propertyChange( PropertyChangeEvent e ) {

            if( e.getPropertyName().equals( "Timestamp" ) ) {
                // The new value of this property is expected to be a Long.
                long timestamp = ((Long)e.getNewValue()).longValue();

                // the report data is newer than the searched data: clear the outdated search results
                if( timestamp > SwingSearchView.this.timestamp && results.size() > 0 ) {
                    results.clear();
                    refreshResults();
                    searchText = "";

                    // since timestamp has changed up-date the local reference
                    SwingSearchView.this.timestamp = timestamp;

                    // show the status message that the search results are out of date
                    navigationView.getReportView().getStatusBar().setInfoMessage( com.inet.viewer.i18n.Messages.getMsg( "search.search_results_out_of_date" ) );
                }
            }
        }
    }
}
