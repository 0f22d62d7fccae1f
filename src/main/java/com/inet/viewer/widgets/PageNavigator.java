/*
 * A panel with an editable current-page field and a read-only "/ total" field that lets the user
 * jump to a page of the viewer's current report view. Callers push state in through setTotalPages
 * and setCurrentPage. Both store the value but write text only while the panel is enabled, and
 * setEnabled rewrites or clears both fields from the stored values. Pressing Enter in the page
 * field goes through actionPerformed, which either navigates or restores the stored page; losing
 * focus resyncs the field from the report view.
 */
package com.inet.viewer.widgets;

import com.inet.viewer.ReportView;
import com.inet.viewer.ReportViewer;
import com.inet.viewer.i18n.MessageBundle;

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
 * This class describes navigation between the pages of the report
 * 
 * @see ReportView
 * 
 */
public class PageNavigator extends JPanel implements ActionListener {
	/**
	 * Last page pushed in by a caller; 0 until setCurrentPage is called.
	 */
	private int currentPage = 0;
	private int totalPages;
	/**
	 * Kept so that setEnabled can render the "+" marker again.
	 */
	private boolean pageLimitExceeded;
	private JTextField VtxtCurrentPage = new JTextField();
	private JTextField VtxtTotalPages = new JTextField();

	/**
	 * Report viewer
	 */
	private ReportViewer Oviewer;

	/**
	 * Default constructor 
	 * @param viewer Report viewer
	 */
	public PageNavigator(ReportViewer viewer) {
		Oviewer = viewer;
		init();
	}

	/**
	 * Panel initialization
	 *
	 */
	void init() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createLoweredBevelBorder());
		VtxtCurrentPage.setMinimumSize(new Dimension(40, 20));
		VtxtCurrentPage.setPreferredSize(new Dimension(40, 20));
		VtxtCurrentPage.setHorizontalAlignment(JTextField.TRAILING);
		VtxtCurrentPage.addActionListener(this);
		VtxtCurrentPage.setName("Vtf_currentPage");
		VtxtCurrentPage.setToolTipText(MessageBundle.getMsg("actions.current_page"));
		
		VtxtCurrentPage.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {}
			@Override
			public void focusLost(FocusEvent arg0) {
				// Drops any uncommitted edit when focus leaves by showing the page the report view
				// reports; if no report view is current, the field keeps its text.
				ReportView r = Oviewer.getCurrentReportView();
				if (r!=null)
					setCurrentPage(r.getCurrentPage());
			}
		});

		VtxtTotalPages.setBorder(null);
		VtxtCurrentPage.setBorder(null);
		
		VtxtTotalPages.setMinimumSize(new Dimension(40, 20));
		VtxtTotalPages.setPreferredSize(new Dimension(40, 20));
		VtxtTotalPages.setHorizontalAlignment(JTextField.LEADING);
		// The total field is never typed into; it takes the page field's background, and below it
		// gets the page field's mouse listeners, so the two fields look and react like one box.
		VtxtTotalPages.setFocusable(false);
		VtxtTotalPages.setBackground(VtxtCurrentPage.getBackground());
		VtxtCurrentPage.setOpaque(false);
		VtxtTotalPages.setOpaque(false);
		VtxtTotalPages.setName("Vtf_totalPages");
		VtxtTotalPages.setToolTipText(MessageBundle.getMsg("actions.total_pages"));
		
		// Copies only the listeners registered on the page field at this point; any added later
		// are not shared.
		MouseListener[] l = VtxtCurrentPage.getMouseListeners();
		for (int i = 0; i < l.length; i++) {
			VtxtTotalPages.addMouseListener(l[i]);
		}
		
		// Column 0 holds the current page and column 1 the total; zero weights keep both at their
		// 40x20 preferred size.
		GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0);

		GridBagConstraints gbc2 = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);

		add(VtxtCurrentPage, gbc1);
		add(VtxtTotalPages, gbc2);
		// Starts disabled, so both fields stay blank until enabled.
		setEnabled(false);
		setBackground(Color.WHITE);
	}

	/**
	 * Defines the total number of pages in the report
	 *
	 */

	public void setTotalPages(int n_totalPages, boolean limitExceeded) {
		totalPages = n_totalPages;
		pageLimitExceeded = limitExceeded;
		if (isEnabled()) {
			String t;
			// Integer.MAX_VALUE means the total is unknown and renders as "/ " with no number;
			// e.g. 12 pages with limitExceeded gives "/ 12+".
			if (n_totalPages != Integer.MAX_VALUE)
				t="/ " + totalPages;
			else
				t="/ ";
			if (limitExceeded) { t+="+";
				VtxtTotalPages.setToolTipText(MessageBundle
						.getMsg("PageLimitExceeded"));
			}
			
			VtxtTotalPages.setText(t);
		}

	}

	/**
	 * Defines current page number in the report 
	 *
	 */
	public void setCurrentPage(int n_currentPage) {
		currentPage = n_currentPage;
		if (isEnabled())
			VtxtCurrentPage.setText(currentPage + "");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String page = VtxtCurrentPage.getText();
		try {
			// Only 1..totalPages navigates; with 10 pages, "11", "0" or "abc" put the stored
			// current page back into the field instead.
			int p = Integer.parseInt(page);
			if (p <= totalPages && p > 0) {
				Oviewer.getCurrentReportView().goToPage(p);
			} else {
				VtxtCurrentPage.setText(currentPage + "");
			}
		} catch (NumberFormatException nfe) {
			VtxtCurrentPage.setText(currentPage + "");
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		VtxtCurrentPage.setEnabled(enabled);
		VtxtTotalPages.setEnabled(enabled);
		// Disabling blanks both fields. Enabling rewrites them from stored values through
		// setTotalPages, whose text branch runs because super.setEnabled has already made
		// isEnabled true.
		VtxtCurrentPage.setText((enabled) ? currentPage + "" : "");
		if (enabled)
			setTotalPages(totalPages, pageLimitExceeded);
		else
			VtxtTotalPages.setText("");
		
	}

}
