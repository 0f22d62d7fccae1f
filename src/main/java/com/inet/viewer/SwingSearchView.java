/*
 * Builds a search panel for the navigation view and runs report text searches from it. The search
 * action reads the editable combo, whose history model is shared by every instance, and the option
 * boxes. It resets both result lists and starts a SearchProgress with flag bits. Hits arrive
 * through addSearchResult into a pending list, and endSearch merges them into the shown results,
 * then updates the status and the list on the event thread. Selecting or re-clicking a result
 * highlights its matches in the report panel. A reload, a newer report timestamp or closing the
 * tab discards results, and the continue button resumes a search that stopped at a page.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;
import com.inet.viewer.widgets.Spacer;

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
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class SwingSearchView extends JPanel implements SearchView {
   /**
    * Static, so every search panel shares one history. It is capped at 50 entries by dropping the
    * oldest, and the close action detaches each combo from it.
    */
   private static final DefaultComboBoxModel searchHistory = new DefaultComboBoxModel();
   /**
    * Results shown in the list. endSearch appends pending hits here, and the list model is rebuilt
    * from it in refreshResults.
    */
   private Vector results;
   /**
    * Hits collected during a running search pass. They stay invisible until endSearch moves them
    * into results.
    */
   private Vector pendingResults;
   private SwingNavigationView navigationView;
   private JPanel searchInputPanel;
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
   private long lastTimestamp;
   private boolean ignoreReload;
   private SearchResultItem hoveredResult;
   /**
    * Starts a new search only for non-empty editor text. It cancels any unfinished task first, so
    * hits from an old search are not mixed into the cleared lists.
    */
   private final Action searchAction = new AbstractAction(MessageLookup.getMessage("search.search")) {
      public void actionPerformed(ActionEvent event) {
         String text = (String)SwingSearchView.this.searchCombo.getEditor().getItem();
         if(text != null && text.length() != 0) {
            boolean wholeWord = SwingSearchView.this.wholeWordBox.isSelected();
            SwingSearchView.this.results.clear();
            SwingSearchView.this.pendingResults.clear();
            SwingSearchView.this.repaint();
            if(SwingSearchView.this.searchTask != null && !SwingSearchView.this.searchTask.isFinished()) {
               SwingSearchView.this.searchTask.cancel();
            }

            // A new text is added at the end and selected. A repeated text keeps its old position
            // and is not reselected.
            if(SwingSearchView.searchHistory.getIndexOf(text) < 0) {
               SwingSearchView.searchHistory.addElement(text);
               if(SwingSearchView.searchHistory.getSize() > 50) {
                  SwingSearchView.searchHistory.removeElementAt(0);
               }

               SwingSearchView.searchHistory.setSelectedItem(text);
            }

            SwingSearchView.this.searchText = text;
            // A fresh search resets the page to 0, so startSearch passes page 1.
            SwingSearchView.this.currentPage = 0;
            SwingSearchView.this.wholeWordOnly = wholeWord;
            SwingSearchView.this.caseSensitive = SwingSearchView.this.caseSensitiveBox.isSelected();
            SwingSearchView.this.regexEnabled = SwingSearchView.this.regexBox.isSelected();
            SwingSearchView.this.navigationView.getReportView().getStatusBar().setInfoMessage(MessageLookup.getMessage("search.searching"));
            SwingSearchView.this.resultList.clearSelection();
            SwingSearchView.this.startSearch();
         }
      }
   };
   private RenderData reportData;
   private String searchText = "";
   private boolean wholeWordOnly = false;
   private boolean caseSensitive = false;
   private boolean regexEnabled = false;
   private int currentPage;
   /**
    * Resumes after a stopped search. It keeps results and currentPage as endSearch left them and
    * clears only the pending hits, so new hits are appended after the earlier ones.
    */
   private final Action continueAction = new AbstractAction(MessageLookup.getMessage("search.continue")) {
      public void actionPerformed(ActionEvent event) {
         SwingSearchView.this.continueButton.setEnabled(false);
         SwingSearchView.this.continueButton.repaint();
         SwingSearchView.this.pendingResults.clear();
         SwingSearchView.this.navigationView.getReportView().getStatusBar().setInfoMessage(MessageLookup.getMessage("search.searching"));
         SwingSearchView.this.startSearch();
      }
   };
   private SearchProgress searchTask;
   private final KeyListener keyListener = new KeyAdapter() {
      public void keyPressed(KeyEvent event) {
         // page and arrow keys are swallowed unless the report panel handles them
         if((event.getKeyCode() == 34 || event.getKeyCode() == 33 || event.getKeyCode() == 40 || event.getKeyCode() == 38) && !SwingSearchView.this.navigationView.getReportView().getReportPanel().isKeyScrollEnabled()) {
            event.consume();
         } else {
            super.keyPressed(event);
         }

      }
   };
   private final ListSelectionListener selectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent event) {
         // Adjusting events are ignored so the report panel is highlighted once per finished
         // selection change.
         if(!event.getValueIsAdjusting()) {
            byte noSelection = -1;
            int index = ((JList)event.getSource()).getMinSelectionIndex();
            // A stale event can carry an index past the current model size after the list data was
            // replaced, so it is dropped instead of indexing results.
            if(index >= ((JList)event.getSource()).getModel().getSize()) {
               return;
            }

            // getMinSelectionIndex returns -1 for an empty selection, and then highlightMatches
            // receives null.
            SearchResultItem item = index == noSelection?null:(SearchResultItem)SwingSearchView.this.results.get(index);
            SwingSearchView.this.navigationView.getReportView().getReportPanel().highlightMatches(item == null?null:item.matches);
         }

      }
   };
   private final MouseListener resultMouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent event) {
         int index = SwingSearchView.this.resultList.locationToIndex(event.getPoint());
         if(index == -1) {
            return;
         }

         // Only a click on the already selected row is handled here. Clicking it does not change
         // the selection, so the selection listener would not fire, and this re-applies its
         // highlight.
         if(index != SwingSearchView.this.resultList.getSelectedIndex()) {
            return;
         }

         Object element = SwingSearchView.this.resultList.getModel().getElementAt(index);
         if(element != null && element instanceof SearchResultItem) {
            SwingSearchView.this.navigationView.getReportView().getReportPanel().highlightMatches(((SearchResultItem)element).matches);
         }

         super.mouseClicked(event);
      }

      public void mouseExited(MouseEvent event) {
         // Clears the tooltip position cached by getToolTipLocation, so the next hover computes a
         // fresh position.
         SwingSearchView.this.resultList.putClientProperty("TOOLTIP_PROPS_KEY", null);
      }
   };
   private final MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent event) {
         int index = SwingSearchView.this.resultList.locationToIndex(event.getPoint());
         if(index > -1) {
            SearchResultItem item = (SearchResultItem)SwingSearchView.this.resultList.getModel().getElementAt(index);
            // Rows with a positive offset get a page tooltip, for example offset 3 shows the page
            // message followed by 3. Any other row, or a point outside every row, clears the
            // tooltip.
            if(item.offset > 0) {
               SwingSearchView.this.resultList.setToolTipText(MessageLookup.getMessage("search.page") + " " + item.offset);
               if(item != SwingSearchView.this.hoveredResult) {
                  SwingSearchView.this.hoveredResult = item;
               }

               return;
            }
         }

         SwingSearchView.this.hoveredResult = null;
         SwingSearchView.this.resultList.setToolTipText(null);
      }
   };
   private final Action closeAction = new AbstractAction(MessageLookup.getMessage("search.close")) {
      public void actionPerformed(ActionEvent event) {
         // Removes the tab whose index is looked up by this panel's component name, and hides the
         // navigation view once it has no tabs left.
         SwingSearchView.this.navigationView.removeNavigationTab(SwingSearchView.this.navigationView.getNavigationTabIndex(SwingSearchView.this.getName()));
         if(SwingSearchView.this.navigationView.getNavigationTabsCount() == 0) {
            SwingSearchView.this.navigationView.setVisible(false);
         }

         if(SwingSearchView.this.searchTask != null) {
            SwingSearchView.this.searchTask.cancel();
         }

         // The shared static model would otherwise keep this closed panel's combo registered as a
         // listener.
         SwingSearchView.searchHistory.removeListDataListener(SwingSearchView.this.searchCombo);
         SwingSearchView.this.removeAll();
      }
   };
   private static final Font resultFont = new Font("Dialog", 0, 12);
   private final ListCellRenderer cellRenderer = new DefaultListCellRenderer() {
      {
         // Plain 12-point font, opaque background and top vertical alignment for every result
         // cell.
         this.setFont(SwingSearchView.resultFont);
         this.setOpaque(true);
         this.setVerticalAlignment(1);
      }

      // only text changes are fired, always with no old value
      protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
         if("text".equals(propertyName)) {
            super.firePropertyChange(propertyName, null, newValue);
         }

      }
   };

   public SwingSearchView(SwingNavigationView navigationView) {
      this.navigationView = navigationView;
      this.init();
   }

   /**
    * Encodes the options as bits: whole word 1, case sensitive 2, regex 4. For example, whole word
    * plus regex gives 5. The page argument is currentPage plus one, so a search that stopped at
    * page 7 continues with 8.
    */
   private void startSearch() {
      int flags = 0;
      if(this.wholeWordOnly) {
         flags |= 1;
      }

      if(this.caseSensitive) {
         flags |= 2;
      }

      if(this.regexEnabled) {
         flags |= 4;
      }

      this.searchTask = new SearchProgress(this.navigationView.getReportView(), this, this.searchText, this.currentPage + 1, flags);
      this.searchTask.startProgress();
   }

   /**
    * Builds the whole panel. It must run before any listener or action fires, since those
    * dereference the components and lists created here.
    */
   private void init() {
      this.setRequestFocusEnabled(true);
      this.setFocusable(true);
      this.repaint();
      this.results = new Vector();
      this.pendingResults = new Vector();
      this.searchInputPanel = new JPanel();
      this.searchInputPanel.setRequestFocusEnabled(true);
      this.searchInputPanel.setFocusable(true);
      this.searchInputPanel.setLayout(new GridBagLayout());
      // One constraints object is reused for every row. Each later add first changes gridy and,
      // for the outer layout, the insets, weight and fill.
      GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 13, 2, new Insets(0, 0, 10, 0), 0, 0);
      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new BoxLayout(labelPanel, 2));
      labelPanel.add(new JLabel(MessageLookup.getMessage("search.word_or_phrase")));
      labelPanel.add(Box.createHorizontalGlue());
      this.searchInputPanel.add(labelPanel, constraints);
      this.searchCombo = new JComboBox(searchHistory);
      this.searchCombo.setEditable(true);
      this.searchCombo.setName("Vtf_SearchInput");
      this.searchCombo.setRequestFocusEnabled(true);
      this.searchCombo.setFocusable(true);
      final JTextComponent editor = (JTextComponent)this.searchCombo.getEditor().getEditorComponent();
      // Enter in the combo editor runs the search directly. The editor may consume the key before
      // the panel's input map binding sees it.
      editor.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent event) {
            if(event.getKeyCode() == 10) {
               SwingSearchView.this.searchAction.actionPerformed(new ActionEvent(event.getSource(), 0, "enter"));
            }

         }
      });
      // Keeps the search button enabled only while the editor holds text. Attribute-only changes
      // do not alter the text, so changedUpdate does nothing.
      editor.getDocument().addDocumentListener(new DocumentListener() {
         public void removeUpdate(DocumentEvent event) {
            String text = editor.getText();
            SwingSearchView.this.searchButton.setEnabled(text != null && text.length() > 0);
         }

         public void insertUpdate(DocumentEvent event) {
            String text = editor.getText();
            SwingSearchView.this.searchButton.setEnabled(text != null && text.length() > 0);
         }

         public void changedUpdate(DocumentEvent event) {
         }
      });
      // Focus is requested after construction so the combo gets it once the panel is showing.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            SwingSearchView.this.setVisible(true);
            SwingSearchView.this.searchCombo.requestFocusInWindow();
         }
      });
      KeyStroke enterKey = KeyStroke.getKeyStroke(10, 0);
      // Condition 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Enter triggers a search from any
      // focused child of the panel.
      this.getInputMap(1).put(enterKey, "enter");
      this.getActionMap().put("enter", this.searchAction);
      constraints.gridy = 1;
      this.searchInputPanel.add(this.searchCombo, constraints);
      this.optionsPanel = new JPanel();
      this.optionsPanel.setLayout(new BoxLayout(this.optionsPanel, 3));
      this.wholeWordBox = new JCheckBox();
      this.wholeWordBox.setName("Vcb_WholeWord");
      this.wholeWordBox.setIconTextGap(10);
      this.wholeWordBox.setText(MessageLookup.getMessage("search.whole_word"));
      this.regexBox = new JCheckBox();
      this.regexBox.setName("Vcb_RegEx");
      this.regexBox.setIconTextGap(10);
      this.regexBox.setText(MessageLookup.getMessage("search.regular_expression"));
      this.caseSensitiveBox = new JCheckBox();
      this.caseSensitiveBox.setName("Vcb_CaseSensitive");
      this.caseSensitiveBox.setIconTextGap(10);
      this.caseSensitiveBox.setText(MessageLookup.getMessage("search.case_sensitive"));
      this.searchButton = new JButton();
      this.searchButton.setHorizontalTextPosition(2);
      this.searchButton.setAction(this.searchAction);
      this.searchButton.setIcon(ViewerUtils.getImageIcon("search.gif"));
      // Sets the initial enabled state, because the document listener only reacts to later edits.
      this.searchButton.setEnabled(editor.getText() != null && editor.getText().length() > 0);
      JPanel wholeWordPanel = new JPanel();
      wholeWordPanel.setLayout(new BoxLayout(wholeWordPanel, 2));
      wholeWordPanel.add(this.wholeWordBox);
      wholeWordPanel.add(Box.createHorizontalGlue());
      JPanel regexPanel = new JPanel();
      regexPanel.setLayout(new BoxLayout(regexPanel, 2));
      regexPanel.add(this.regexBox);
      regexPanel.add(Box.createHorizontalGlue());
      JPanel caseSensitivePanel = new JPanel();
      caseSensitivePanel.setLayout(new BoxLayout(caseSensitivePanel, 2));
      caseSensitivePanel.add(this.caseSensitiveBox);
      caseSensitivePanel.add(Box.createHorizontalGlue());
      JPanel searchButtonPanel = new JPanel();
      searchButtonPanel.setLayout(new BoxLayout(searchButtonPanel, 2));
      searchButtonPanel.add(Box.createHorizontalGlue());
      searchButtonPanel.add(this.searchButton);
      this.optionsPanel.add(wholeWordPanel);
      this.optionsPanel.add(regexPanel);
      this.optionsPanel.add(caseSensitivePanel);
      this.optionsPanel.add(Box.createRigidArea(new Dimension(1, 5)));
      this.optionsPanel.add(searchButtonPanel);
      this.optionsPanel.add(Box.createRigidArea(new Dimension(1, 10)));
      this.optionsPanel.add(new Spacer());
      constraints.gridy = 2;
      this.searchInputPanel.add(this.optionsPanel, constraints);
      // The tooltip is placed at the top edge of the hovered cell, 3 pixels right of the cursor.
      // If that would cross the right edge it goes to the left instead. For example, with width
      // 200, tip width 80 and cursor x 150, 150 > 117, so x becomes 150 - 83 = 67.
      this.resultList = new JList() {
         // the tooltip location is cached per list index so it does not jump while the mouse moves
         public Point getToolTipLocation(MouseEvent event) {
            Point point = event.getPoint();
            int index = SwingSearchView.this.resultList.locationToIndex(point);
            if(index == -1) {
               SwingSearchView.this.resultList.putClientProperty("TOOLTIP_PROPS_KEY", null);
               return null;
            } else {
               // The cached array holds list index, x and y. The same index reuses the stored
               // point.
               int[] props = (int[])SwingSearchView.this.resultList.getClientProperty("TOOLTIP_PROPS_KEY");
               if(props != null && props[0] == index) {
                  return new Point(props[1], props[2]);
               } else {
                  Rectangle cellBounds = SwingSearchView.this.resultList.getCellBounds(index, index);
                  String toolTipText = SwingSearchView.this.resultList.getToolTipText();
                  JToolTip toolTip = new JToolTip();
                  toolTip.setTipText(toolTipText);
                  Dimension tipSize = toolTip.getPreferredSize();
                  point.y = cellBounds.y;
                  if(point.x > this.getWidth() - tipSize.width - 3) {
                     point.x -= tipSize.width + 3;
                  } else {
                     point.x += 3;
                  }

                  SwingSearchView.this.resultList.putClientProperty("TOOLTIP_PROPS_KEY", new int[]{index, point.x, point.y});
                  return point;
               }
            }
         }
      };
      this.resultList.setFont(this.resultList.getFont().deriveFont(0));
      this.resultList.setName("Vli_resultList");
      // Single selection, so the selection listener and getSelectedMatches deal with at most one
      // result.
      this.resultList.setSelectionMode(0);
      this.resultList.addListSelectionListener(this.selectionListener);
      this.resultList.addKeyListener(this.keyListener);
      this.resultList.addMouseListener(this.resultMouseListener);
      this.resultList.addMouseMotionListener(this.mouseMotionListener);
      this.resultList.setCellRenderer(this.cellRenderer);
      // Cell size is computed from this fixed prototype string rather than by measuring every
      // result item.
      this.resultList.setPrototypeCellValue("123-45-6789");
      this.resultScroll = new JScrollPane(this.resultList);
      this.resultScroll.setHorizontalScrollBarPolicy(30);
      this.buttonPanel = new JPanel();
      this.continueButton = new JButton();
      this.continueButton.setHorizontalTextPosition(2);
      this.continueButton.setAction(this.continueAction);
      this.continueButton.setIcon(ViewerUtils.getImageIcon("next.gif"));
      this.continueButton.setEnabled(false);
      this.closeButton = new JButton();
      this.closeButton.setAction(this.closeAction);
      this.closeButton.setIcon(ViewerUtils.getImageIcon("delete.gif"));
      this.buttonPanel.add(this.continueButton, "West");
      this.buttonPanel.add(this.closeButton, "East");
      // The outer grid has three rows: input and options, the result list, and the button row.
      // Only the list row has vertical weight and fills both ways, so it takes all extra height.
      this.setLayout(new GridBagLayout());
      constraints.gridy = 0;
      constraints.insets = new Insets(10, 10, 0, 10);
      this.add(this.searchInputPanel, constraints);
      ++constraints.gridy;
      constraints.weighty = 1.0D;
      constraints.fill = 1;
      constraints.insets = new Insets(0, 10, 0, 10);
      this.add(this.resultScroll, constraints);
      ++constraints.gridy;
      constraints.weighty = 0.0D;
      constraints.fill = 2;
      constraints.insets = new Insets(0, 10, 10, 10);
      this.add(this.buttonPanel, constraints);
      // Registers the listener that discards results once the report reports a newer timestamp.
      this.navigationView.getReportView().addPropertyChangeListener(new SwingSearchView.TimestampListener());
   }

   /**
    * Only buffers the hit. Nothing is shown until endSearch runs.
    */
   public void addSearchResult(String header, String detail, String footer, SearchMatch[] matches) {
      this.pendingResults.add(new SearchResultItem(header, detail, footer, matches));
   }

   /**
    * A page of -1 means the search finished. Any other value is the page where it stopped, which
    * is stored in currentPage for the continue action.
    */
   public void endSearch(int page, long timestamp) {
      final int stoppedPage = page;
      // While the flag is set, a reload call consumes the flag instead of wiping the results, so a
      // timestamp update triggered here does not erase the search. The finally block resets the
      // flag even if the update throws.
      this.ignoreReload = true;

      try {
         this.lastTimestamp = timestamp;
         // When the report panel accepts the new timestamp, older results belong to outdated data
         // and are cleared before the new hits are appended.
         if(this.navigationView.getReportView().getReportPanel().updateTimestamp(timestamp)) {
            this.results.clear();
         }
      } finally {
         this.ignoreReload = false;
      }

      this.results.addAll(this.pendingResults);
      // Status text and button state are changed on the event thread, since this method may be
      // called from the search task.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            String message;
            if(stoppedPage == -1) {
               SwingSearchView.this.continueButton.setEnabled(false);
               // HTML with nobr keeps the status message on one line, with the search text and the
               // result count in bold.
               message = "<html><nobr>" + MessageLookup.getMessage("search.search_finished_for") + " \'<b>" + SwingSearchView.this.searchText + "</b>\'. " + MessageLookup.getMessage("search.found") + " <b>" + SwingSearchView.this.results.size() + "</b> " + MessageLookup.getMessage("search.results") + ".</nobr></html>";
            } else {
               SwingSearchView.this.currentPage = stoppedPage;
               message = "<html><nobr>" + MessageLookup.getMessage("search.search_for") + " \'<b>" + SwingSearchView.this.searchText + "</b>\' " + MessageLookup.getMessage("search.stopped_at_page") + " <b>" + SwingSearchView.this.currentPage + "</b>. " + MessageLookup.getMessage("search.found") + " <b>" + SwingSearchView.this.results.size() + "</b> " + MessageLookup.getMessage("search.results") + ".</nobr></html>";
               SwingSearchView.this.continueButton.setEnabled(true);
            }

            SwingReportView reportView = SwingSearchView.this.navigationView.getReportView();
            reportView.getStatusBar().clearInfoMessage();
            reportView.getReportViewer().getViewerContext().showStatusMessage(reportView, message, false);
            SwingSearchView.this.refreshResults();
         }
      });
   }

   // sets the list data and resets the lead/anchor without firing a selection
   private void refreshResults() {
      // Runs later on the event thread. The list is rebuilt from the results vector, so callers
      // must change results before calling this.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            SwingSearchView.this.resultList.setListData(SwingSearchView.this.results);
            // For a non-empty list, lead and anchor are set to the first row while the selection
            // stays empty.
            if(SwingSearchView.this.results.size() > 0) {
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).setValueIsAdjusting(true);
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).setLeadAnchorNotificationEnabled(false);
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).setAnchorSelectionIndex(0);
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).setLeadSelectionIndex(0);
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).clearSelection();
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).setLeadAnchorNotificationEnabled(true);
               ((DefaultListSelectionModel)SwingSearchView.this.resultList.getSelectionModel()).setValueIsAdjusting(false);
            }

            // Repaints the whole panel, not just the list, so status-dependent parts refresh too.
            SwingSearchView.this.repaint();
         }
      });
   }

   public void showError(Throwable error) {
      this.navigationView.showError(error);
   }

   public RenderData getReportData() {
      return this.reportData;
   }

   /**
    * Only stores the render data returned by getReportData. It does not touch the result lists.
    */
   public void init(RenderData data) {
      this.reportData = data;
   }

   /**
    * A normal reload wipes results and criteria and disables continue. currentPage is left as it
    * was. When ignoreReload is set, that single call only resets the flag.
    */
   public void reload() {
      if(!this.ignoreReload) {
         this.results.clear();
         this.pendingResults.clear();
         this.refreshResults();
         this.continueButton.setEnabled(false);
         this.searchText = "";
         this.caseSensitive = false;
         this.regexEnabled = false;
         this.wholeWordOnly = false;
      } else {
         this.ignoreReload = false;
      }
   }

   /**
    * Resets the criteria and the info message. Already shown results, the list and the continue
    * button are left unchanged.
    */
   public void cancelSearch() {
      this.searchText = "";
      this.caseSensitive = false;
      this.regexEnabled = false;
      this.wholeWordOnly = false;
      this.navigationView.getReportView().getStatusBar().clearInfoMessage();
   }

   public Component getComponent() {
      return this;
   }

   /**
    * Returns the matches of the selected row, or null when no row is selected.
    */
   SearchMatch[] getSelectedMatches() {
      SearchResultItem item = (SearchResultItem)this.resultList.getSelectedValue();
      return item == null?null:item.matches;
   }

   /**
    * Reacts only to "Timestamp" events with a value newer than the last known one, and only while
    * results exist. For example, with lastTimestamp 100 and three results, an event with 120
    * clears them and stores 120. With no results, lastTimestamp stays 100.
    */
   class TimestampListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent event) {
         if(event.getPropertyName().equals("Timestamp")) {
            long timestamp = ((Long)event.getNewValue()).longValue();
            if(timestamp > SwingSearchView.this.lastTimestamp && SwingSearchView.this.results.size() > 0) {
               SwingSearchView.this.results.clear();
               SwingSearchView.this.refreshResults();
               SwingSearchView.this.searchText = "";
               SwingSearchView.this.lastTimestamp = timestamp;
               // Tells the user that the list was emptied because the report changed, not because
               // nothing matched.
               SwingSearchView.this.navigationView.getReportView().getStatusBar().setInfoMessage(MessageLookup.getMessage("search.search_results_out_of_date"));
            }
         }

      }
   }
}
