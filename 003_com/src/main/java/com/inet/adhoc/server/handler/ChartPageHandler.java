/*
 * Converts between a report engine's chart element and the ChartVO model behind the chart page.
 * createPage reads the first usable chart into a ChartVO, or uses a blank ChartVO for a new
 * report. fillEngine writes a ChartVO back: it adds a chart when a new report has none, replaces
 * the plot when the style changed while keeping its appearance settings, and rebuilds the dataset
 * from the chosen dataset state, category, series and sums. An invalid ChartVO removes the
 * existing chart. Both directions go through filterCharts, so only a chart whose AbstractPlot
 * style maps to a non-null chart type is read or changed.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.StandardPlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Page handler for the chart page.
 */
public class ChartPageHandler implements PageHandler {

    /**
     * Horizontal offset of a chart created by addChart; it is subtracted twice from the section
     * width so the chart keeps the same margin on the left and right.
     */
    private static final int DEFAULT_X = 50;

    /**
     * Vertical offset of a chart created by addChart.
     */
    private static final int DEFAULT_Y = 50;

    /**
     * Height of a chart created by addChart.
     */
    private static final int DEFAULT_HEIGHT = 4000;

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage(Engine engine, ReportState state) {
        Page chartPage = new Page(PageType.Chart);

        // A new report starts from an empty ChartVO. An existing report is read back from its
        // first usable chart.
        if (state.isNewReport()) {
            ChartVO chartVO = new ChartVO();
            chartPage.setUserChoices(chartVO);

        } else {
            List<Element> elements = PageHandlerUtilities.getElements(engine, Chart2.class);
            List<Element> chartElements = filterCharts(elements);
            // A report with no chart of a mapped style produces no chart page at all.
            if (chartElements.isEmpty()) {
                return null;
            }
            // Only the first matching chart feeds the page; any further charts are ignored.
            Chart2 chart = (Chart2)chartElements.get(0);
            ChartVO chartVO = toChartVO(chart, state.isDataEditable());
            chartPage.setUserChoices(chartVO);
        }

        // The list of fields for choosing category, series and sums is attached only when the data
        // may be edited.
        if (state.isDataEditable()) {
            chartPage.setPageData(PageHandlerUtilities.getAllFields(engine));
        }

        return chartPage;
    }

    /**
     * Keeps, in their original order, the Chart2 elements whose plot style maps to a chart type,
     * so index 0 is the same chart for both createPage and fillEngine.
     */
    private List<Element> filterCharts(List<Element> elements) {
        List<Element> result = new ArrayList<Element>();

        for (Element element : elements) {
            // 42 is the element type of a Chart2
            if (element.getType() != 42) {
                continue;
            }
            // A plot that is not an AbstractPlot, or a style with no mapping, gives null here and
            // the chart is dropped.
            if (getChartType((Chart2)element) != null) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Builds a ChartVO from a chart. When fillDataset is false, only the type and orientation are
     * read and the dataset state falls back to one group.
     */
    private static ChartVO toChartVO(Chart2 chart, boolean fillDataset) {
        ChartVO chartVO = new ChartVO();
        chartVO.setChartType(getChartType(chart));
        // Orientation is stored as a string, so any value other than the horizontal constant reads
        // as vertical.
        chartVO.setHorizontal(chart.getPlotOrientation().equals("PlotOrientation.HORIZONTAL"));
        if (fillDataset) {
            chartVO.setDatasetState(PageHandlerUtilities.getDatasetState(chart));

            Group[] groups = getGroups(chart);

            // The category comes from groups[0] and the series from groups[1]. A one-group dataset
            // therefore gives no series, and any other dataset gives neither.
            if (groups.length > 0) {
                chartVO.setCategory(PageHandlerUtilities.getGroupVO(groups[0]));
            }
            if (groups.length > 1) {
                chartVO.setSeries(PageHandlerUtilities.getGroupVO(groups[1]));
            }

            chartVO.setSums(getSums(chart));
        } else {
            chartVO.setDatasetState(ChartVO.DatasetState.State_For_One_Group);
        }
        return chartVO;
    }

    /**
     * Collects the sums: one SumVO for each data field of a for-all-records dataset, the single
     * data field of a two-groups dataset, and an empty list for any other dataset.
     */
    private static List<SumVO> getSums(Chart2 chart) {
        BaseDataset dataSet = chart.getPlot().getDataset();
        List<SumVO> result = new ArrayList<>();
        if (dataSet instanceof StandardDataset) {
            if (dataSet instanceof ForAllRecordsDataset) {
                ForAllRecordsDataset forAllRecordsDataSet = (ForAllRecordsDataset)dataSet;
                for (int i = 0; i < forAllRecordsDataSet.getDataFieldsCount(); i++) {
                    SumVO sumVO = PageHandlerUtilities.getSumVO(forAllRecordsDataSet.getDataField(i));
                    result.add(sumVO);
                }
            } else if (dataSet instanceof TwoGroupsDataset) {
                SumVO sumVO = PageHandlerUtilities.getSumVO(((TwoGroupsDataset)dataSet).getDataField());
                result.add(sumVO);
            }
        }
        return result;
    }

    /**
     * Returns [category, series] for a two-groups dataset, [category] for a one-group dataset, and
     * an empty array otherwise.
     */
    private static Group[] getGroups(Chart2 chart) {
        BaseDataset dataSet = chart.getPlot().getDataset();
        Group[] groups = {};
        if (dataSet instanceof StandardDataset) {
            if (dataSet instanceof TwoGroupsDataset) {
                TwoGroupsDataset twoGroups = (TwoGroupsDataset)dataSet;

                groups = new Group[2];
                groups[0] = twoGroups.getCategoryGroup();
                groups[1] = twoGroups.getSeriesGroup();

            } else if (dataSet instanceof OneGroupDataset) {
                OneGroupDataset oneGroup = (OneGroupDataset)dataSet;

                groups = new Group[1];
                groups[0] = oneGroup.getCategoryGroup();
            }
        }

        return groups;
    }

    /**
     * Returns null when the plot is not an AbstractPlot; otherwise returns whatever
     * PageHandlerUtilities maps the style to.
     */
    private static ChartVO.ChartType getChartType(Chart2 chart) {
        if (chart.getPlot() instanceof AbstractPlot) {
            return PageHandlerUtilities.getChartType(((AbstractPlot)chart.getPlot()).getStyle());
        }
        return null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine(Engine engine, VO userChoices, ReportState state, PageSettings pageSettings) {
        // A null VO is refused here. The cast below also requires a ChartVO, or it throws
        // ClassCastException.
        if (userChoices == null) {
            throw new IllegalArgumentException("ChartVO may not be null");
        }

        ChartVO chartVO = (ChartVO)userChoices;

        List<Element> elements = PageHandlerUtilities.getElements(engine, Chart2.class);
        Chart2 chart = null;
        List<Element> chartElements = filterCharts(elements);
        if (chartElements.size() != 0) {
            chart = (Chart2)chartElements.get(0);
        }
        // A valid ChartVO creates or updates the chart; an invalid one removes the existing chart.
        if (chartVO.isValid()) {

            if (chart == null) {
                // Without an existing chart, only a new report gets one added; an existing report
                // is returned unchanged.
                if (!state.isNewReport()) {
                    return engine;
                }
                chart = addChart(engine);
            }

            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[AdHoc] set chart properties");
            }

            // Written with the same string constants that toChartVO compares against when reading
            // the orientation back.
            chart.setPlotOrientation(chartVO.isHorizontal() ? "PlotOrientation.HORIZONTAL"
                : "PlotOrientation.VERTICAL");

            // Replace the plot if the chart style has changed
            boolean sameStyle = false;
            ChartStyle chartStyle = PageHandlerUtilities.getChartStyle(chartVO.getChartType());
            // Only an AbstractPlot exposes a style, so any other plot counts as a different style
            // and is replaced.
            if (chart.getPlot() instanceof AbstractPlot) {
                AbstractPlot abPlot = (AbstractPlot)chart.getPlot();
                sameStyle = chartStyle.equals(abPlot.getStyle());
            }
            // The dataset is read before any plot swap, because chart.getPlot() refers to the new
            // plot afterwards and the old dataset is still needed when data is not editable.
            BaseDataset oldDataset = chart.getPlot().getDataset();
            if (!sameStyle) {
                ChartPlot oldPlot = chart.getPlot();
                chart.setPlot(chartStyle.getDefaultPlot());
                // Colors, outline and label settings carry over a style change through
                // copyPlotProperties.
                copyPlotProperties(oldPlot, chart.getPlot());
            }

            // Create the dataset for the chosen dataset state; a dataset that is not editable is
            // kept as the chart already has it
            BaseDataset baseDataset = state.isNewReport() || state.isDataEditable() ? createDataset(chartVO, chart)
                : oldDataset;
            // Only StandardPlot and PiePlot take a dataset here, and only one of the matching kind;
            // a pie state of two groups is rejected before this point.
            if (chart.getPlot() instanceof StandardPlot && baseDataset instanceof StandardDataset) {
                ((StandardPlot)chart.getPlot()).setDataset((StandardDataset)baseDataset);
            } else if (chart.getPlot() instanceof PiePlot && baseDataset instanceof PieDataset) {
                ((PiePlot)chart.getPlot()).setDataset((PieDataset)baseDataset);
            }
        } else {
            // The chart's parent is cast to Section in order to remove the chart.
            if (chart != null) {
                ((Section)chart.getParent()).remove(chart);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[AdHoc] chart removed");
                }
            }
        }

        return engine;
    }

    /**
     * Moves the appearance settings from the old plot to the new one, such as colors, alpha,
     * outline and label and value visibility. Nothing is copied unless both plots are
     * AbstractPlots.
     */
    private void copyPlotProperties(ChartPlot oldPlot, ChartPlot newPlot) {
        if (oldPlot instanceof AbstractPlot && newPlot instanceof AbstractPlot) {
            AbstractPlot oA = (AbstractPlot)oldPlot;
            AbstractPlot nA = (AbstractPlot)newPlot;
            nA.setBackColor(oA.getBackColor());
            nA.setColorSequence(oA.getColorSequence());
            nA.setForegroundAlpha(oA.getForegroundAlpha());
            nA.setItemLabelColor(oA.getItemLabelColor());
            nA.setOutlineColor(oA.getOutlineColor());
            nA.setOutlineStyle(oA.getOutlineStyle());
            nA.setOutlineWidth(oA.getOutlineWidth());
            nA.setShowLabel(oA.isShowLabel());
            nA.setShowValue(oA.isShowValue());
        }
    }

    /**
     * Adds a 2D bar chart to the first section of area RH that has no elements, adding a new
     * section when every section holds elements. For a section width of 10000, the chart sits at
     * 50,50 and is 9900 wide and 4000 high. A ReportException is logged when BaseUtils.ht() allows
     * it, and null is returned.
     */
    private Chart2 addChart(Engine e) {
        Chart2 chart;
        try {
            Section detail = null;
            Area area = e.getArea("RH");
            for (int i = 0; i < area.getSectionCount(); i++) {
                Section s = area.getSection(i);
                Element[] allElements = s.getElements();
                if (allElements.length == 0) {
                    detail = s;
                    break;
                }
            }
            if (detail == null) {
                detail = area.addSection();
            }
            chart = detail.addChart2(BarStyle.BAR2D, DEFAULT_X, DEFAULT_Y, detail.getWidth() - (2 * DEFAULT_X),
                                     DEFAULT_HEIGHT);
        } catch (ReportException ex) {
            chart = null;
            if (BaseUtils.ht()) {
                BaseUtils.c(ex);
            }
        }
        return chart;
    }

    /**
     * Creates a new dataset for the VO's dataset state and fills it from the VO's sums, category
     * and series. fillEngine then attaches it to the plot.
     */
    private BaseDataset createDataset(ChartVO chartVO, Chart2 chart) {
        if (chartVO == null) {
            throw new IllegalArgumentException("Parameter 'vo' is null.");
        }
        if (chart == null) {
            throw new IllegalArgumentException("Parameter 'chart' is null.");
        }

        // Pie and ring types are grouped here so that the two-groups state can be refused for
        // them.
        boolean isPie = chartVO.getChartType() == ChartVO.ChartType.Pie_2D
            || chartVO.getChartType() == ChartVO.ChartType.Pie_3D
            || chartVO.getChartType() == ChartVO.ChartType.Ring_2D
            || chartVO.getChartType() == ChartVO.ChartType.Ring_3D;

        // Check that 'two groups' is not set
        if (isPie && chartVO.getDatasetState() == ChartVO.DatasetState.State_For_Two_Groups) {
            throw new IllegalStateException("The 'two groups' dataset is not proper for a pie or ring chart.");
        }

        // 1. Retrieve Class and create dataset
        BaseDataset baseDataset = null;
        // At most one of these four checks matches. A state outside them leaves baseDataset null,
        // and a for-each-record dataset gets no fields set below.
        if (chartVO.getDatasetState() == ChartVO.DatasetState.State_For_All_Records) {
            baseDataset = new ForAllRecordsDataset(chart);
        }
        if (chartVO.getDatasetState() == ChartVO.DatasetState.State_For_Each_Record) {
            baseDataset = new ForEachRecordDataset(chart);
        }
        if (chartVO.getDatasetState() == ChartVO.DatasetState.State_For_One_Group) {
            baseDataset = new OneGroupDataset(chart);
        }
        if (chartVO.getDatasetState() == ChartVO.DatasetState.State_For_Two_Groups) {
            baseDataset = new TwoGroupsDataset(chart);
        }

        // 2. Setup dataset fields
        // 1) for all records
        if (baseDataset instanceof ForAllRecordsDataset) {
            // Each SumVO adds one data field in list order. Because the dataset is new,
            // getDataField(i) right after the add is the field just added, and its properties are
            // then set from the same SumVO.
            for (int i = 0; i < chartVO.getSums().size(); i++) {
                SumVO sumVo = chartVO.getSums().get(i);
                ForAllRecordsDataset forAllRecordsDataset = (ForAllRecordsDataset)baseDataset;

                Field f0 = PageHandlerUtilities.getField(chart.getEngine(), sumVo.getFirstField());
                Field f1 = null;
                // The second field is optional and stays null when the SumVO has none.
                if (sumVo.getSecondField() != null) {
                    f1 = PageHandlerUtilities.getField(chart.getEngine(), sumVo.getSecondField());
                }

                forAllRecordsDataset.addDataField(PageHandlerUtilities.mapSumOperation(sumVo.getOperation()), f0, f1, sumVo.getNth());

                SummaryField dataField = forAllRecordsDataset.getDataField(i);
                PageHandlerUtilities.setSumProperties(chart.getEngine(), dataField, sumVo);
                dataField.setSummaryFieldType(3);
            }
        }

        // 2) one group
        if (baseDataset instanceof OneGroupDataset) {

            // Category group
            OneGroupDataset newPie = (OneGroupDataset)baseDataset;

            // The category group is created from a field and then read back from the dataset, so
            // that the VO's group settings can be applied to it.
            Field groupField = PageHandlerUtilities.getField(chart.getEngine(), chartVO.getCategory().getField());
            ((OneGroupDataset)baseDataset).setCategoryGroup(groupField);

            PageHandlerUtilities.setGroupProperties(chart.getEngine(),
                                                    newPie.getCategoryGroup(),
                                                    chartVO.getCategory());
        }

        // 3) two groups
        if (baseDataset instanceof TwoGroupsDataset) {
            // Both groups follow the same create-then-configure order as the one-group case:
            // category first, then series.
            TwoGroupsDataset twoGroupsDataset = (TwoGroupsDataset)baseDataset;
            // Category group
            Field categoryField =
                PageHandlerUtilities.getField(chart.getEngine(), chartVO.getCategory().getField());
            ((TwoGroupsDataset)baseDataset).setCategoryGroup(categoryField);
            PageHandlerUtilities.setGroupProperties(chart.getEngine(), twoGroupsDataset.getCategoryGroup(),
                                                    chartVO.getCategory());

            // Series group
            Field seriesField = PageHandlerUtilities.getField(chart.getEngine(), chartVO.getSeries().getField());
            ((TwoGroupsDataset)baseDataset).setSeriesGroup(seriesField);
            PageHandlerUtilities.setGroupProperties(chart.getEngine(), twoGroupsDataset.getSeriesGroup(),
                                                    chartVO.getSeries());

            // Set summary field
            SumVO sumVo = chartVO.getSums().get(0);
            // Only the first SumVO is used for two groups, and any further sums are ignored. An
            // empty sum list makes get(0) throw IndexOutOfBoundsException.
            Field f0 = PageHandlerUtilities.getField(chart.getEngine(), sumVo.getFirstField());
            Field f1 = null;
            if (sumVo.getSecondField() != null) {
                f1 = PageHandlerUtilities.getField(chart.getEngine(), sumVo.getSecondField());
            }
            int operation = PageHandlerUtilities.mapSumOperation(sumVo.getOperation());
            int valueIndex = sumVo.getNth();
            twoGroupsDataset.setDataField(operation, f0, f1, valueIndex);

            SummaryField dataField = twoGroupsDataset.getDataField();
            PageHandlerUtilities.setSumProperties(chart.getEngine(), dataField, sumVo);
            dataField.setSummaryFieldType(3);
        }

        return baseDataset;
    }
}
