/*
 * Builds the ad hoc chart page, where fields dragged from a column list fill three tables
 * (category groups, series groups and data sums) and a chart type and dataset state are chosen.
 * All choices are kept in one ChartVO. The table models read from and write to that ChartVO
 * directly, and each change re-colours the table, marking an enabled table with an empty first row
 * in light red. A dataset drop down and the chart type selector both lead to updateDatasetState,
 * which enables or disables the group tables and trims sums, and then to updatePreview, which
 * swaps in a preview image keyed by chart type and dataset state. setUserChoices must supply the
 * ChartVO before the models or the drop targets are used, because they all dereference it.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.adhoc.base.model.ChartVO.DatasetState;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.MouseOverPreviewLabel;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.components.ActionTable;
import com.inet.remote.gui.modules.adhoc.components.ActionTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;
import com.inet.remote.gui.modules.adhoc.components.FieldLabeler;
import com.inet.remote.gui.modules.adhoc.components.FieldSelector;
import com.inet.remote.gui.modules.adhoc.components.RemoveColumnModel;
import com.inet.remote.gui.modules.adhoc.components.SumCalculator;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.remote.gui.template.TemplateButtons;

import echopointng.MenuItem;

import java.util.HashMap;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

/**
 * Select a format and order of data to be presented as a chart.
 */
public class ChartPage extends AdhocPage implements ActionListener, ChangeListener {

    private static final long serialVersionUID = 4881921056943196225L;

    /**
     * Public icon for the sum button that SumCellRenderer puts in column 2 of the data table.
     */
    public static final ResourceImageReference SUM_ICON = AdhocModule.getImageReference("Sum.png"); //$NON-NLS-1$

    /**
     * Icon shown for the drop target that appends a field as a chart data sum.
     */
    private static final ResourceImageReference DATA_ICON = AdhocModule.getImageReference("t_cpData_16.png"); //$NON-NLS-1$

    /**
     * Icon shown for the drop target that adds a field as the category group.
     */
    private static final ResourceImageReference CATEGORY_ICON =
        AdhocModule.getImageReference("t_cpCategory_16.png"); //$NON-NLS-1$

    /**
     * Icon shown for the drop target that adds a field as the series group.
     */
    private static final ResourceImageReference SERIES_ICON =
        AdhocModule.getImageReference("t_cpSeries_16.png"); //$NON-NLS-1$

    /**
     * Spacer colour for column 0 of the data table while it is enabled; when disabled,
     * SumCellRenderer uses the style background instead.
     */
    private static final Color dataColor = new Color(198, 200, 250);

    /**
     * Spacer colour for column 0 of the series table, passed to its GroupCellRenderer.
     */
    private static final Color seriesColor = new Color(231, 244, 231);

    /**
     * Spacer colour for column 0 of the category table, passed to its GroupCellRenderer.
     */
    private static final Color categoryColor = new Color(246, 222, 184);

    /**
     * The internationalization to use.
     */
    final MessageBundle messages;

    /**
     * The fields list panel.
     */
    private ColumnSourcePane columnsPanel;

    /**
     * Drop down of DatasetItem entries. It holds either every DatasetState or, for multi-dataset
     * chart types, all but the last one.
     */
    private FieldSelector<DatasetItem> datasetDropDown;

    /**
     * Table with the category group; it is enabled only for the one-group and two-group dataset
     * states.
     */
    DataTable categoryTable;

    /**
     * Table with the series group; it is enabled only for the two-group dataset state.
     */
    DataTable seriesTable;

    /**
     * Table of sums, backed by SumTableModel, whose rows are the ChartVO's sums.
     */
    DataTable chartDataTable;

    private ChartTypeSelector chartTypeSelector;

    /**
     * Two-level lookup from chart type, then dataset state, to the preview label to show. Filled
     * once by registerPreviews, and several keys can share one label instance.
     */
    private HashMap<ChartType, HashMap<ChartVO.DatasetState, MouseOverPreviewLabel>> previewLabels =
        new HashMap<ChartType, HashMap<ChartVO.DatasetState, MouseOverPreviewLabel>>();

    /**
     * The preview label now placed in the preview grid. showPreview replaces it in its parent, so
     * it must always be a child of that grid.
     */
    private MouseOverPreviewLabel currentPreview;

    /**
     * The individual choices for this chart.
     */
    ChartVO chartVO;

    /**
     * The fields available on this chart page.
     */
    List<VO> pageVOs;

    /**
     * Lazily created helper that builds the sums for dropped fields.
     */
    private SumCalculator sumCreator;

    /**
     * The dataset state that was last applied to the tables.
     */
    private DatasetState lastDatasetState;

    /**
     * Grid around the category table. It serves as its drop target and as a hover component for
     * the previews, and it is enabled and restyled together with the table.
     */
    private Grid categoryWrapper;

    /**
     * Grid around the data table. It is both its drop target and the data hover component of every
     * preview.
     */
    private Grid dataWrapper;

    /**
     * Grid around the series table. It is both its drop target and the series hover component of
     * the two-group previews.
     */
    private Grid seriesWrapper;

    /**
     * Construct the shell for a chart page.
     * 
     * @param messages
     *            The internationalizer for labels and prompts.
     */
    public ChartPage(MessageBundle messages) {
        // The page type is fixed to Chart. The components are built at once, so every table and
        // the drop down exist before any choices or page data arrive.
        super(PageType.Chart);
        this.messages = messages;
        initComponents();
    }

    /**
     * Layout: the column list sits on the left at 250 px, and on the right the chart type selector
     * with its preview sits above the dataset drop down and the three tables. The wrappers must
     * exist before registerPreviews runs, since the preview labels register hover images for them.
     */
    private void initComponents() {
        SplitPane horizontalSplit = new PreventSelectionSplitPane();
        horizontalSplit.setOrientation(3);
        columnsPanel =
            new ColumnSourcePane("Columns.data", "Columns.dragColumn", messages, false); //$NON-NLS-1$ //$NON-NLS-2$
        // Fields dropped on the column panel itself, rather than on a table, go through this
        // target, which fills category, then series, then data.
        columnsPanel.setDefaultTarget(createColumnDropTarget());
        horizontalSplit.setSeparatorPosition(new Extent(250));
        horizontalSplit.setResizable(true);
        horizontalSplit.setStyleName(AdHocStyle.splitDefault.getName());
        horizontalSplit.add(columnsPanel);
        SplitPane rightSplit = new PreventSelectionSplitPane();
        rightSplit.setOrientation(4);
        rightSplit.setSeparatorPosition(new Extent(300));
        rightSplit.setResizable(true);
        rightSplit.setStyleName(AdHocStyle.splitDefault.getName());
        horizontalSplit.add(rightSplit);
        Grid previewChooserGrid = new Grid(1);
        chartTypeSelector = new ChartTypeSelector();
        chartTypeSelector.addChangeListener(this);
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        layoutData.setInsets(new Insets(0, 20, 0, 20));
        chartTypeSelector.setLayoutData(layoutData);
        previewChooserGrid.add(chartTypeSelector);
        rightSplit.add(previewChooserGrid);
        // An empty filler label takes the first 20 px pane, so the selection controls start below
        // it.
        SplitPane chartCategoriesPane = new SplitPane(5, new Extent(20));
        rightSplit.add(chartCategoriesPane);
        Label filler = new Label(""); //$NON-NLS-1$
        chartCategoriesPane.add(filler);

        SplitPane chartSplit = new SplitPane(5, new Extent(175));
        chartCategoriesPane.add(chartSplit);
        // Single-column grid whose rows in order are the drop down, category title, category
        // wrapper, series title, series wrapper and data title; the row heights below follow that
        // order.
        Grid chartSelection = new Grid(1);
        chartSelection.setWidth(new Extent(99, Extent.PERCENT));
        chartSelection.setRowHeight(0, new Extent(30, Extent.PX));
        chartSelection.setRowHeight(1, new Extent(30, Extent.PX));
        chartSelection.setRowHeight(2, new Extent(25, Extent.PX));
        chartSelection.setRowHeight(3, new Extent(30, Extent.PX));
        chartSelection.setRowHeight(4, new Extent(25, Extent.PX));
        chartSelection.setRowHeight(5, new Extent(30, Extent.PX));
        chartSplit.add(chartSelection);

        // Starts with the full list of dataset states; updateDatasetState shortens it later for
        // multi-dataset chart types.
        DatasetItem noselection[] = createDatasetItems(false);
        datasetDropDown = new FieldSelector<DatasetItem>(noselection);
        datasetDropDown.setWidth(new Extent(99, Extent.PERCENT));
        // Preselects the entry at index 3 until setUserChoices selects the entry matching the
        // ChartVO's dataset state.
        datasetDropDown.setSelectedIndex(3);
        datasetDropDown.addActionListener(this);
        datasetDropDown.addSelectionListener(this, "dd"); //$NON-NLS-1$
        datasetDropDown.setStyleName(AdHocStyle.menuChartSelect.getName());
        datasetDropDown.setSelectionListener(new AClosure2(this));
        datasetDropDown.setRenderId("typeDropDown"); //$NON-NLS-1$
        chartSelection.add(datasetDropDown);

        GridLayoutData layoutCenter = new GridLayoutData();
        layoutCenter.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        GridLayoutData layoutWest = new GridLayoutData();
        layoutWest.setAlignment(new Alignment(Alignment.LEFT, Alignment.BOTTOM));

        categoryTable = new DataTable(createCategoryModel());
        categoryTable.setLayoutData(layoutCenter);
        categoryTable.setRenderId("tableCategory"); //$NON-NLS-1$
        categoryTable.setSelectionEnabled(false);
        // configureTable is called before the renderer is set; for the data table this order also
        // matters because SumCellRenderer reads the style name that configureTable assigns.
        configureTable(categoryTable);
        categoryTable.setDefaultRenderer(Object.class, new GroupCellRenderer(categoryColor));
        Grid categoryTitle =
            TemplateButtons.createTitleGrid(messages.getMsg("Chart.Category"), (Button[])null); //$NON-NLS-1$
        categoryTitle.setLayoutData(layoutWest);
        chartSelection.add(categoryTitle);
        categoryWrapper = new Grid(1);
        categoryWrapper.setStyleName(AdHocStyle.gridTableWrapper.getName());
        categoryWrapper.setWidth(new Extent(99, Extent.PERCENT));
        categoryWrapper.setHeight(new Extent(25));
        categoryWrapper.add(categoryTable);
        // Dropping a field on this wrapper appends it to the category table, but only while that
        // table is enabled.
        columnsPanel.addDropTarget(
            createDropTarget(categoryWrapper, CATEGORY_ICON, "shortcut.addChartCategory", categoryTable));
        chartSelection.add(categoryWrapper);

        seriesTable = new DataTable(createSeriesModel());
        seriesTable.setLayoutData(layoutCenter);
        seriesTable.setRenderId("tableSeries"); //$NON-NLS-1$
        seriesTable.setSelectionEnabled(false);
        configureTable(seriesTable);
        seriesTable.setDefaultRenderer(Object.class, new GroupCellRenderer(seriesColor));
        Grid seriesTitle =
            TemplateButtons.createTitleGrid(messages.getMsg("Chart.Series"), (Button[])null); //$NON-NLS-1$
        seriesTitle.setLayoutData(layoutWest);
        chartSelection.add(seriesTitle);
        seriesWrapper = new Grid(1);
        seriesWrapper.setStyleName(AdHocStyle.gridTableWrapper.getName());
        seriesWrapper.setWidth(new Extent(99, Extent.PERCENT));
        seriesWrapper.setHeight(new Extent(25));
        seriesWrapper.add(seriesTable);
        columnsPanel.addDropTarget(
            createDropTarget(seriesWrapper, SERIES_ICON, "shortcut.addChartSeries", seriesTable));
        chartSelection.add(seriesWrapper);

        Grid dataTitle =
            TemplateButtons.createTitleGrid(messages.getMsg("Chart.Data"), (Button[])null); //$NON-NLS-1$
        dataTitle.setLayoutData(layoutWest);
        chartSelection.add(dataTitle);

        chartDataTable = new DataTable(createChartDataModel());
        chartDataTable.setLayoutData(layoutCenter);
        chartDataTable.setRenderId("tableChartData"); //$NON-NLS-1$
        chartDataTable.setSelectionEnabled(false);
        configureTable(chartDataTable);
        // The renderer is created after configureTable, so its constructor can read the background
        // from the table's style name.
        chartDataTable.setDefaultRenderer(Object.class, new SumCellRenderer(dataColor, chartDataTable));
        dataWrapper = new Grid(1);
        dataWrapper.setStyleName(AdHocStyle.gridTableWrapper.getName());
        dataWrapper.setWidth(new Extent(98, Extent.PERCENT));
        dataWrapper.setHeight(new Extent(99, Extent.PERCENT));
        dataWrapper.add(chartDataTable);
        columnsPanel.addDropTarget(createDropTarget(dataWrapper, DATA_ICON, "shortcut.addChartData", chartDataTable)); //$NON-NLS-1$

        // A minimum size of 30 keeps the data table visible when the split separator is dragged.
        SplitPaneLayoutData data = new SplitPaneLayoutData();
        data.setMinimumSize(new Extent(30));
        dataWrapper.setLayoutData(data);
        chartSplit.add(dataWrapper);

        // The default preview is the one for a Bar_2D chart over all records; the preview grid's
        // second child is replaced from then on.
        registerPreviews();
        currentPreview = previewLabels.get(ChartType.Bar_2D).get(DatasetState.State_For_All_Records);
        GridLayoutData lastData = new GridLayoutData();
        lastData.setAlignment(new Alignment(Alignment.CENTER, Alignment.TOP));
        currentPreview.setLayoutData(lastData);
        previewChooserGrid.add(currentPreview);
        add(horizontalSplit);
    }

    /**
     * The label first shows the "_none" image. For each non-null component it registers the
     * "_data", "_category" or "_group" image with blue, orange or green, shown while that
     * component is hovered. A null component simply gets no hover image, as with previews that
     * have no category or series.
     */
    private MouseOverPreviewLabel createPreviewLabel(
                                                     String imageName,
                                                     Component data,
                                                     Component category,
                                                     Component series ) {
        MouseOverPreviewLabel label = new MouseOverPreviewLabel();
        label.setIcon(AdhocModule.getImageReference("chart_" + imageName + "_none.png")); //$NON-NLS-1$ //$NON-NLS-2$
        if (data != null) {
            label.registerImageForComponent(
                data,
                AdhocModule.getImageReference("chart_" + imageName + "_data.png"),
                Color.BLUE); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (category != null) {
            label.registerImageForComponent(
                category,
                AdhocModule.getImageReference("chart_" + imageName + "_category.png"),
                Color.ORANGE); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (series != null) {
            label.registerImageForComponent(
                series,
                AdhocModule.getImageReference("chart_" + imageName + "_group.png"),
                Color.GREEN); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return label;
    }

    /**
     * Stores the same label under state ds for every given chart type, creating the inner map on
     * first use. A later call with the same type and state overwrites the earlier label.
     */
    private void registerPreview( DatasetState ds, MouseOverPreviewLabel label, ChartType ... types ) {
        for (ChartType type : types) {
            HashMap<DatasetState, MouseOverPreviewLabel> dsMap = previewLabels.get(type);
            if (dsMap == null) {
                dsMap = new HashMap<ChartVO.DatasetState, MouseOverPreviewLabel>();
                previewLabels.put(type, dsMap);
            }
            dsMap.put(ds, label);
        }
    }

    /**
     * Bar, line and area types get previews for all four dataset states, while pie types get none
     * for State_For_Two_Groups. The all-records and each-record states share one label, since
     * neither uses category or series. Bar charts switch from the single_bar to the multi_bar
     * image only when a series is involved.
     */
    private void registerPreviews() {
        MouseOverPreviewLabel label = createPreviewLabel("single_bar", dataWrapper, null, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_All_Records, label, ChartType.getBarTypes());
        registerPreview(DatasetState.State_For_Each_Record, label, ChartType.getBarTypes());
        label = createPreviewLabel("single_bar", dataWrapper, categoryWrapper, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_One_Group, label, ChartType.getBarTypes());
        label = createPreviewLabel("multi_bar", dataWrapper, categoryWrapper, seriesWrapper); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_Two_Groups, label, ChartType.getBarTypes());
        label = createPreviewLabel("line", dataWrapper, null, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_All_Records, label, ChartType.getLineTypes());
        registerPreview(DatasetState.State_For_Each_Record, label, ChartType.getLineTypes());
        label = createPreviewLabel("line", dataWrapper, categoryWrapper, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_One_Group, label, ChartType.getLineTypes());
        label = createPreviewLabel("line", dataWrapper, categoryWrapper, seriesWrapper); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_Two_Groups, label, ChartType.getLineTypes());
        label = createPreviewLabel("block", dataWrapper, null, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_All_Records, label, ChartType.getAreaTypes());
        registerPreview(DatasetState.State_For_Each_Record, label, ChartType.getAreaTypes());
        label = createPreviewLabel("block", dataWrapper, categoryWrapper, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_One_Group, label, ChartType.getAreaTypes());
        label = createPreviewLabel("block", dataWrapper, categoryWrapper, seriesWrapper); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_Two_Groups, label, ChartType.getAreaTypes());
        label = createPreviewLabel("pie", dataWrapper, null, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_All_Records, label, ChartType.getPieTypes());
        registerPreview(DatasetState.State_For_Each_Record, label, ChartType.getPieTypes());
        label = createPreviewLabel("pie", dataWrapper, categoryWrapper, null); //$NON-NLS-1$
        registerPreview(DatasetState.State_For_One_Group, label, ChartType.getPieTypes());
    }

    /**
     * Drop target bound to one wrapper grid and its table. The drop is ignored while the table is
     * disabled, so a field cannot be grouped under a dataset state that does not use that table.
     */
    private ColumnSourcePane.DropTarget2 createDropTarget(
                                                          final Component component,
                                                          final ImageReference image,
                                                          final String tooltipKey,
                                                          final DataTable table ) {

        return new ColumnSourcePane.DropTarget2() {
            @Override
            public ImageReference getIcon() {
                return image;
            }

            @Override
            public Component getTarget() {
                return component;
            }

            @Override
            public String getTooltipKey() {
                return tooltipKey;
            }

            @Override
            public void onDrop( VO vo ) {
                if (table.isEnabled()) {
                    table.getDataModel().appendRow(vo);
                }
            }
        };
    }

    /**
     * Routing order: the category table if enabled and the ChartVO has no category yet, then the
     * series table under the same conditions, and otherwise the data table. For example, with one
     * group and a category already set, the drop becomes a new sum.
     */
    private ColumnSourcePane.DropTarget2 createColumnDropTarget() {
        return new ColumnSourcePane.AbstractDropTarget() {
            @Override
            public void onDrop( VO vo ) {
                if (categoryTable.isEnabled() && chartVO.getCategory() == null) {
                    categoryTable.getDataModel().appendRow(vo);
                } else if (seriesTable.isEnabled() && chartVO.getSeries() == null) {
                    seriesTable.getDataModel().appendRow(vo);
                } else {
                    chartDataTable.getDataModel().appendRow(vo);
                }
            }
        };
    }

    /**
     * With shortList the last DatasetState value is left out. For example, with four states the
     * short list has three entries, which is the length updateDatasetState checks to tell the two
     * lists apart. Labels come from the message key "ChartDataset." plus the enum name.
     */
    private DatasetItem[] createDatasetItems( boolean shortList ) {
        DatasetState values[] = DatasetState.values();
        int size = values.length - (shortList ? 1 : 0);
        DatasetItem noselection[] = new DatasetItem[size];
        for (int i = 0; i < size; i++) {
            noselection[i] = new DatasetItem(values[i], messages.getMsg("ChartDataset." + values[i].name())); //$NON-NLS-1$
        }
        return noselection;
    }

    /**
     * Columns 0, 2 and 3 are fixed at 20 px, so column 1 (the field label) takes the remaining
     * width; the model must have at least four columns.
     */
    private void configureTable( ActionTable table ) {
        table.setWidth(new Extent(99, Extent.PERCENT));
        table.getColumnModel().getColumn(0).setWidth(new Extent(20));
        table.getColumnModel().getColumn(2).setWidth(new Extent(20));
        table.getColumnModel().getColumn(3).setWidth(new Extent(20));
        table.setStyleName(AdHocStyle.tableChartCrossTab.getName());
    }

    @Override
    public void setUserChoices( VO vo ) {
        // Any other VO, including null, is replaced by an empty ChartVO, so the models always have
        // a ChartVO to read.
        if (vo instanceof ChartVO) {
            chartVO = (ChartVO)vo;
        } else {
            chartVO = new ChartVO();
        }
        // The three models read straight from chartVO, so after swapping it they must fire a data
        // change to re-render and to recompute their backgrounds.
        categoryTable.getDataModel().fireTableDataChanged();
        seriesTable.getDataModel().fireTableDataChanged();
        chartDataTable.getDataModel().fireTableDataChanged();
        chartTypeSelector.selectChart(chartVO.getChartType(), chartVO.isHorizontal());
        // Selects the drop down entry at the same ordinal as the stored dataset state; the
        // DatasetItem arrays are built in values() order, which keeps index and ordinal in step.
        DatasetState values[] = DatasetState.values();
        for (int i = 0; i < values.length; i++) {
            if (chartVO.getDatasetState() == values[i]) {
                datasetDropDown.setSelectedIndex(i);
                break;
            }
        }
        updateDatasetState();
        updatePreview();
        // The data table is refreshed here explicitly because updateDatasetState only refreshes
        // the category and series tables, and only when the state has changed.
        updateTableBackground(chartDataTable);
    }

    @Override
    public void setPageData( VO vo ) {
        // Only a VOList carries page fields; other values leave the field list unchanged. Grouping
        // of the column list is turned off in data view mode.
        if (vo instanceof VOList) {
            pageVOs = ((VOList)vo).getVOList();
            columnsPanel.setItemsGrouped(pageVOs, !getViewContext().isDataViewMode());
        }
    }

    /**
     * Returns the chart data.
     */
    @Override
    public VO getUserChoices() {
        return chartVO;
    }

    @Override
    public void stateChanged( ChangeEvent e ) {
        // Copies the chosen chart type and orientation into the ChartVO before the dataset state
        // is checked, because isMultiDatasetType reads the type from the ChartVO.
        ChartTypeSelector.ChartTypeOption selected = chartTypeSelector.getSelected();
        chartVO.setChartType(selected.getChartType());
        chartVO.setHorizontal(selected.isHorizontal());
        updateDatasetState();
        updatePreview();
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Fired by the dataset drop down; the dataset state and the preview are re-evaluated
        // together.
        updateDatasetState();
        updatePreview();
    }

    /**
     * Polar, Radar, Time_Series and XY_Line_Chart count as multi-dataset types; for them the drop
     * down loses its last dataset state.
     */
    private boolean isMultiDatasetType() {
        switch (chartVO.getChartType()) {
        case Polar:
        case Radar:
        case Time_Series:
        case XY_Line_Chart:
            return true;
        default:
            return false;
        }
    }

    /**
     * The list length checks make the list swap happen only on a transition between multi-dataset
     * and other types. A two-group selection is moved to the one-group entry at index 2 and
     * written back to the ChartVO. When switching back, the full list is restored at the same
     * selected index. The rest runs only if the state differs from lastDatasetState, which starts
     * as null, so the first call always applies it.
     */
    private void updateDatasetState() {
        DatasetState datasetState = datasetDropDown.getSelectedItem().getDatasetState();
        if (isMultiDatasetType() && datasetDropDown.getItems().length > 3) {
            DatasetItem noselection[] = createDatasetItems(true);
            datasetDropDown.setItems(noselection);
            if (datasetState == DatasetState.State_For_Two_Groups) {
                datasetState = DatasetState.State_For_One_Group;
                chartVO.setDatasetState(datasetState);
                datasetDropDown.setSelectedIndex(2);
            }
        }
        if (!isMultiDatasetType() && datasetDropDown.getItems().length == 3) {
            int selected = datasetDropDown.getSelectedIndex();
            DatasetItem noselection[] = createDatasetItems(false);
            datasetDropDown.setItems(noselection);
            datasetDropDown.setSelectedIndex(selected);
        }
        if (datasetState == lastDatasetState) {
            // dataset did not change
            return;
        }
        lastDatasetState = datasetState;

        boolean categoryEnabled = true;
        boolean seriesEnabled = true;

        // Category and series tables are enabled by state: none for all or each record, category
        // for one group, both for two groups.
        switch (datasetState) {
        case State_For_All_Records:
        case State_For_Each_Record:
            categoryEnabled = false;
            seriesEnabled = false;
            break;
        case State_For_One_Group:
            categoryEnabled = true;
            seriesEnabled = false;
            break;
        case State_For_Two_Groups:
            categoryEnabled = true;
            seriesEnabled = true;
            // With two groups only the first sum may remain. Removing index 1 once per extra sum
            // trims the list, for example from three sums to one after two removals.
            SumTableModel dataModel = (SumTableModel)chartDataTable.getDataModel();
            int oldSummaryCount = chartVO.getSums() != null ? chartVO.getSums().size() : 0;
            for (int i = 1; i < oldSummaryCount; i++) {
                // Multiple sums not allowed with two groups
                dataModel.removeRow(1);
            }
        }

        setTableEnabled(categoryTable, categoryEnabled);
        setTableEnabled(seriesTable, seriesEnabled);
        // The column panel is refreshed because drop targets depend on whether the tables are
        // enabled.
        columnsPanel.refresh();
    }

    /**
     * The table's parent is its wrapper grid. Both are enabled together, because the drop target
     * checks the table and GroupCellRenderer checks both.
     */
    private void setTableEnabled( DataTable table, boolean enabled ) {
        Component wrapper = table.getParent();
        table.setEnabled(enabled);
        wrapper.setEnabled(enabled);
        wrapper.setStyleName(enabled ? AdHocStyle.gridTableWrapper.getName() : AdHocStyle.gridTableWrapperDisabled
            .getName());
        table.getDataModel().fireTableDataChanged();
        updateTableBackground(table);
    }

    /**
     * The base background comes from the Grid style for the enabled or disabled wrapper, and white
     * is used when no active application or style supplies one.
     */
    private void updateTableBackground( DataTable table ) {
        Color defaultBackground = Color.WHITE;
        ApplicationInstance app = ApplicationInstance.getActive();
        if (app != null) {
            Style wrapperStyle =
                app.getStyle(
                    Grid.class,
                    table.isEnabled() ? AdHocStyle.gridTableWrapper.getName() : AdHocStyle.gridTableWrapperDisabled
                        .getName());
            if (wrapperStyle != null) {
                Object bgProp = wrapperStyle.getProperty(Grid.PROPERTY_BACKGROUND);
                if (bgProp instanceof Color) {
                    defaultBackground = (Color)bgProp;
                }
            }
        }
        Color bg = defaultBackground;
        if (table.isEnabled()) {
            DataTableModel model = table.getDataModel();
            // An enabled table whose first row has no value in column 1 (getValueAt takes column
            // first) is marked light red, since it still needs a field. A SumTableModel with no
            // sums still reports one row and returns null, so it turns red.
            if (model.getRowCount() <= 0 || model.getValueAt(1, 0) == null) {
                bg = ApplicationStyleSheet.LightRedColor;
            }
        }
        table.setBackground(bg);
    }

    /**
     * Maps a model back to its table by identity; a model belonging to none of the three tables
     * changes nothing.
     */
    private void refreshTable( DataTableModel dataTableModel ) {
        // Update the background of the table that shows this model
        if (categoryTable.getDataModel() == dataTableModel) {
            updateTableBackground(categoryTable);
        } else if (seriesTable.getDataModel() == dataTableModel) {
            updateTableBackground(seriesTable);
        } else if (chartDataTable.getDataModel() == dataTableModel) {
            updateTableBackground(chartDataTable);
        }
    }

    /**
     * Whenever any chart choice changes we're probably going to show a new
     * preview.
     */
    private void updatePreview() {
        // Previews are looked up by chart type and then dataset state. Pie types have no entry for
        // State_For_Two_Groups.
        // Without an entry the current preview stays in place.
        MouseOverPreviewLabel preview = previewLabels.get(chartVO.getChartType()).get(chartVO.getDatasetState());
        if (preview != null) {
            showPreview(preview);
        }
    }

    /**
     * Swaps the label inside the current label's parent. The replacement is added as the last
     * child, which keeps it in the same place only while the preview is the last child of the
     * preview grid.
     */
    private void showPreview( MouseOverPreviewLabel preview ) {
        if (preview != currentPreview) {
            Component parent = currentPreview.getParent();
            parent.remove(currentPreview);
            parent.add(preview);
            currentPreview = preview;
        }
    }

    /**
     * Creates a disabled button that paints a colored spacer cell.
     * 
     * @param color
     *            The color to paint the button frame over the table cell.
     * @return a button with blank text and a zero-width border.
     */
    private Button createSpacerButton( Color color ) {
        // The button is kept disabled, so it cannot be clicked and only the disabled background
        // and border show; both are set to the given colour to paint a plain 20 by 18 cell.
        Button spacer = new Button();
        spacer.setWidth(new Extent(20));
        spacer.setHeight(new Extent(18));
        spacer.setDisabledBackground(color);
        spacer.setEnabled(false);
        Border border = new Border(0, color, 0);
        spacer.setDisabledBorder(border);
        spacer.setStyleName("gibtsnicht"); //$NON-NLS-1$
        return spacer;
    }

    /**
     * The category model is built by AClosure5 with this page.
     */
    private DataTableModel createCategoryModel() {
        return new AClosure5(this);
    }

    /**
     * The series model is built by AClosure6 with this page.
     */
    private DataTableModel createSeriesModel() {
        return new AClosure6(this);
    }

    private DataTableModel createChartDataModel() {
        return new SumTableModel();
    }

    /**
     * Model for the data table whose rows are the ChartVO's sums. It shows at least one row, so an
     * empty placeholder row stays visible. It has four columns, and column 3 is the one it reports
     * through RemoveColumnModel.
     */
    private class SumTableModel extends DataTableModel implements RemoveColumnModel {

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public int getRemoveColumn() {
            return 3;
        }

        @Override
        public int getRowCount() {
            // Math.max keeps one row even with no sums or a null sum list; that row returns null
            // values and so renders empty labels.
            return Math.max(1, chartVO.getSums() != null ? chartVO.getSums().size() : 0);
        }

        @Override
        public Object getValueAt( int column, int row ) {
            // could ignore column
            List<SumVO> sums = chartVO.getSums();
            // The column is ignored and each cell of a row gets the whole SumVO; the renderer
            // decides per column what to show. Rows outside the list, such as the placeholder row,
            // return null.
            if (sums != null && row >= 0 && row < sums.size()) {
                return sums.get(row);
            }
            return null;
        }

        @Override
        public void removeRow( int row ) {
            // The sum is taken out of the ChartVO first; when none remain, selection is cleared
            // and disabled because only the placeholder row is left. The super call then fires the
            // change and recomputes the background.
            chartVO.getSums().remove(row);
            if (chartVO.getSums() == null || chartVO.getSums().size() == 0) {
                chartDataTable.getSelectionModel().setSelectedIndex(0, false);
                chartDataTable.setSelectionEnabled(false);
            }
            super.removeRow(row);
        }

        @Override
        public void appendRow( VO vo ) {
            // Only FieldVO drops create a sum; any other VO is ignored without a table event.
            if (vo instanceof FieldVO) {
                chartDataTable.setSelectionEnabled(true);
                // In the two-group state a new sum replaces all existing ones: each removeRow(0)
                // removes the head until the list is empty, and then the new sum becomes the only
                // one.
                if (lastDatasetState == DatasetState.State_For_Two_Groups) { // single
                                                                             // sum
                    int oldSummaryCount = chartVO.getSums() != null ? chartVO.getSums().size() : 0;
                    for (int i = 0; i < oldSummaryCount; i++) {
                        // Multiple sums not allowed for twogroup chart
                        removeRow(0);
                    }
                }
                List<SumVO> sums = chartVO.getSums();
                // The SumCalculator is created on the first drop with the view context's locale
                // and then reused.
                if (sumCreator == null) {
                    sumCreator = new SumCalculator(messages, getViewContext().getLocale());
                }
                sums.add(sumCreator.createSum((FieldVO)vo, sums, getViewContext().isDataViewMode()));
                // The sum is added to the list before super.appendRow, which takes the last row
                // index from getRowCount and so points at the new sum.
                super.appendRow(vo);
            }
        };

        /**
         * Swaps the sum at row with its neighbour above or below and returns the new index. If
         * either index falls outside the list the row stays put; for example, row 0 moved up gives
         * an offset of -1 and returns 0.
         */
        public int moveRow( int row, boolean up ) {
            int offset = up ? -1 : 1;
            List<SumVO> sums = chartVO.getSums();
            if (sums != null && (row + offset) >= 0 && (row + offset) < sums.size() && row >= 0
                && row < sums.size()) {
                SumVO oldSum = sums.get(row);
                sums.set(row, sums.get(row + offset));
                sums.set(row + offset, oldSum);
                fireTableRowsUpdated(Math.min(row + offset, row), Math.max(row + offset, row));
                return row + offset;
            }
            return row;
        }

    }

    /**
     * Table model that updates the background of its table whenever rows
     * change.
     */
    class DataTableModel extends ActionTableModel {

        /**
         * When a category, series or data item is added, fire a row insertion
         * and refresh the table background.
         */
        public void appendRow( VO vo ) {
            // Subclasses add the item to their data before calling this, so the last index is
            // getRowCount() - 1; it is clamped to 0 for an empty model.
            int row = Math.max(getRowCount() - 1, 0); // already appended
            fireTableRowsInserted(row, row);
            refreshTable(this);
        }

        @Override
        public void removeRow( int row ) {
            // After the base class removes the row, the table background is recomputed so a now
            // empty table is marked again.
            super.removeRow(row);
            refreshTable(this);
        }

        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            refreshTable(this);
        }
    }

    /**
     * A table for user selection of categories, series or data items rendered
     * into a chart.
     */
    class DataTable extends ActionTable {

        /**
         * Only DataTableModel instances are accepted, so the casts in getDataModel hold.
         */
        public DataTable(DataTableModel dataModel ) {
            super(dataModel, messages);
        }

        @Override
        public ActionTableModel getAdhocModel() {
            // getAdhocModel and getModel both return the same DataTableModel, so the ActionTable
            // code and the Echo table render the same model.
            return getDataModel();
        }

        public DataTableModel getDataModel() {
            return (DataTableModel)super.getAdhocModel();
        }

        @Override
        public TableModel getModel() {
            return getDataModel();
        }
    }

    /**
     * An entry of the dataset drop down.
     */
    static class DatasetItem {
        /**
         * The state stored in the ChartVO when this entry is chosen.
         */
        private final DatasetState datasetState;

        /**
         * The localized text; toString returns it, so it is the text shown for the entry.
         */
        private final String label;

        /**
         * Create a list item label for the UI.
         * 
         * @param datasetState
         *            The actual dataset choice.
         * @param label
         *            A suitably internationalized message.
         */
        public DatasetItem(DatasetState datasetState, String label) {
            this.datasetState = datasetState;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Help map the selected entry back to its dataset state.
         * 
         * @return the choice of whether and how the data is grouped - if at
         *         all.
         */
        public DatasetState getDatasetState() {
            return datasetState;
        }
    }

    /**
     * Renders the groups of the category and series tables: spacer, field
     * label and the grouping and sort menus.
     */
    private class GroupCellRenderer implements TableCellRenderer {
        /**
         * Builds each cell from scratch on every render call, so the menu buttons always show the
         * group's current values.
         */
        private static final long serialVersionUID = 1L;

        private FieldLabeler fieldLabeler = new FieldLabeler(false);

        private final Color color;

        /**
         * Create a cell renderer for a group table.
         * 
         * @param color
         *            The color of the spacer cells.
         */
        public GroupCellRenderer(Color color) {
            this.color = color;
        }

        @Override
        public Component getTableCellRendererComponent(
                                                       final Table table,
                                                       Object value,
                                                       int column,
                                                       final int row ) {
            if (column == 0) {
                // The spacer shows only when both the table and its wrapper are enabled; otherwise
                // the column stays blank.
                boolean enabled = table.isEnabled() && table.getParent().isEnabled();
                if (enabled) {
                    return createSpacerButton(color);
                }
                return new Label();
            }
            // The placeholder row of a group table has no GroupVO, so all its cells after column 0
            // are empty labels.
            if (!(value instanceof GroupVO)) {
                return new Label();
            }
            final GroupVO group = (GroupVO)value;
            if (column == 1) {
                // Labels are editable except in data view mode, which is read again on every
                // render.
                fieldLabeler.setEditable(!getViewContext().isDataViewMode());
                Label label = fieldLabeler.createLabel(group.getField());
                label.setLineWrap(false);
                label.setStyleName("plain"); //$NON-NLS-1$
                return label;
            } else if (column == 2 || column == 3) {
                // The time period and interval menu in column 2 exists only for groups over date
                // or time fields; for other fields the cell is left empty.
                if (column == 2 && !group.containsDateTimeField()) {
                    return null;
                }
                ActionListener menuAction = new ActionListener() {
                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // 'source' is not the button, it is the menu item.
                        MenuItem source = (MenuItem)e.getSource();
                        // The menu item's KEY_VALUE attribute holds the chosen value, and its type
                        // decides whether the sort order, time period or interval type is updated.
                        // The same value is written to the GroupVO and to the root button so both
                        // agree without a re-render.
                        Object userValue = source.getAttribute("KEY_VALUE"); //$NON-NLS-1$
                        SortMenuButton root =
                            (SortMenuButton)source.getRootMenu();
                        if (userValue instanceof SortOrder) {
                            group.setSortOrder((SortOrder)userValue);
                            root.setSortOrder((SortOrder)userValue);
                        } else if (userValue instanceof TimePeriod) {
                            group.setGroupingByTimePeriod((TimePeriod)userValue);
                            root.setTimePeriod((TimePeriod)userValue);
                        } else if (userValue instanceof IntervalType) {
                            group.setIntervalType((IntervalType)userValue);
                            root.setIntervalType((IntervalType)userValue);
                        }
                    }
                };

                int fieldType = group.getField().getValueType();
                String defaultTooltip = null;
                SortMenuButton menuButton;
                // Column 2 gets a grouping menu built from the time period, interval type and
                // field value type, with an id that includes the row; column 3 gets a sort order
                // menu.
                if (column == 2) {
                    // == group.containsDateTimeField()
                    menuButton =
                        new SortMenuButton(
                            menuAction,
                            group.getGroupingByTimePeriod(),
                            group.getIntervalType(),
                            messages,
                            fieldType,
                            "Row" + row);
                } else {
                    menuButton = new SortMenuButton(menuAction, group.getSortOrder(), true, messages);
                }
                menuButton.setClickToOpen(true);
                menuButton.setKeepAlive(false);
                // The menu button follows the table's enabled state, so a disabled group table
                // cannot change its grouping or sort order.
                menuButton.setEnabled(table.isEnabled());
                return menuButton;
            }
            return null;
        }
    }

    /**
     * Renders the sums of the chart data table: spacer, field label and sum
     * button.
     */
    class SumCellRenderer implements nextapp.echo2.app.table.TableCellRenderer {

        /**
         * Cells are built on each call from the SumVO passed in by SumTableModel; column 3 is left
         * to return null.
         */
        private static final long serialVersionUID = 6274540519079317145L;

        private final Color color;

        private FieldLabeler fieldLabeler = new FieldLabeler(false);

        /**
         * Background for the spacer while the table is disabled. It is taken once, when the
         * renderer is built, from the table style, and stays white without an active application
         * or a style background.
         */
        private Color defaultBackground = Color.WHITE;

        /**
         * Create a cell renderer for the chart data table.
         * 
         * @param color
         *            The color of the spacer cells while the table is enabled.
         * @param cpTable
         *            The table whose style provides the default background.
         */
        public SumCellRenderer(Color color, Table cpTable) {
            this.color = color;
            ApplicationInstance app = ApplicationInstance.getActive();
            if (app != null) {
                // Looks up the style by the table's class and current style name, which
                // configureTable has set before this renderer is made.
                Style s = app.getStyle(cpTable.getClass(), cpTable.getStyleName());
                if (s != null) {
                    Object bgProp = s.getProperty(Grid.PROPERTY_BACKGROUND);
                    if (bgProp instanceof Color) {
                        defaultBackground = (Color)bgProp;
                    }
                }
            }
        }

        @Override
        public Component getTableCellRendererComponent(
                                                       Table table,
                                                       Object value,
                                                       int column,
                                                       int row ) {
            // Unlike GroupCellRenderer, the spacer button is always returned; only its colour
            // changes, to the default background when the table or wrapper is disabled.
            if (column == 0) {
                boolean enabled = table.isEnabled() && table.getParent().isEnabled();
                return createSpacerButton(enabled ? color : defaultBackground);
            }
            // The placeholder row returns null and so renders empty labels from column 1 on.
            if (!(value instanceof SumVO)) {
                return new Label();
            }
            SumVO sumVO = (SumVO)value;
            if (column == 1) {
                fieldLabeler.setEditable(!getViewContext().isDataViewMode());
                Label label = fieldLabeler.createLabel((VO)value);
                label.setLineWrap(false);
                label.setStyleName("plain"); //$NON-NLS-1$
                return label;
            } else if (column == 2) {

                // The sum button carries the SUM_ICON and a localized tooltip, and its action is
                // handed to AClosure8 with this renderer and the row's SumVO.
                Button button = new Button(SUM_ICON);
                button.setToolTipText(messages.getMsg("SumDialog.title")); //$NON-NLS-1$
                button.setStyleName(AdHocStyle.buttonInTable.getName());
                button.addActionListener(new AClosure8(this, sumVO));
                return button;
            }
            return null;
        }
    }
}
