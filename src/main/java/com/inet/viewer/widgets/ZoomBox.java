/*
 * An editable combo box that both sets and mirrors the zoom of a ReportView. It lists eight fixed
 * percentages followed by three automatic modes. Picking an item or typing a number pushes a zoom
 * into the view through itemStateChanged, while setReportView and propertyChange write the view's
 * factor back as a percent string. Those write-backs detach the item listener, and the flags
 * updating and applyingZoom also keep the two directions from triggering each other. A view must
 * be set before user selections arrive, because itemStateChanged uses reportView directly.
 */
package com.inet.viewer.widgets;

import com.inet.viewer.ReportView;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComboBox;

/**
 * This class describes a combobox for the zoom level selection
 *
 */
public class ZoomBox extends JComboBox implements ItemListener, PropertyChangeListener {

    /**
     * Percent values; item.getValue() / 100.0 turns them into factors, e.g. 150 becomes 1.5.
     */
    public static final int[] zoomLevels = { 400, 200, 150, 100, 75, 50, 25, 10 };
    // Array with all possible zoom values

    private ReportView reportView;

    private boolean updating; // is this zoombox updating the reportview by itself

    private boolean applyingZoom; // is this zoombox applying the zoom value to the reportview

    public ZoomBox() {
        init();
    }


    void init() {
        for (int i = 0; i < zoomLevels.length; i++) {
            addItem( new ZoomItem( zoomLevels[i] ) );
        }
        setEditable(true);
        // automatic zoom types: 1 = page width, 2 = page height, 3 = whole page
        addItem( new ZoomItem( MessageBundle.getMsg("zoomBox.pageWidth"), 1 ) );
        addItem( new ZoomItem( MessageBundle.getMsg("zoomBox.pageHeight"), 2 ) );
        addItem( new ZoomItem( MessageBundle.getMsg("zoomBox.wholePage"), 3 ) );
        // Index 3 is the 100% entry.
        setSelectedIndex(3);
        addItemListener(this);
        // Tall enough to show the eight levels and three modes without scrolling.
        setMaximumRowCount(zoomLevels.length + 3);
        setToolTipText(MessageBundle.getMsg("zoomBox.zoomLevel"));
    }


    @Override
    public void itemStateChanged(ItemEvent e) {
        // DESELECTED events and selections made while setEnabled runs (updating is true) are
        // ignored.
        if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            if (getSelectedItem() instanceof ZoomItem) {
                ZoomItem item = (ZoomItem) getSelectedItem();
                // While set, propertyChange does not rewrite the selection as the view reacts;
                // finally clears it even if the view throws.
                applyingZoom = true;
                try {
                    if (item.isSpecial() == true)
                        // special automatic zoom types
                        reportView.setAutomaticZoomType( item.getValue() );
                    else {
                        reportView.setAutomaticZoomType( ReportView.ZOOM_MANUAL );
                        reportView.setZoomFactor( (float) (item.getValue() / 100.0) );
                    }
                } finally {
                    applyingZoom = false;
                }
            } else { // set a custom zoom factor
                // Typed text arrives as a String. The locale number format reads the leading
                // number and stops at the first character it cannot parse, so "120%" yields 120,
                // i.e. factor 1.2.
                String s = getSelectedItem().toString();
                try {
                    Number n = nf.parse( s );
                    reportView.setAutomaticZoomType( ReportView.ZOOM_MANUAL );
                    reportView.setZoomFactor( (float) (n.floatValue() / 100.0) );
                    // Replaces the typed text with the view's formatted factor.
                    setReportView( reportView ); // refresh the displayed zoom value
                } catch (ParseException ex) {
                    // it is ok, just don't apply the zoom factor
                } catch (Exception e2) {
                    ViewerUtils.printStackTrace(e2);
                }
            }

        }
    }


    public synchronized void setReportView(ReportView view) {
        reportView = view;
        if (reportView != null) {
            // The percent format multiplies by 100, e.g. factor 1.5 shows as 150% and 0.33333 as
            // 33.33%, with separators following the default locale.
            NumberFormat df = NumberFormat.getPercentInstance();
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(2);
            // Detaching the listener keeps this write-back from reaching itemStateChanged and
            // reapplying the zoom.
            removeItemListener( this );
            setSelectedItem( df.format( reportView.getZoomFactor() ) );
            addItemListener( this );
        }

    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setFocusable(false);
        // updating blocks itemStateChanged while enabling refreshes the text from the view or
        // disabling blanks it.
        updating = true;
        try {
            if (enabled)
                setReportView( reportView );
            else {
                removeItemListener( this );
                setSelectedItem( "" );
                addItemListener( this );
            }
        } finally {
            updating = false;
        }
        setFocusable(true);
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only ZoomFactor changes trigger a refresh, and only those this box did not start itself.
        if (evt.getPropertyName().equals("ZoomFactor") && !applyingZoom) {
            setReportView(reportView);
        }
    }
    /*
     * An object describing a zoom level.
     */
    class ZoomItem {
        /**
         * A percentage for plain items, or the mode code 1, 2 or 3 for special items.
         */
        private int value;

        private boolean special = false;

        String description;


        public ZoomItem(int v) {
            setValue( v );
            setSpecial( false );
        }


        public ZoomItem(String d, int v) {
            description = d;
            setValue( v );
            setSpecial( true );
        }


        @Override
        public String toString() {
            // The combo shows this text, "value%" for plain items or the description for special
            // ones.
            if (!isSpecial())
                return getValue() + "%";
            else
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
            return special;
        }
    }
}
