/*
 * Builds a navigation tab where the user enters a search text, sets whole-word, regex and case
 * options, and runs a SearchTask over the report that is handed this panel. Hits arrive through
 * addResult into a pending queue. Each onPageDone call moves that queue into the shown results,
 * then on the event thread updates the status message, the continue button and the list. Selecting
 * or re-clicking a result asks the page view to show that result's bookmarks. Report timestamp
 * changes and reload() discard results that no longer match the report.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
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

import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.Spacer;

/**
 * Navigation tab for searching text in the report and listing the results.
 */
public class SearchPanel extends JPanel implements NavigationTabKind {
    /**
     * Static, so every SearchPanel's combo box shares one history of search texts; searchAction
     * caps it at 50 entries and drops the oldest first.
     */
    private static final DefaultComboBoxModel searchHistory = new DefaultComboBoxModel();
    /**
     * Results shown in the list; refreshResultList hands this same Vector to the JList, so it is
     * read again on each refresh.
     */
    private Vector resultItems;
    /**
     * Hits queued by addResult since the last search or continue; onPageDone appends them to
     * resultItems.
     */
    private Vector pendingResults;
    private SwingNavigationView navigationView;
    private JPanel searchBarPanel;
    private JComboBox searchCombo;
    private JPanel optionsPanel;
    private JCheckBox wholeWordBox;
    private JCheckBox regexBox;
    private JCheckBox caseSensitiveBox;
    private JButton searchButton;
    private JScrollPane resultScroll;
    private JList resultList;
    private JPanel buttonPanel;
    private JButton continueButton;
    private JButton closeButton;
    /**
     * Report timestamp from the latest onPageDone or accepted Timestamp event; TimestampListener
     * ignores events that are not newer.
     */
    private long lastTimestamp;
    /**
     * True only while onPageDone checks whether the page view is outdated; reload() then keeps the
     * results and just resets the flag.
     */
    private boolean reloading;
    /**
     * Result whose page tooltip is set, so repeated moves over the same item return early.
     */
    private SearchResult hoveredResult;

    @SuppressWarnings("serial")
    private final Action searchAction = new AbstractAction(MessageBundle.getMsg("search.search")) {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Reads the editor's item rather than the selected item, so text typed but not yet
            // committed to the combo is what gets searched; empty input does nothing.
            String searchText = (String)searchCombo.getEditor().getItem();
            if (searchText == null || searchText.length() == 0)
                return;

            boolean wholeWord = wholeWordBox.isSelected();

            // Both lists are emptied before the new task starts, so hits of the previous search
            // never mix with the new ones.
            resultItems.clear();
            pendingResults.clear();
            repaint();

            // A running task is cancelled before startSearch overwrites the searchTask field;
            // otherwise it would keep running and could no longer be cancelled.
            if (searchTask != null && !searchTask.isFinished()) {
                searchTask.cancel();
            }

            // Only unseen texts are added and an existing text keeps its place; e.g. the 51st
            // distinct text raises the size to 51, so entry 0 is removed.
            if (searchHistory.getIndexOf(searchText) < 0) {
                searchHistory.addElement(searchText);
                if (searchHistory.getSize() > 50) {
                    searchHistory.removeElementAt(0); // remove the oldest
                }
                searchHistory.setSelectedItem(searchText);
            }

            // startSearch and later continueAction read the options from these fields; lastPage 0
            // makes the first task start at page 1.
            SearchPanel.this.searchText = searchText;
            lastPage = 0;
            SearchPanel.this.wholeWord = wholeWord;
            caseSensitive = caseSensitiveBox.isSelected();
            regex = regexBox.isSelected();
            navigationView.getReportView().getStatusBar().setInfoMessage(MessageBundle.getMsg("search.searching"));
            // If a result was selected, clearing fires the selection listener with index -1, which
            // calls showHits(null) and removes the old highlights.
            resultList.clearSelection();
            startSearch();
        }
    };
    private RenderData renderData;
    private String searchText = ""; //$NON-NLS-1$
    private boolean wholeWord = false;
    private boolean caseSensitive = false;
    private boolean regex = false;
    /**
     * Page the last task reported stopping at; each new task starts at lastPage + 1.
     */
    private int lastPage;

    @SuppressWarnings("serial")
    private final Action continueAction = new AbstractAction(MessageBundle.getMsg("search.continue")) {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Stays disabled until an onPageDone with a page other than -1 enables it again.
            continueButton.setEnabled(false);
            continueButton.repaint();
            // resultItems is kept, so the continued search appends to the results already shown.
            pendingResults.clear();
            navigationView.getReportView().getStatusBar().setInfoMessage(MessageBundle.getMsg("search.searching"));
            startSearch();
        }
    };
    /**
     * Only the most recent task is kept; the search and close actions cancel it.
     */
    private SearchTask searchTask;
    private final KeyListener listKeyListener = new KeyAdapter() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            // Page and arrow keys are consumed when page view navigation is disabled, which stops
            // the list's key bindings from moving the selection; any other key, or any key while
            // navigation is enabled, passes through.
            if ((keyCode != KeyEvent.VK_PAGE_DOWN && keyCode != KeyEvent.VK_PAGE_UP &&
                    keyCode != KeyEvent.VK_DOWN && keyCode != KeyEvent.VK_UP)
                    || navigationView.getReportView().getPageView().isNavigationEnabled()) {
                super.keyPressed(e);
                return;
            }
            e.consume();
        }
    };
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Events inside an adjusting sequence are skipped; only the final selection is acted
            // on.
            if (e.getValueIsAdjusting()) {
                return;
            }
            // The min selection index is -1 when nothing is selected; an index past the model size
            // is ignored.
            int first = ((JList)e.getSource()).getMinSelectionIndex();
            if (first >= ((JList)e.getSource()).getModel().getSize()) {
                return;
            }
            // No selection maps to showHits(null), which clears the shown hits.
            SearchResult item = (first == -1) ? null : (SearchResult)resultItems.get(first);
            navigationView.getReportView().getPageView().showHits(item == null ? null : item.bookmarks);
        }

    };

    private final MouseListener resultMouseListener = new MouseAdapter() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // Gives -1 only when the list has no cells; otherwise the nearest cell, even below the
            // last item.
            int index = resultList.locationToIndex(e.getPoint());
            if (index == -1)
                return;
            // handle click on an already selected item.
            if (index == resultList.getSelectedIndex()) {
                // Clicking the already selected item fires no selection change, so its hits are
                // shown again here.
                Object value = resultList.getModel().getElementAt(index);
                if (value != null && value instanceof SearchResult) {
                    navigationView.getReportView().getPageView().showHits(((SearchResult)value).bookmarks);
                }
                super.mouseClicked(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseExited(MouseEvent e) {
            // reset
            resultList.putClientProperty("TOOLTIP_PROPS_KEY", null);
        }
    };

    private final MouseMotionListener resultMouseMotionListener = new MouseMotionAdapter() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            // Sets a page tooltip for items with a positive page and clears it otherwise; the
            // early return skips work while the mouse stays on the same result.
            int index = resultList.locationToIndex(e.getPoint());
            if (index > -1) {
                SearchResult result = (SearchResult)resultList.getModel().getElementAt(index);
                if (result.page > 0) {
                    resultList.setToolTipText(MessageBundle.getMsg("search.page") + " " + result.page);
                    if (result != hoveredResult) {
                        hoveredResult = result;
                    } else {
                        return;
                    }
                } else {
                    hoveredResult = null;
                    resultList.setToolTipText(null);
                }
            } else {
                hoveredResult = null;
                resultList.setToolTipText(null);
            }
        }
    };

    @SuppressWarnings("serial")
    private final Action closeAction = new AbstractAction(MessageBundle.getMsg("search.close")) {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Removes this tab by its name and hides the navigation view once no tabs remain.
            navigationView.removeNavigationTab(navigationView.getNavigationTabIndex(getName()));
            if (navigationView.getNavigationTabsCount() == 0) {
                navigationView.setVisible(false);
            }
            if (searchTask != null) {
                // Cancels the task even when it has finished, since only null is checked here.
                searchTask.cancel();
            }
            // The JComboBox registered itself as a listener on the shared static history model;
            // removing it stops that model keeping a closed panel's combo alive.
            searchHistory.removeListDataListener(searchCombo);
            removeAll();
        }
    };

    /**
     * Font set on each result cell by the renderer.
     */
    private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12); //$NON-NLS-1$

    @SuppressWarnings("serial")
    private final ListCellRenderer resultRenderer = new DefaultListCellRenderer() {
        {
            // Instance initializer runs once when the renderer is created, so every cell shares
            // this font, opacity and top alignment.
            setFont(DEFAULT_FONT);
            setOpaque(true);
            setVerticalAlignment(SwingConstants.TOP);
        }

        // Every property change except "text" is dropped; "text" is forwarded with a null old
        // value, so listeners are notified even when the new text equals the previous one.
        @Override
        protected void firePropertyChange(String propertyName, final Object oldValue, final Object newValue) {
            if ("text".equals(propertyName)) {
                super.firePropertyChange(propertyName, null, newValue);
            }
        }
    };

    /**
     * Create a new search panel with the given search view.
     *
     * @param viewer
     *            the viewer the search document will be shown in.
     */
    public SearchPanel(SwingNavigationView viewer) {
        // Must be set before init(), which reaches the report view through navigationView.
        navigationView = viewer;
        init();
    }

    private void startSearch() {
        // Options are packed as bit flags: whole word 1, case sensitive 2, regex 4; e.g. whole
        // word plus regex gives 5. The task starts at lastPage + 1.
        searchTask = new SearchTask(navigationView.getReportView(), this, searchText, lastPage + 1, (wholeWord ? 1 : 0)
                | (caseSensitive ? 2 : 0) | (regex ? 4 : 0));
        searchTask.startProgress();
    }

    private void init() {

        // Builds the three rows (search bar, result list, buttons) and wires the listeners; called
        // once from the constructor.
        setRequestFocusEnabled(true);
        setFocusable(true);
        repaint();
        resultItems = new Vector();
        pendingResults = new Vector();

        searchBarPanel = new JPanel();
        searchBarPanel.setRequestFocusEnabled(true);
        searchBarPanel.setFocusable(true);
        searchBarPanel.setLayout(new GridBagLayout());
        // One constraints object is reused for every add; GridBagLayout copies it on add, so later
        // changes to gridy, fill and insets affect only later components.
        GridBagConstraints gridBagConstraints =
            new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 10, 0), 0, 0);
        JPanel linePanel = new JPanel();
        linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
        linePanel.add(new JLabel(MessageBundle.getMsg("search.word_or_phrase")));
        linePanel.add(Box.createHorizontalGlue());
        searchBarPanel.add(linePanel, gridBagConstraints);

        // Bound to the shared static history, so texts searched in one panel show up in all of
        // them.
        searchCombo = new JComboBox(searchHistory);
        searchCombo.setEditable(true);
        searchCombo.setName("Vtf_SearchInput");
        searchCombo.setRequestFocusEnabled(true);
        searchCombo.setFocusable(true);
        // Cast to JTextComponent to reach the editor's document and key events.
        JTextComponent editor = (JTextComponent)searchCombo.getEditor().getEditorComponent();
        editor.addKeyListener(new KeyAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter typed in the editor runs the search with the current editor text.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    searchAction.actionPerformed(new ActionEvent(e.getSource(), 0, "enter")); //$NON-NLS-1$
                }
            }
        });
        // control the enabled state of the search button depending of the
        // existence of a search text
        editor.getDocument().addDocumentListener(new DocumentListener() {
            // Attribute changes never change the text, so only insert and remove need to update
            // the button.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // The full text is re-read instead of using the event's delta, so the button is
                // enabled exactly when the field is non-empty.
                String str = editor.getText();
                searchButton.setEnabled(str != null && str.length() > 0);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                String str = editor.getText();
                searchButton.setEnabled(str != null && str.length() > 0);
            }
        });

        // Deferred to the event queue so the focus request runs after the panel has been shown.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setVisible(true);
                searchCombo.requestFocusInWindow();
            }
        });

        // init enter key action
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter pressed anywhere inside this panel also triggers the search action.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "enter"); //$NON-NLS-1$
        getActionMap().put("enter", searchAction); //$NON-NLS-1$

        gridBagConstraints.gridy = 1;
        searchBarPanel.add(searchCombo, gridBagConstraints);

        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));

        wholeWordBox = new JCheckBox();
        wholeWordBox.setName("Vcb_WholeWord");
        wholeWordBox.setIconTextGap(10);
        wholeWordBox.setText(MessageBundle.getMsg("search.whole_word"));
        regexBox = new JCheckBox();
        regexBox.setName("Vcb_RegEx");
        regexBox.setIconTextGap(10);
        regexBox.setText(MessageBundle.getMsg("search.regular_expression"));
        caseSensitiveBox = new JCheckBox();
        caseSensitiveBox.setName("Vcb_CaseSensitive");
        caseSensitiveBox.setIconTextGap(10);
        caseSensitiveBox.setText(MessageBundle.getMsg("search.case_sensitive"));

        searchButton = new JButton();
        searchButton.setHorizontalTextPosition(SwingConstants.LEFT);
        searchButton.setAction(searchAction);
        searchButton.setIcon(ViewerUtils.getImageIcon("search.gif"));
        // Sets the initial state; the document listener only reacts to later edits.
        searchButton.setEnabled(editor.getText() != null && editor.getText().length() > 0); // enable depending on the input text

        JPanel wholeWordPanel = new JPanel();
        wholeWordPanel.setLayout(new BoxLayout(wholeWordPanel, BoxLayout.LINE_AXIS));
        wholeWordPanel.add(wholeWordBox);
        wholeWordPanel.add(Box.createHorizontalGlue());

        JPanel regexPanel = new JPanel();
        regexPanel.setLayout(new BoxLayout(regexPanel, BoxLayout.LINE_AXIS));
        regexPanel.add(regexBox);
        regexPanel.add(Box.createHorizontalGlue());

        JPanel caseSensitivePanel = new JPanel();
        caseSensitivePanel.setLayout(new BoxLayout(caseSensitivePanel, BoxLayout.LINE_AXIS));
        caseSensitivePanel.add(caseSensitiveBox);
        caseSensitivePanel.add(Box.createHorizontalGlue());

        JPanel buttonSearchPanel = new JPanel();
        buttonSearchPanel.setLayout(new BoxLayout(buttonSearchPanel, BoxLayout.LINE_AXIS));
        buttonSearchPanel.add(Box.createHorizontalGlue());
        buttonSearchPanel.add(searchButton);

        optionsPanel.add(wholeWordPanel);
        optionsPanel.add(regexPanel);
        optionsPanel.add(caseSensitivePanel);
        optionsPanel.add(Box.createRigidArea(new Dimension(1, 5)));
        optionsPanel.add(buttonSearchPanel);
        optionsPanel.add(Box.createRigidArea(new Dimension(1, 10)));
        optionsPanel.add(new Spacer());
        gridBagConstraints.gridy = 2;
        searchBarPanel.add(optionsPanel, gridBagConstraints);

        // Tooltips are placed at the top of the hovered cell and cached per index as {index, x, y}
        // in a client property, so the tooltip stays put while the mouse moves within one cell;
        // mouseExited clears the cache.
        resultList = new JList() {
            @Override
            public Point getToolTipLocation(MouseEvent event) {
                Point location = event.getPoint();
                int index = resultList.locationToIndex(location);
                if (index == -1) {
                    resultList.putClientProperty("TOOLTIP_PROPS_KEY", null);
                    return null;
                }
                int[] lastLocation = (int[])resultList.getClientProperty("TOOLTIP_PROPS_KEY");
                if (lastLocation != null && lastLocation[0] == index) {
                    return new Point(lastLocation[1], lastLocation[2]);
                }
                // The cell's y is used so the tooltip lines up with the top of the item.
                Rectangle bounds = resultList.getCellBounds(index, index);
                String text = resultList.getToolTipText();
                JToolTip toolTip = new JToolTip();
                toolTip.setTipText(text);
                Dimension preferredSize = toolTip.getPreferredSize();
                location.y = bounds.y;
                // Flips the tooltip left when it would pass the right edge; e.g. width 200 and
                // tooltip width 80 give a limit of 117, so x 150 becomes 67 while x 50 becomes 53.
                if (location.x > getWidth() - preferredSize.width - 3) {
                    // cut off at the right side
                    location.x = location.x - preferredSize.width - 3;
                } else {
                    location.x += 3; // offset to not overlay the item
                }
                resultList.putClientProperty("TOOLTIP_PROPS_KEY", new int[] {index, location.x, location.y});
                return location;
            }
        };
        resultList.setFont(resultList.getFont().deriveFont(Font.PLAIN));
        resultList.setName("Vli_resultList");
        resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultList.addListSelectionListener(selectionListener);
        resultList.addKeyListener(listKeyListener);
        resultList.addMouseListener(resultMouseListener);
        resultList.addMouseMotionListener(resultMouseMotionListener);
        resultList.setCellRenderer(resultRenderer);
        // A prototype value sizes every cell from this one string instead of measuring each
        // result.
        resultList.setPrototypeCellValue("123-45-6789"); //$NON-NLS-1$

        resultScroll = new JScrollPane(resultList);
        resultScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Holds the continue and close buttons under the result list.
        buttonPanel = new JPanel();
        continueButton = new JButton();
        continueButton.setHorizontalTextPosition(SwingConstants.LEFT);
        continueButton.setAction(continueAction);
        continueButton.setIcon(ViewerUtils.getImageIcon("next.gif"));
        // Enabled only by onPageDone once a search stops before the last page.
        continueButton.setEnabled(false);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setIcon(ViewerUtils.getImageIcon("delete.gif"));
        buttonPanel.add(continueButton, BorderLayout.WEST);
        buttonPanel.add(closeButton, BorderLayout.EAST);

        // Only the result list gets vertical weight, so it takes all extra height while the search
        // bar and buttons keep their preferred size.
        setLayout(new GridBagLayout());
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(searchBarPanel, gridBagConstraints);
        gridBagConstraints.gridy++;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        add(resultScroll, gridBagConstraints);
        gridBagConstraints.gridy++;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(buttonPanel, gridBagConstraints);

        // the items of the search shall be up to date
        navigationView.getReportView().addPropertyChangeListener(new TimestampListener());
    }

    /**
     * Listens to a PropertyChangeEvent "Timestamp" which signalizes a change of the report.
     */
    class TimestampListener implements PropertyChangeListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Reacts only to "Timestamp", and only when it is newer and results are shown; it
            // drops the results and clears searchText. lastTimestamp is not updated when the list
            // is empty.
            if (evt.getPropertyName().equals("Timestamp")) {
                long timestamp = ((Long)evt.getNewValue()).longValue();
                if (timestamp > lastTimestamp && resultItems.size() > 0) {
                    resultItems.clear();
                    refreshResultList();
                    searchText = "";
                    lastTimestamp = timestamp;
                    navigationView.getReportView().getStatusBar().setInfoMessage(MessageBundle.getMsg("search.search_results_out_of_date"));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResult(String text, String path, String pageNumber, Bookmark[] hits) {
        // Queued only; the hit becomes visible after the next onPageDone.
        pendingResults.add(new SearchResult(text, path, pageNumber, hits));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageDone(final int pageNumber, long timestamp) {
        // While the outdated check runs, the flag makes reload() leave the results in place;
        // finally resets it even if the check throws.
        reloading = true;
        try {
            lastTimestamp = timestamp;
            // If the page view is outdated for this timestamp, the older results are dropped
            // before the new batch is appended.
            if (navigationView.getReportView().getPageView().isOutdated(timestamp)) {
                resultItems.clear();
            }
        } finally {
            reloading = false;
        }

        // pendingResults is not cleared here; the next search or continue clears it before
        // starting a task.
        resultItems.addAll(pendingResults);

        // UI updates run on the event thread. pageNumber -1 marks a finished search and disables
        // continue; any other value records where the search stopped so continue resumes at the
        // next page.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String message;
                if (pageNumber == -1) {
                    continueButton.setEnabled(false);
                    // The search text is HTML-escaped because it is embedded in an HTML status
                    // message.
                    message =
                        "<html><nobr>" + MessageBundle.getMsg("search.search_finished_for") + " '<b>"
                                + ViewerUtils.escapeHtml(searchText) + "</b>'. " + MessageBundle.getMsg("search.found")
                                + " <b>" + resultItems.size() + "</b> " + MessageBundle.getMsg("search.results") + ".</nobr></html>";
                } else {
                    lastPage = pageNumber;
                    message =
                        "<html><nobr>" + MessageBundle.getMsg("search.search_for") + " '<b>"
                                + ViewerUtils.escapeHtml(searchText) + "</b>' " + MessageBundle.getMsg("search.stopped_at_page") + " <b>" + lastPage
                                + "</b>. " + MessageBundle.getMsg("search.found") + " <b>" + resultItems.size()
                                + "</b> " + MessageBundle.getMsg("search.results") + ".</nobr></html>";
                    continueButton.setEnabled(true);
                }
                SwingReportView view = navigationView.getReportView();
                view.getStatusBar().clearInfoMessage();
                // Clears the "searching" info before the summary is shown through the viewer
                // context.
                view.getReportViewer().getViewerContext().showStatusMessage(view, message, false);
                refreshResultList();
            }
        });
    }

    /**
     * Always posts to the event queue, even from onPageDone's runnable, so the list refresh runs
     * after the status message is shown.
     */
    private void refreshResultList() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // fill the list with result items
                resultList.setListData(resultItems);
                // Lead and anchor move to the first item with notifications suppressed and the
                // selection cleared, so keyboard navigation starts at the top without selecting a
                // result or showing its hits.
                if (resultItems.size() > 0) {
                    // move lead and anchor to the first item without selecting it
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setValueIsAdjusting(true);
                    ((DefaultListSelectionModel)resultList.getSelectionModel())
                            .setLeadAnchorNotificationEnabled(false);

                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setAnchorSelectionIndex(0);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadSelectionIndex(0);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).clearSelection();

                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setLeadAnchorNotificationEnabled(true);
                    ((DefaultListSelectionModel)resultList.getSelectionModel()).setValueIsAdjusting(false);
                }
                // Repaints the whole panel, not just the list, so the cleared or new results
                // appear at once.
                repaint();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showError(Throwable e) {
        // Errors are passed to the navigation view rather than shown in this panel.
        navigationView.showError(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getReportData() {
        return renderData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(RenderData renderData) {
        // Only stored here; getReportData returns it.
        this.renderData = renderData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        // Outside onPageDone a reload drops all results, disables continue and resets the options;
        // during it, the call only clears the reloading flag.
        if (!reloading) {
            resultItems.clear();
            pendingResults.clear();
            refreshResultList();
            continueButton.setEnabled(false);
            searchText = "";
            caseSensitive = false;
            regex = false;
            wholeWord = false;
        } else {
            reloading = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetState() {
        // Unlike reload(), this keeps the shown results and only resets the search options and the
        // info message.
        searchText = "";
        caseSensitive = false;
        regex = false;
        wholeWord = false;
        navigationView.getReportView().getStatusBar().clearInfoMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Returns the hits of the currently selected search result.
     *
     * @return the hits or null if nothing is selected
     */
    Bookmark[] getSelectedHits() {
        // Reads the list's selected value directly, so it matches what the user has highlighted.
        SearchResult selResult = (SearchResult)resultList.getSelectedValue();
        return selResult == null ? null : selResult.bookmarks;
    }

}
