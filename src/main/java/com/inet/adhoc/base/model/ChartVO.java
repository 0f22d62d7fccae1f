package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Chart settings of a report; chart type, dataset state and sums are never null through the
 * setters.
 */
public class ChartVO extends VO implements IEmptyCheck, IDiffConsumer {

public static final ChartType DEFAULT_CHART_TYPE = ChartType.Bar_2D;
public static final DatasetState DEFAULT_DATASET_STATE = DatasetState.State_For_One_Group;

public enum ChartType 
{
    Bar_2D,
    Bar_2D_Stacked,
    Bar_2D_Percent,
    Bar_3D,
    Bar_3D_Stacked,
    Bar_3D_Percent,
    Line,
    Line_Stacked,
    Line_Percent,
    Line_Marker,
    Line_Marker_Stacked,
    Line_Marker_Percent,
    Area_2D_Stacked,
    Area_2D_Percent,
    Area_3D_Stacked,
    Area_3D_Percent,
    Pie_2D, 
    Pie_3D,
    Ring_2D,
    Ring_3D;
    
    public static ChartType[] getBarTypes()
    {
        return new ChartType[] { Bar_2D, Bar_2D_Stacked, Bar_2D_Percent, Bar_3D, Bar_3D_Stacked, Bar_3D_Percent };
    }
    
    public static ChartType[] getLineTypes()
    {
        return new ChartType[] { Line, Line_Stacked, Line_Percent, Line_Marker, Line_Marker_Stacked, Line_Marker_Percent };
    }
    
    public static ChartType[] getAreaTypes()
    {
        return new ChartType[] { Area_2D_Stacked, Area_2D_Percent, Area_3D_Stacked, Area_3D_Percent };
    }
    
    public static ChartType[] getPieTypes()
    {
        return new ChartType[] { Pie_2D, Pie_3D, Ring_2D, Ring_3D };
    }
}


public enum DatasetState
{
    State_For_All_Records,
    State_For_Each_Record,
    State_For_One_Group,
    State_For_Two_Groups;
    
    public final String getI18nKey()
    {
        return "ChartDataset." + this.name();
    }
}



/** the type of chart. */
private ChartType chartType;

/** the state of the dataset. */
private DatasetState datasetState;

/** the category. */
private GroupVO category;

/** the series. */
private GroupVO series;

/** the summaries of value of the dataset. */
private List<SumVO> sums = new ArrayList<SumVO>();


private boolean horizontal;


/**
 * Starts as a vertical 2D bar chart for one group.
 */
public ChartVO() 
{
    setChartType(DEFAULT_CHART_TYPE);
    setDatasetState(DEFAULT_DATASET_STATE);
    horizontal = false;
}

/**
 * Gets the dataset state.
 *
 * @return the datasetState
 *
 * @see #setDatasetState(DatasetState)
 */
public DatasetState getDatasetState()
{
    return datasetState;
}

/**
 * Sets a new dataset state.
 *
 * @param datasetState
 *        the new {@link DatasetState} to set
 * @throws IllegalArgumentException
 *         when <code>datasetState</code> is <code>null</code>
 * @see #getDatasetState()
 */
public void setDatasetState(DatasetState datasetState)
{
    if (datasetState == null)
    {
        throw new IllegalArgumentException("Parameter 'datasetState' is null");
    }
    
    this.datasetState = datasetState;
}

/**
 * Gets the category group, or <code>null</code> if none specified.
 *
 * @return the category
 *
 * @see #setCategory(GroupVO)
 */
public GroupVO getCategory()
{
    return category;
}

/**
 * Sets a new category group, or <code>null</code> to not set one.
 *
 * @param category
 *        the new {@link GroupVO} to set
 * @see #getCategory()
 */
public void setCategory(GroupVO category)
{
    this.category = category;
}

/**
 * Gets the series group, or <code>null</code> if none specified.
 *
 * @return the series
 *
 * @see #setSeries(GroupVO)
 */
public GroupVO getSeries()
{
    return series;
}

/**
 * Sets a new series group, or <code>null</code> to not set one.
 *
 * @param series
 *        the new {@link GroupVO} to set
 * @see #getSeries()
 */
public void setSeries(GroupVO series)
{
    this.series = series;
}

/**
 * Gets the sums.
 *
 * @return the sums
 */
public List<SumVO> getSums()
{
    return sums;
}

/**
 * Sets the sums.
 *
 * @param sums
 *        the sums to set
 * @throws IllegalArgumentException
 *         when <code>sums</code> is <code>null</code>
 */
public void setSums(List<SumVO> sums)
{
    if (sums == null)
    {
        throw new IllegalArgumentException("Parameter 'sums' is null.");
    }
    
    this.sums = sums;
}

/**
 * Gets the chart type.
 *
 * @return the chartType
 *
 * @see #setChartType(ChartType)
 */
public ChartType getChartType()
{
    return chartType;
}

/**
 * Sets a new chart type.
 *
 * @param chartType
 *        the new {@link ChartType} to set
 * @throws IllegalArgumentException
 *         when <code>chartType</code> is <code>null</code>
 * @see #getChartType()
 */
public void setChartType(ChartType chartType)
{
    if (chartType == null)
    {
        throw new IllegalArgumentException("Parameter 'chartType' is null");
    }
    
    this.chartType = chartType;
}

public boolean isHorizontal() {
    return horizontal;
}

public void setHorizontal(boolean horizontal) { this.horizontal = horizontal; }

/** {@inheritDoc} */
@Override
public ChartVO copy() 
{
    // Enums and the flag are shared; groups and sums are copied so changes to the copy leave this
    // one untouched.
    ChartVO copy = new ChartVO();
    copy.chartType = chartType;
    copy.datasetState = datasetState;
    copy.category = category == null ? null : category.copy();
    copy.series = series == null ? null : series.copy();
    copy.sums = AHBaseUtils.copy(sums);
    copy.horizontal = horizontal;
    return copy;
}

/** {@inheritDoc} */
@Override
public boolean equals(Object object) 
{
    if (!(object instanceof ChartVO)) 
    {
        return false;
    }
    
    // no null check needed
    ChartVO other = (ChartVO) object;
    // Category and series may be null on either side; sums is assumed non-null.
    if (datasetState != other.datasetState || 
        chartType != other.chartType ||
        !(category == null ? other.category == null : category.equals(other.category)) ||
        !(series == null ? other.series == null : series.equals(other.series)) || 
        !sums.equals(other.sums) ||
        other.horizontal != horizontal)
        
    {
        return false;
    }
    return true;
}

/** {@inheritDoc} */
@Override
public Element getXMLElement(Document doc, Locale locale) 
{
    Element chartRoot = doc.createElement(AdHocXmlTag.Chart.name());
    // Enum names are stored so readXMLElement can restore them with valueOf.
    chartRoot.setAttribute(AdHocXmlAttribute.datasetState.name(), String.valueOf(datasetState));
    chartRoot.setAttribute(AdHocXmlAttribute.chartType.name(), String.valueOf(chartType));
    chartRoot.setAttribute(AdHocXmlAttribute.horizontal.name(), String.valueOf(horizontal));
    
    // category
    if (category != null) 
    {
        Element categoryElement = doc.createElement(AdHocXmlTag.Category.name());
        categoryElement.appendChild(category.getXMLElement(doc, locale));
        chartRoot.appendChild(categoryElement);
    }
    
    // series
    if (series != null) 
    {
        Element seriesElement = doc.createElement(AdHocXmlTag.Series.name());
        seriesElement.appendChild(series.getXMLElement(doc, locale));
        chartRoot.appendChild(seriesElement);
    }
    
    // sums
    for (SumVO sum : sums) 
    {
        chartRoot.appendChild(sum.getXMLElement(doc, locale));
    }
    
    return chartRoot;
}

/** {@inheritDoc} */
@Override
public void readXMLElement(Element element) 
{
    // dataset state
    datasetState = DatasetState.valueOf(element.getAttribute(AdHocXmlAttribute.datasetState.name()));
    // A missing or unknown attribute makes valueOf throw.
    chartType = ChartType.valueOf(element.getAttribute(AdHocXmlAttribute.chartType.name()));
    // A missing attribute reads as false.
    horizontal = Boolean.parseBoolean(element.getAttribute(AdHocXmlAttribute.horizontal.name()));
    
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) 
    {
        // Every child must be an element; whitespace text nodes make this cast fail.
        Element ele = (Element) nodes.item(i);
        
        // category
        if (ele.getNodeName().equals(AdHocXmlTag.Category.name())) 
        {
            category = new GroupVO();
            // The wrapped group element must be the first child, matching what getXMLElement
            // writes.
            Element catElement = (Element) ele.getChildNodes().item(0);
            category.readXMLElement(catElement);
        }
        
        // series
        else if (ele.getNodeName().equals(AdHocXmlTag.Series.name())) 
        {
            series = new GroupVO();
            Element seriesElement = (Element) ele.getChildNodes().item(0);
            series.readXMLElement(seriesElement);
        }
        
        // sum
        else if (ele.getNodeName().equals(AdHocXmlTag.Sum.name())) 
        {
            SumVO sum = new SumVO();
            sum.readXMLElement(ele);
            // Sums are appended, not replaced, so reading into a chart that already has sums keeps
            // the old ones.
            sums.add(sum);
        }
    }
}

/**
 * Validates this chart dataset
 *
 * @return true if chart has a valid configuration
 */
public boolean isValid() 
{
    boolean ok = true;
    
    // One group needs a category and at least one sum; two groups need category, series and
    // exactly one sum; the rest need at least one sum.
    switch (datasetState) {        
        case State_For_One_Group:
            if (category == null || sums.size() == 0) {
                ok = false;
            }
            break;
        
        case State_For_Two_Groups:
            if (category == null || series == null || sums.size() != 1) {
                ok = false;
            }
            break;
            
        default:
            if (sums.size() == 0) {
                ok = false;
            }
    }
    
    return ok;
}

/** {@inheritDoc} */
@Override
public List<VO> getReferencedVOs() 
{
    List<VO> referencedVOs = new ArrayList<VO>();
    
    if (category != null) 
    {
        referencedVOs.add(category);
    }
    
    if (series != null) 
    {
        referencedVOs.add(series);
    }
    
    referencedVOs.addAll(sums);
    
    return referencedVOs;
}

/** {@inheritDoc} */
@Override
public List<VO> notifyRemoval(List<? extends VO> toRemove) 
{
    // Always returns null, so a chart never asks to be removed itself; only its parts are dropped.
    if (toRemove == null || toRemove.size() == 0) 
    {
       return null;
    }
    
    if (category != null) 
    {
        if (category.notifyRemoval(toRemove) != null) 
        {
            category = null;
        }
    }
    
    if (series != null) 
    {
        if (series.notifyRemoval(toRemove) != null) 
        {
            series = null;
        }
    }
    
    if (sums != null && sums.size() > 0) 
    {
        // Runs backwards so removing an entry does not shift the ones still to be checked.
        for (int i = sums.size() - 1; i >= 0; i--) 
        {
            SumVO sum = sums.get(i);
            if (sum.notifyRemoval(toRemove) != null) 
            {
                sums.remove(i);
            }
        }
    }
    
    return null;
}

@Override
public boolean isEmpty() {
    // Unlike isValid, two groups count as filled with any number of sums above zero.
    if (datasetState == DatasetState.State_For_One_Group) {
        // category + 1 or more sums
        return sums == null || sums.size() == 0 || category == null;
    } else if (datasetState == DatasetState.State_For_Two_Groups) {            
        // category and series + 1 or more sums
        return sums == null || sums.size() == 0 || category == null || series == null;
        
    } else {
        // 1 or more sums
        return sums == null || sums.size() == 0;
    }
}

}
