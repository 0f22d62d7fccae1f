package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.DatasetFactory;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiskretNumberAxis;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.ChartUtil;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the base class for standard plots : those who share a common category axis and a data axis.
 * The base class takes care of defining and managing the category and data axes. The base class does not
 * actually plot any data but serves as a base form which other plots with a standard axis structure can
 * inherit from.
 */
public abstract class StandardPlot extends AbstractPlot {

    private StandardDataset dataset;

    private BaseAxis categoryAxis;

    private DiskretNumberAxis dataAxis;


    /**
     * Gets the dataset used by this plot.
     *
     * @return The dataset to use by this plot; might return
     * <code>null</code> though.
     */
    public StandardDataset getDataset() {
        return dataset;
    }

    /**
     * Sets the dataset to use for this plot.
     *
     * @param dataset The dataset to use for this plot
     */
    public void setDataset(StandardDataset dataset) {
        if (dataset == null) {
            throw ChartUtil.nullArgumentException("dataset");
        }
        this.dataset = dataset;
    }


    /**
     * @return The category axis.
     */
    public BaseAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * @param axis The category axis.
     * @throws IllegalArgumentException if axis is null.
     */
    public void setCategoryAxis(BaseAxis axis) {
        if (axis == null) {
            throw ChartUtil.nullArgumentException("categoryAxis");
        }
        this.categoryAxis = axis;
    }

    /**
     * @return The data axis.
     */
    public DiskretNumberAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * @param axis The data axis.
     * @throws IllegalArgumentException if axis is null.
     */
    public void setDataAxis(DiskretNumberAxis axis) {
        if (axis == null) {
            throw ChartUtil.nullArgumentException("dataAxis");
        }
        this.dataAxis = axis;
    }

    /**
     * Gets the style of this plot.
     * @return the chart style of this plot.
     */
    public abstract ChartStyle getStyle();

    /**
     * Refreshes automatically updated titles. The titles are updated only when appropriate
     * properties are set to be automatically updated.
     */
    public void refreshAutoTitles(ChartExtended iConvert) {
        if (dataset != null) {
            String[] title = getDataset().getTitleLabels(getDataset().getDataLabels());
            // Inside a CombinedPlot the header title is not set here; the category and data axis
            // titles are still updated.
            if(!(iConvert.getPlot() instanceof CombinedPlot)) iConvert.getHeaderTitle().setAutoTitle(title[0]);
            // Title indices 0, 2 and 4 name the header, category axis and data axis in turn; the
            // odd indices are not used here.
            getCategoryAxis().getTitle().setAutoTitle(title[2]);
            getDataAxis().getTitle().setAutoTitle(title[4]);
        }
    }


    /**
     * This method returns a list of all the objects which are referenced in this plot and in the data set.
     *
     * @return the list of referenced objects
     */
    public List getReferencedObject() {
        List ref = super.getReferencedObject();
        if (dataset != null) {
            ref.addAll(getDataset().getReferencedObject());
        }
        return ref;
    }

    protected void saveProperties2(PrintWriter w, int tabsQty) {
        super.saveProperties2(w, tabsQty);

        if (dataset != null) {
            // Save the dataset.
            dataset.saveProperties(w, tabsQty);
        }

        // The axes are written unconditionally; a subclass must set both axes before saving, or
        // this throws a NullPointerException.
        categoryAxis.saveProperties(w, tabsQty, "CategoryAxis"); //$NON-NLS-1$
        dataAxis.saveProperties(w, tabsQty, "DataAxis"); //$NON-NLS-1$
    }

    public void readProperties(Element root, ChartExtended chartConvert) {
        super.readProperties(root, chartConvert);

        NodeList nodeList = root.getChildNodes();
        Element el;
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i) instanceof Element) {
                el = (Element)nodeList.item(i);
                // Reading into the existing axes keeps the axis objects and only changes their
                // properties.
                if (el.getNodeName().equals("CategoryAxis")) { //$NON-NLS-1$
                    categoryAxis.readProperties(el);
                }
                if (el.getNodeName().equals("DataAxis")) { //$NON-NLS-1$
                    dataAxis.readProperties(el);
                }
                if (el.getNodeName().equals("Dataset")) {
                    // The cast fails with ClassCastException if the stored dataset is not a
                    // StandardDataset.
                    setDataset((StandardDataset)DatasetFactory.readDataset(el, chartConvert));
                }
            }
        }
    }

}
