package com.inet.viewer.widgets;

import com.inet.viewer.ReportView;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.i18n.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComboBox;

/**
 * An editable combo box for choosing the zoom level of a report view.
 */
public class ZoomComboBox extends JComboBox implements ItemListener, PropertyChangeListener {
  /**
   * These are percentages. They take indices 0 to 7, and the three special items follow at 8, 9
   * and 10.
   */
  public static final int[] ZOOM_LEVELS = new int[] { 400, 200, 150, 100, 75, 50, 25, 10 };

  private ReportView reportView;

  private boolean selectionEventsDisabled = false;

  private boolean updatingZoom = false;

  /**
   * Creates a zoom combo box with all its values.
   */
  public ZoomComboBox() {
    buildUi();
  }

  /**
   * Builds up the combo box.
   */
  void buildUi() {
    for (int i = 0; i < ZOOM_LEVELS.length; i++) {
      addItem(new ZoomItem(ZOOM_LEVELS[i]));
    }
    setEditable(true);
    // A special item's value (1, 2 or 3) is passed as the automatic zoom type. Type 0 means an
    // explicit factor is used.
    addItem(new ZoomItem(Messages.getMsg("zoomBox.pageWidth"), 1));
    addItem(new ZoomItem(Messages.getMsg("zoomBox.pageHeight"), 2));
    addItem(new ZoomItem(Messages.getMsg("zoomBox.wholePage"), 3));
    // Index 3 is 100%. It is selected before the item listener is added, so no zoom change fires
    // while reportView is still unset.
    setSelectedIndex(3);
    addItemListener(this);
    // 11 rows is 8 levels plus 3 special items, so the whole list shows without scrolling.
    setMaximumRowCount(11);
    setToolTipText(Messages.getMsg("zoomBox.zoomLevel"));
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
   */
  @Override
  public void itemStateChanged(ItemEvent arg0) {

    // selectionEventsDisabled suppresses the selection that setEnabled makes itself.
    if (arg0.getStateChange() == ItemEvent.SELECTED && !selectionEventsDisabled) {
      NumberFormat format = NumberFormat.getNumberInstance();
      if (getSelectedItem() instanceof ZoomItem) {
        ZoomItem zoomItem = (ZoomItem) getSelectedItem();
        // This suppresses the resulting "ZoomFactor" property change in propertyChange, so the
        // chosen item is not replaced by formatted percent text.
        updatingZoom = true;
        try {
          if (zoomItem.isSpecial()) {
            reportView.setAutomaticZoomType(zoomItem.getValue());
          } else {
            reportView.setAutomaticZoomType(ReportView.ZOOM_MANUAL);
            reportView.setZoomFactor((float) (zoomItem.getValue() / 100.0));
          }
        } finally {
          updatingZoom = false;
        }
      } else {
        // Typed text is parsed with the locale number format, which stops at the first non-number
        // character. For example, "125%" parses as 125, giving a factor of 1.25.
        String stringZoom = getSelectedItem().toString();
        try {
          Number num = format.parse(stringZoom);
          reportView.setAutomaticZoomType(ReportView.ZOOM_MANUAL);
          reportView.setZoomFactor((float) (num.floatValue() / 100.0));
          // This replaces the typed text with the formatted factor, for example 1.25 becomes
          // "125%".
          refreshZoom(reportView);
        } catch (ParseException e1) {
          // ignore parsing error
        } catch (Exception e) {
          ViewerUtils.printStackTrace(e);
        }
      }
    }
  }

  /**
   * This is the way to make the viewer synchronize the current zoom factor
   *
   * @param reportview
   *            The report who's zoom factor should be shown.
   */
  public synchronized void refreshZoom(ReportView reportview) {
    this.reportView = reportview;
    if (this.reportView != null) {
      // The percent format multiplies by 100. For example, 0.755 becomes "75.5%".
      NumberFormat format = NumberFormat.getPercentInstance();
      format.setMinimumFractionDigits(0);
      format.setMaximumFractionDigits(2);
      // Avoid calling the event-stuff
      removeItemListener(this);
      setSelectedItem(format.format(reportView.getZoomFactor()));
      addItemListener(this);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.swing.JComponent#setEnabled(boolean)
   */
  @Override
  public void setEnabled(boolean arg0) {
    super.setEnabled(arg0);

    this.setFocusable(false);
    selectionEventsDisabled = true; // Just disable selection events, not all events
    try {
      if (arg0) {
        refreshZoom(this.reportView);
      } else {
        removeItemListener(this);
        setSelectedItem(""); 
        addItemListener(this);
      }
    } finally {
      selectionEventsDisabled = false;
    }
    this.setFocusable(true);
  }

  /**
   * {@inheritDoc}
   *
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(PropertyChangeEvent arg0) {
    // Changes made through this box's own selection are ignored (see updatingZoom).
    if (arg0.getPropertyName().equals("ZoomFactor") && !updatingZoom) {
      refreshZoom(reportView);
    }
  }

  /**
   * Represents a zoom factor. Can be either a special value or any other value.
   */
  class ZoomItem {
    private int value;

    private boolean special = false;

    String description;

    /**
     * Constructs a Standard-ZoomItem.
     *
     * @param value
     */
    public ZoomItem(int value) {
      setValue(value);
      setSpecial(false);
    }

    /**
     * Constructs a special ZoomItem.
     *
     * @param description
     * @param value
     */
    public ZoomItem(String description, int value) {
      this.description = description;
      setValue(value);
      setSpecial(true);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      // The combo box displays this text. Standard items show as "75%", and special items show
      // their description.
      if (!isSpecial()) {
        return getValue() + "%";
      }
      return description;
    }

    void setValue(int value) {
      this.value = value;
    }

    int getValue() {
      return value;
    }

    void setSpecial(boolean special) {
      this.special = special;
    }

    boolean isSpecial() {
      return this.special;
    }
  }
}
