package com.inet.viewer.widgets;

import com.inet.viewer.ReportView;
import com.inet.viewer.ReportViewer;
import com.inet.viewer.i18n.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is a panel with two text fields, next to each other.
 * The left (part I) is editable, while the right (part II) is not focusable and
 * displays some other text.<br/>
 * The first field shows the current page of the viewer. Part II
 * displays the total page count, followed by a plus if page count is not final. When part I is
 * edited, the user can type in the desired page and hit enter, the report view will then go
 * to this page or the field is reset to the current page if the page is out of bounds.
 */
public class PageNavigator
  extends JPanel
  implements ActionListener {

  private int maxPage;
  private boolean morePages;
  private int currentPage = 0;
  private JTextField currentPageField = new JTextField();
  private JTextField totalPageField = new JTextField();
  private ReportViewer reportViewer;

  /**
   * Constructor
   *
   * @param reportViewer
   *            The viewer to control.
   */
  public PageNavigator(ReportViewer reportViewer) {
    this.reportViewer = reportViewer;
    buildUi();
  }

  /**
   * Builds and places elements on the panel.
   */
  void buildUi() {
    setLayout(new GridBagLayout());

    setBorder(BorderFactory.createLoweredBevelBorder());

    currentPageField.setMinimumSize(new Dimension(40, 20));
    currentPageField.setPreferredSize(new Dimension(40, 20));

    // Trailing alignment puts the number right next to the "/ " text of the total field.
    currentPageField.setHorizontalAlignment(JTextField.TRAILING);
    currentPageField.addActionListener(this);
    currentPageField.setName("Vtf_currentPage");
    currentPageField.setToolTipText(Messages.getMsg("actions.current_page"));
    currentPageField.addFocusListener(new FocusListener() {
      /**
       * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
       */
      @Override
      public void focusGained(FocusEvent event) {
      }
      /**
       * Reset the currentPage in the PageNavigator. This will set the edited value to the real
       * value, if editing keeps unfinished.
       * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
       */
      @Override
      public void focusLost(FocusEvent event) {
        // Losing focus throws away an unconfirmed edit by restoring the view's real page. Without
        // a current report view, the typed text stays.
        ReportView reportView = reportViewer.getCurrentReportView();
        if (reportView != null){
          setCurrentPage(reportView.getCurrentPage());
        }
      }
    });

    totalPageField.setBorder(null);
    currentPageField.setBorder(null);

    totalPageField.setMinimumSize(new Dimension(40, 20));
    totalPageField.setPreferredSize(new Dimension(40, 20));
    totalPageField.setHorizontalAlignment(JTextField.LEADING);
    totalPageField.setFocusable(false);
    totalPageField.setBackground(currentPageField.getBackground());
    // Both fields are non-opaque, so the white panel background set at the end of buildUi shows
    // through them.
    currentPageField.setOpaque(false);
    totalPageField.setOpaque(false);
    totalPageField.setName("Vtf_totalPages");
    totalPageField.setToolTipText(Messages.getMsg("actions.total_pages"));

    // All MouseListeners of the current page field are also added to the
    // totalPageField, so both fields react to the mouse the same way.
    MouseListener[] children = currentPageField.getMouseListeners();
    for (int i = 0; i < children.length; i++) {
      totalPageField.addMouseListener(children[i]);
    }

    add(currentPageField,
        new GridBagConstraints(0,
                               0,
                               1,
                               1,
                               0,
                               0,
                               GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 0),
                               0,
                               0));
    add(totalPageField,
        new GridBagConstraints(1,
                               0,
                               1,
                               1,
                               0,
                               0,
                               GridBagConstraints.EAST,
                               GridBagConstraints.NONE,
                               new Insets(0, 0, 0, 0),
                               0,
                               0));

    // The panel starts disabled. setEnabled also clears both fields until a report enables it.
    this.setEnabled(false);
    setBackground(Color.WHITE);
  }

  /**
   * Sets the total page count.
   *
   * @param total The total page count.
   * @param hasMorePages If there are more pages.
   */
  public void setTotalPages(int total, boolean hasMorePages) {
    maxPage = total;
    morePages = hasMorePages;
    // While disabled, only maxPage is stored. setEnabled(true) shows it later.
    if (isEnabled()) {
      String shown;
      // Integer.MAX_VALUE is treated as no known count, so only "/ " is shown, plus "+" if more
      // pages follow.
      if (total != Integer.MAX_VALUE) {
        shown = "/ " + maxPage;
      } else {
        shown = "/ ";
      }
      if (hasMorePages) {
        shown += "+";
        totalPageField.setToolTipText(Messages.getMsg("PageLimitExceeded"));
      }
      totalPageField.setText(shown);
    }
  }

  /**
   * Sets the current page. Should only be called by a reportview-event.
   * @param page The actual page.
   */
  public void setCurrentPage(int page) {
    // The page is stored even while disabled, so enabling the panel can show it.
    currentPage = page;
    if (this.isEnabled())
      currentPageField.setText(currentPage + "");
  }

  /**
   *
   * Goes to the page selected, if it's in bounds.
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent arg0) {
    String str = currentPageField.getText();
    try {
      int desiredPage = Integer.parseInt(str);
      // Valid pages are 1 to maxPage inclusive. Anything else, including non-numeric text, puts
      // the stored current page back into the field instead of navigating. If maxPage is
      // Integer.MAX_VALUE, any positive number passes.
      if (desiredPage <= maxPage && desiredPage > 0) { // Out of bounds ?
        reportViewer.getCurrentReportView().goToPage(desiredPage);
      } else {
        currentPageField.setText(currentPage + "");
      }
    } catch (NumberFormatException e) {
      currentPageField.setText(currentPage + "");
    }
  }

  /**
   * Enable/disable all interactive controls.
   *
   * @param enabled
   *            The new state
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    currentPageField.setEnabled(enabled);
    totalPageField.setEnabled(enabled);
    // When disabled, both fields are blank. Enabling refills them from the stored currentPage and
    // maxPage.
    currentPageField.setText(enabled ? currentPage + "" : "");
    if (enabled) {
      setTotalPages(maxPage, morePages);
    } else {
      totalPageField.setText("");
    }
  }

}
