/*
 * Builds the ad hoc wizard page where a crosstab is defined by dropping fields from a source pane
 * into three tables: column groups, row groups and data sums. All three table models read and
 * change lists inside one shared CrosstabVO, which setUserChoices supplies before it refreshes the
 * tables. getUserChoices returns a copy of that VO with the six checkbox options written in. Drops
 * from the field pane go through createShortcut targets into a model's addField, which appends to
 * the VO list and then fires the table event. Each add, remove or full refresh on the data model
 * recolours the data table, which turns light red while it is enabled and holds no sum.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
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
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.modules.adhoc.components.ActionTable;
import com.inet.remote.gui.modules.adhoc.components.ActionTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;
import com.inet.remote.gui.modules.adhoc.components.ColumnTableModel;
import com.inet.remote.gui.modules.adhoc.components.FieldLabeler;
import com.inet.remote.gui.modules.adhoc.components.SumCalculator;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.remote.gui.template.TemplateButtons;

import echopointng.MenuItem;

import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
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
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

/**
 * Listens for actions only to forward them to the panel as a request for the next page.
 */
public class CrosstabPage extends AdhocPage implements ActionListener {

    /**
     * Translation bundle, also handed to every CrosstabTable, the sum calculator and the sort
     * menus.
     */
    final MessageBundle messages;

    /**
     * Source pane of available fields; it gets one drop target per table, and the data target is
     * also its default target.
     */
    private ColumnSourcePane fieldPanel;

    private CrosstabTable columnsTable;

    /**
     * Header grid of the columns table; updateMaxLabel searches it for the title label to show the
     * limit of 9 groups.
     */
    Grid columnsGrid;

    /**
     * Working crosstab shared by all three models; setUserChoices replaces it, and the table edits
     * change its lists in place.
     */
    CrosstabVO crosstab;

    /**
     * Available fields from the last VOList passed to setPageData.
     */
    List<VO> pageData;

    private CrosstabTable rowsTable;

    /**
     * Header grid of the rows table, used like columnsGrid for the 9-group limit notice.
     */
    Grid rowsGrid;

    /**
     * Builds a SumVO for each field dropped on the data table, given the sums already present.
     */
    SumCalculator sumFactory;

    /**
     * Table of data sums; its model always reports at least one row, and its background shows
     * whether any sum exists.
     */
    CrosstabTable dataTable;

    /**
     * Hover preview: each table wrapper is registered with a picture and a colour, and noneIcon is
     * set as its icon.
     */
    private MouseOverPreviewLabel previewLabel = new MouseOverPreviewLabel();

    private GridLayoutData previewLayout;

    /**
     * The six checkboxes form columns/rows pairs for three CrosstabProperties keys; setUserChoices
     * reads them from the VO and getUserChoices writes them back.
     */
    private CheckBox suppressIfEmptyColumns = new CheckBox();

    private CheckBox suppressIfEmptyRows = new CheckBox();

    private CheckBox suppressGrandTotalColumns = new CheckBox();

    private CheckBox suppressGrandTotalRows = new CheckBox();

    private CheckBox totalsOnTopColumns = new CheckBox();

    private CheckBox totalsOnTopRows = new CheckBox();

    /**
     * Icons of the three drop shortcuts offered by the field pane: columns, rows and data.
     */
    private static final ResourceImageReference columnIcon = AdhocModule.getImageReference("t_cpCategory_16.png");

    private static final ResourceImageReference rowIcon = AdhocModule.getImageReference("t_cpData_16.png");

    private static final ResourceImageReference dataIcon = AdhocModule.getImageReference("t_cpSeries_16.png");

    /**
     * Icon for the button that shows the sum dialog.
     */
    public static final ResourceImageReference sumIcon = AdhocModule.getImageReference("Sum.png");

    /**
     * Icon the preview label starts with.
     */
    private static final ResourceImageReference noneIcon = AdhocModule.getImageReference("crosstab_none.png");

    /**
     * Spacer-cell colours of the data, row and column tables, passed to their renderers.
     */
    private static final Color dataBackground = new Color(231, 244, 231);

    private static final Color rowBackground = new Color(198, 200, 250);

    private static final Color columnBackground = new Color(246, 222, 184);

    /**
     * Owning panel; its locale feeds the sum calculator, and its data-view mode controls field
     * grouping and full-path labels.
     */
    private final AdHocPanel context;

    /**
     * create a new instance of the crosstab page.
     *
     * @param messages the translation
     * @param context the context for the page
     */
    public CrosstabPage(MessageBundle messages, AdHocPanel context) {
        super(PageType.Crosstab);
        this.messages = messages;
        this.context = context;
        // Uses the panel's locale, so sums are built for the same locale as the rest of the panel.
        this.sumFactory = new SumCalculator(messages, context.getLocale());
        buildLayout();
    }

    /**
     * Assembles the field pane, the preview and a stack of three table sections plus settings;
     * each section's wrapper grid serves both as drop area and as preview hover area.
     */
    private void buildLayout() {
        SplitPane splitPane1 = new PreventSelectionSplitPane();
        splitPane1.setOrientation(3);

        fieldPanel = new ColumnSourcePane("Columns.data", "Columns.dragColumn", messages, false);
        // The field pane is added first and sits before the 250 px separator.
        splitPane1.setSeparatorPosition(new Extent(250));
        splitPane1.setResizable(true);
        splitPane1.setStyleName(AdHocStyle.splitDefault.getName());
        splitPane1.add(fieldPanel);

        SplitPane splitPane2 = new PreventSelectionSplitPane();
        splitPane2.setOrientation(4);
        splitPane2.setSeparatorPosition(new Extent(200));
        splitPane2.setResizable(true);
        splitPane2.setStyleName(AdHocStyle.splitDefault.getName());
        splitPane1.add(splitPane2);

        // One-column grid stacking header, table, header, table, header, table and settings, so
        // rows 0, 2 and 4 are the three headers and get 20 px each.
        Grid columnsLayout = new Grid(1);
        columnsLayout.setWidth(new Extent(99, Extent.PERCENT));
        columnsLayout.setRowHeight(0, new Extent(20, Extent.PX));
        columnsLayout.setRowHeight(2, new Extent(20, Extent.PX));
        columnsLayout.setRowHeight(4, new Extent(20, Extent.PX));

        columnsTable = new CrosstabTable(createColumnsModel());
        columnsTable.setDefaultRenderer(Object.class, new GroupCellRenderer(columnBackground));
        columnsTable.setRenderId("crosstabColumns");
        // The header is kept in columnsGrid so that its title can later show the limit notice.
        columnsGrid = TemplateButtons.createHeader(messages.getMsg("Crosstab.Columns"), columnsTable.createSortButtons());
        columnsLayout.add(columnsGrid);
        configureTable(columnsTable);
        Grid columnLayoutTable = new Grid(1);
        columnLayoutTable.setStyleName(AdHocStyle.gridTableWrapper.getName());
        columnLayoutTable.setWidth(new Extent(99, Extent.PERCENT));
        columnLayoutTable.setHeight(new Extent(80));
        columnLayoutTable.add(columnsTable);
        // The 80 px wrapper grid, not the table itself, is registered as drop area, so a drop
        // anywhere in that box counts.
        fieldPanel.addDropTarget(createShortcut(columnLayoutTable, columnIcon, "shortcut.addCrossTabColumn", columnsTable));
        columnsLayout.add(columnLayoutTable);

        rowsTable = new CrosstabTable(createRowsModel());
        rowsTable.setDefaultRenderer(Object.class, new GroupCellRenderer(rowBackground));
        rowsTable.setRenderId("crosstabRows");
        // Kept in rowsGrid for the same limit notice as the columns header.
        rowsGrid = TemplateButtons.createHeader(messages.getMsg("Crosstab.Rows"), rowsTable.createSortButtons());
        columnsLayout.add(rowsGrid);
        configureTable(rowsTable);

        Grid rowsLayoutTable = new Grid(1);
        rowsLayoutTable.setStyleName(AdHocStyle.gridTableWrapper.getName());
        rowsLayoutTable.setWidth(new Extent(99, Extent.PERCENT));
        rowsLayoutTable.setHeight(new Extent(80));
        rowsLayoutTable.add(rowsTable);
        fieldPanel.addDropTarget(createShortcut(rowsLayoutTable, rowIcon, "shortcut.addCrossTabRow", rowsTable));
        columnsLayout.add(rowsLayoutTable);

        dataTable = new CrosstabTable(createDataModel());
        dataTable.setDefaultRenderer(Object.class, new SumCellRenderer(dataBackground));
        dataTable.setRenderId("crosstabDatafields");
        // Selection starts off, as the data table begins with only its placeholder row; addField
        // turns it on once a sum exists.
        dataTable.setSelectionEnabled(false);
        columnsLayout.add(TemplateButtons.createHeader(messages.getMsg("Crosstab.Data"), dataTable.createSortButtons()));
        configureTable(dataTable);

        Grid seriesLayoutTable = new Grid(1);
        seriesLayoutTable.setStyleName(AdHocStyle.gridTableWrapper.getName());
        seriesLayoutTable.setWidth(new Extent(99, Extent.PERCENT));
        seriesLayoutTable.setHeight(new Extent(80));
        seriesLayoutTable.add(dataTable);
        ColumnSourcePane.DropTarget2 dataTarget = createShortcut(seriesLayoutTable, dataIcon, "shortcut.addCrossTabData", dataTable);
        fieldPanel.addDropTarget(dataTarget);
        // The data shortcut is the only one of the three also made the pane's default target.
        fieldPanel.setDefaultTarget(dataTarget);
        columnsLayout.add(seriesLayoutTable);

        Grid settings = createSettingsGrid();
        columnsLayout.add(settings);

        // Each wrapper is linked to its own preview picture and highlight colour.
        previewLabel.registerImageForComponent(columnLayoutTable, AdhocModule.getImageReference("crosstab_columns.png"),
                                               Color.ORANGE);
        previewLabel.registerImageForComponent(rowsLayoutTable, AdhocModule.getImageReference("crosstab_rows.png"),
                                               Color.BLUE);
        previewLabel.registerImageForComponent(seriesLayoutTable, AdhocModule.getImageReference("crosstab_data.png"),
                                               Color.GREEN);
        Grid previewWrapper = new Grid(1);
        previewWrapper.setInsets(new Insets(0, 20, 0, 0));
        previewWrapper.setWidth(new Extent(99, Extent.PERCENT));
        previewLayout = new GridLayoutData();
        previewLayout.setAlignment(new Alignment(Alignment.CENTER, Alignment.TOP));
        previewLabel.setLayoutData(previewLayout);
        previewLabel.setIcon(noneIcon);
        previewWrapper.add(previewLabel);
        splitPane2.add(previewWrapper);
        splitPane2.add(columnsLayout);

        add(splitPane1);
    }

    /**
     * Three-column grid filled row by row: an empty corner cell, the Columns and Rows headings,
     * then per option one label and its columns and rows checkboxes.
     */
    private Grid createSettingsGrid() {
        Grid settingsGrid = new Grid(3);
        settingsGrid.setInsets(new Insets(5, 2));

        settingsGrid.add(new Label());
        Label columns = new Label(messages.getMsg("Crosstab.Columns"));
        columns.setStyleName(AdHocStyle.labelOnPageBGBold.getName());
        settingsGrid.add(columns);
        Label rows = new Label(messages.getMsg("Crosstab.Rows"));
        rows.setStyleName(AdHocStyle.labelOnPageBGBold.getName());
        settingsGrid.add(rows);
        // One layout object is shared by all six checkboxes to centre them in their cells.
        GridLayoutData layoutCheckbox = new GridLayoutData();
        layoutCheckbox.setAlignment(Alignment.ALIGN_CENTER);
        suppressIfEmptyColumns.setLayoutData(layoutCheckbox);
        suppressIfEmptyRows.setLayoutData(layoutCheckbox);
        suppressGrandTotalColumns.setLayoutData(layoutCheckbox);
        suppressGrandTotalRows.setLayoutData(layoutCheckbox);
        totalsOnTopColumns.setLayoutData(layoutCheckbox);
        totalsOnTopRows.setLayoutData(layoutCheckbox);

        Label suppressIfEmpty = new Label(messages.getMsg("Crosstab.suppressIfEmpty"));
        suppressIfEmpty.setStyleName(AdHocStyle.labelOnPageBG.getName());
        settingsGrid.add(suppressIfEmpty);
        settingsGrid.add(suppressIfEmptyColumns);
        settingsGrid.add(suppressIfEmptyRows);

        Label suppressGrandTotal = new Label(messages.getMsg("Crosstab.suppressGrandTotal"));
        suppressGrandTotal.setStyleName(AdHocStyle.labelOnPageBG.getName());
        settingsGrid.add(suppressGrandTotal);
        settingsGrid.add(suppressGrandTotalColumns);
        settingsGrid.add(suppressGrandTotalRows);

        Label SumsOnTop = new Label(messages.getMsg("Crosstab.totalsOnTop"));
        SumsOnTop.setStyleName(AdHocStyle.labelOnPageBG.getName());
        settingsGrid.add(SumsOnTop);
        settingsGrid.add(totalsOnTopColumns);
        settingsGrid.add(totalsOnTopRows);
        return settingsGrid;
    }

    /**
     * Fixes columns 0, 2 and 3 at 20 px, leaving the rest to column 1 (field name) and, in the
     * five-column group tables, to column 4; in the four-column data table column 3 is its remove
     * column.
     */
    private void configureTable(ActionTable table) {
        table.setWidth(new Extent(99, Extent.PERCENT));
        table.getColumnModel().getColumn(0).setWidth(new Extent(20));
        table.getColumnModel().getColumn(2).setWidth(new Extent(20));
        table.getColumnModel().getColumn(3).setWidth(new Extent(20));
        table.setStyleName(AdHocStyle.tableChartCrossTab.getName());
        GridLayoutData layoutCheckbox = new GridLayoutData();
        layoutCheckbox.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        table.setLayoutData(layoutCheckbox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices(VO crosstab) {
        // Any other VO, null included, starts an empty crosstab, so the models are not left with a
        // null crosstab after this call.
        if (crosstab instanceof CrosstabVO) {
            this.crosstab = (CrosstabVO)crosstab;
        } else {
            this.crosstab = new CrosstabVO();
        }
        // The checkboxes show the stored options, so getUserChoices writes them back unchanged.
        CrosstabProperties suppressIfEmpty = this.crosstab.getCrosstabProperties(CrosstabProperties.SUPPRESS_IF_EMPTY);
        suppressIfEmptyColumns.setSelected(suppressIfEmpty.isColumnProperty());
        suppressIfEmptyRows.setSelected(suppressIfEmpty.isRowProperty());
        CrosstabProperties suppressTotals = this.crosstab.getCrosstabProperties(CrosstabProperties.SUPPRESS_TOTALS);
        suppressGrandTotalColumns.setSelected(suppressTotals.isColumnProperty());
        suppressGrandTotalRows.setSelected(suppressTotals.isRowProperty());
        CrosstabProperties totalsOnTop = this.crosstab.getCrosstabProperties(CrosstabProperties.TOTALS_IN_HEADER);
        totalsOnTopColumns.setSelected(totalsOnTop.isColumnProperty());
        totalsOnTopRows.setSelected(totalsOnTop.isRowProperty());

        // The tables are refreshed only after crosstab is replaced, because each model reads the
        // current field on every call.
        columnsTable.getCrosstabModel().fireTableDataChanged();
        rowsTable.getCrosstabModel().fireTableDataChanged();
        dataTable.getCrosstabModel().fireTableDataChanged();
        updateTableBackground(dataTable);

        super.setUserChoices(crosstab);
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData(VO pageData) {
        // Input that is not a VOList is ignored, leaving the earlier field list in place.
        if (pageData instanceof VOList) {
            this.pageData = ((VOList)pageData).getVOList();
            // Fields are shown grouped unless the panel is in data view mode.
            fieldPanel.setItemsGrouped(this.pageData, !context.isDataViewMode());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices() {
        // The checkbox values go only into the copy; the live crosstab keeps the options it had
        // when setUserChoices ran.
        CrosstabVO copy = crosstab.copy();
        copy.setCrosstabProperties(CrosstabProperties.SUPPRESS_IF_EMPTY, new CrosstabProperties(suppressIfEmptyColumns.isSelected(),
                                                                                                suppressIfEmptyRows.isSelected()));
        copy.setCrosstabProperties(CrosstabProperties.SUPPRESS_TOTALS, new CrosstabProperties(suppressGrandTotalColumns.isSelected(),
                                                                                              suppressGrandTotalRows.isSelected()));
        copy.setCrosstabProperties(CrosstabProperties.TOTALS_IN_HEADER, new CrosstabProperties(totalsOnTopColumns.isSelected(),
                                                                                               totalsOnTopRows.isSelected()));
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any action reaching this listener is turned into ACTION_NEXT for the panel, keeping the
        // original source.
        getPanel().actionPerformed(new ActionEvent(e.getSource(), "ACTION_NEXT"));
    }

    /**
     * Starts from white, takes the background of the wrapper style that matches the table's
     * enabled state, and for an enabled table switches to light red when there are no rows or the
     * first row holds no value; for example the data table with no sums shows its placeholder row,
     * getValueAt returns null, and it turns red.
     */
    private void updateTableBackground(CrosstabTable table) {
        Color background = Color.WHITE;
        Style tableWrapper = ApplicationInstance.getActive().getStyle(Grid.class,
                                                                      table.isEnabled() ? AdHocStyle.gridTableWrapper.getName()
                                                                              : AdHocStyle.gridTableWrapperDisabled.getName());
        if (tableWrapper != null) {
            Object bg = tableWrapper.getProperty(Component.PROPERTY_BACKGROUND);
            if (bg instanceof Color) {
                background = (Color)bg;
            }
        }
        if (table.isEnabled()) {
            CrosstabModel model = table.getCrosstabModel();
            // getValueAt takes column then row, so this reads row 0; the row count test only
            // matters for models that can report zero rows.
            if (model.getRowCount() <= 0 || model.getValueAt(1, 0) == null) {
                background = ApplicationStyleSheet.LightRedColor;
            }
        }
        table.setBackground(background);
    }

    /**
     * Only the data table's model leads to a recolour; column and row models pass through here
     * without effect.
     */
    private void refreshDataTable(CrosstabModel newModel) {
        if (dataTable.getCrosstabModel() == newModel) {
            updateTableBackground(dataTable);
        }
    }

    /**
     * Column groups in five table columns: spacer, field, grouping menu, sort menu and remove (4);
     * table rows map one to one onto crosstab.getColumns().
     */
    private CrosstabModel createColumnsModel() {
        return new CrosstabModel() {
            @Override
            public int getColumnCount() {
                return 5;
            }

            @Override
            public int getRemoveColumn() {
                return 4;
            }

            @Override
            public int getRowCount() {
                return crosstab.getColumns().size();
            }

            @Override
            public Object getValueAt(int column, int row) {
                List<VO> groups = crosstab.getColumns();
                // Rows outside the list give null, which the renderer shows as an empty label.
                if (groups == null || row < 0 || row >= groups.size()) {
                    return null;
                }
                return groups.get(row);
            }

            @Override
            public void removeRow(int index) {
                List<VO> groups = crosstab.getColumns();
                // The group leaves the VO list first; then the header is updated and
                // super.removeRow runs.
                groups.remove(index);
                // Going from 9 groups to 8 restores the plain title; see updateMaxLabel.
                updateMaxLabel(columnsGrid, "Crosstab.Columns", groups.size(), 9);
                super.removeRow(index);
            }

            @Override
            public void addField(VO field) {
                if (field instanceof FieldVO) {
                    List<VO> groups = crosstab.getColumns();
                    // at most 9 column groups
                    if (groups.size() >= 9) {
                        // A drop beyond 9 groups is ignored without notice beyond the header text
                        // already showing the maximum.
                        return;
                    }
                    // The dropped field becomes a new GroupVO appended at the end, so the insert
                    // event in super.addField points at the last row.
                    groups.add(new GroupVO((FieldVO)field));
                    // Reaching 9 groups appends the max-reached note to the header title.
                    updateMaxLabel(columnsGrid, "Crosstab.Columns", groups.size(), 9);
                    super.addField(field);
                }
            }

            @Override
            public int moveRow(int row, boolean upwards) {
                // Reordering is handed to the model's moveRow helper together with the column
                // list.
                return moveRow(row, upwards, crosstab.getColumns());
            }
        };
    }

    /**
     * Same five columns and 9-group limit as the columns model, but over crosstab.getRows() and
     * rowsGrid.
     */
    private CrosstabModel createRowsModel() {
        return new CrosstabModel() {
            @Override
            public int getColumnCount() {
                return 5;
            }

            @Override
            public int getRemoveColumn() {
                return 4;
            }

            @Override
            public int getRowCount() {
                return crosstab.getRows().size();
            }

            @Override
            public Object getValueAt(int column, int row) {
                List<VO> groups = crosstab.getRows();
                if (groups == null || row < 0 || row >= groups.size()) {
                    return null;
                }
                return groups.get(row);
            }

            @Override
            public void removeRow(int index) {
                List<VO> groups = crosstab.getRows();
                groups.remove(index);
                updateMaxLabel(rowsGrid, "Crosstab.Rows", groups.size(), 9);
                super.removeRow(index);
            }

            @Override
            public void addField(VO field) {
                if (field instanceof FieldVO) {
                    List<VO> groups = crosstab.getRows();
                    // at most 9 row groups
                    if (groups.size() >= 9) {
                        return;
                    }
                    groups.add(new GroupVO((FieldVO)field));
                    updateMaxLabel(rowsGrid, "Crosstab.Rows", groups.size(), 9);
                    super.addField(field);
                }
            }

            @Override
            public int moveRow(int row, boolean upwards) {
                return moveRow(row, upwards, crosstab.getRows());
            }
        };
    }

    /**
     * Data sums in four table columns: spacer, field label, sum dialog button and remove (3);
     * unlike the group models it has no upper limit.
     */
    private CrosstabModel createDataModel() {
        return new CrosstabModel() {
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
                // Always at least one row: with no sums, or a null list, the table shows a single
                // placeholder row whose value is null.
                return Math.max(1, crosstab.getSums() != null ? crosstab.getSums().size() : 0);
            }

            @Override
            public Object getValueAt(int column, int row) {
                List<VO> sums = crosstab.getSums();
                if (sums == null || row < 0 || row >= sums.size()) {
                    return null;
                }
                return sums.get(row);
            }

            @Override
            public void removeRow(int index) {
                crosstab.getSums().remove(index);
                if (crosstab.getSums() == null || crosstab.getSums().size() == 0) {
                    // When the last sum goes, row 0 is deselected and selection is turned off,
                    // since the remaining row is only the placeholder.
                    dataTable.getSelectionModel().setSelectedIndex(0, false);
                    dataTable.setSelectionEnabled(false);
                }
                super.removeRow(index);
            }

            @Override
            public void addField(VO field) {
                if (field instanceof FieldVO) {
                    List<VO> sums = crosstab.getSums();
                    // The calculator gets the current sums list and the panel's data-view flag
                    // when it builds the new SumVO.
                    sums.add(sumFactory.createSum((FieldVO)field, sums, getPanel().isDataViewMode()));
                    // Selection is enabled again as soon as one real sum exists.
                    dataTable.setSelectionEnabled(true);
                    super.addField(field);
                }
            }

            @Override
            public int moveRow(int row, boolean upwards) {
                return moveRow(row, upwards, crosstab.getSums());
            }
        };
    }

    /**
     * Disabled, borderless 20 by 18 button whose disabled background is the given colour; the
     * renderers use it as the coloured first cell of each row.
     */
    private Button createSpacerButton(Color bg) {
        Button spacerButton = new Button();
        spacerButton.setWidth(new Extent(20));
        spacerButton.setHeight(new Extent(18));
        spacerButton.setDisabledBackground(bg);
        spacerButton.setEnabled(false);
        spacerButton.setDisabledBorder(new Border(0, bg, Border.STYLE_NONE));
        spacerButton.setStyleName("gibtsnicht");
        return spacerButton;
    }

    /**
     * Only the two edge counts change the text: count equal to max appends the maxReached message
     * in brackets, count equal to max - 1 restores the plain title; with max 9, adding the 9th
     * group adds the note and removing one (count 8) drops it again, while other counts leave the
     * text alone.
     */
    private void updateMaxLabel(Component grid, String key, int count, int max) {
        Label label = findLabel(grid);
        if (label != null) {
            if (count == max - 1) {
                label.setText(messages.getMsg(key));
            }
            if (count == max) {
                label.setText(messages.getMsg(key) + " (" + messages.getMsg("Crosstab.maxReached") + ")");
            }
        }
    }

    /**
     * Depth-first search returning the first Label in child order, or null if there is none; on
     * the header grids this is taken as the title label.
     */
    private Label findLabel(Component grid) {
        for (int i = 0; i < grid.getComponentCount(); i++) {
            Component child = grid.getComponent(i);
            if (child instanceof Label) {
                return (Label)child;
            } else {
                Label recursiveResult = findLabel(child);
                if (recursiveResult != null) {
                    return recursiveResult;
                }
            }
        }
        return null;
    }

    /**
     * Wraps a table area as a drop target for the field pane: the given component is the drop and
     * hover area, the icon and tooltip key describe the shortcut, and drops go to the table's
     * model.
     */
    private ColumnSourcePane.DropTarget2 createShortcut(Component target, ImageReference icon, String tooltipKey,
                                                        CrosstabTable table) {
        return new ColumnSourcePane.DropTarget2() {

            @Override
            public Component getTarget() {
                return target;
            }

            @Override
            public String getTooltipKey() {
                return tooltipKey;
            }

            @Override
            public ImageReference getIcon() {
                return icon;
            }

            @Override
            public void onDrop(VO field) {
                // Disabled tables ignore drops, so no group or sum is added while the area is
                // switched off.
                if (table.isEnabled()) {
                    table.getCrosstabModel().addField(field);
                }
            }

        };
    }

    /**
     * The crosstab table model.
     */
    abstract class CrosstabModel extends ColumnTableModel {

        private static final long serialVersionUID = -62374538045084381L;

        /**
         * Base step run after a subclass has appended the new item: fires an insert for the last
         * row, so 3 items give row 2 and an empty model gives row 0, then recolours if this is the
         * data model.
         */
        public void addField(VO field) {
            int row = Math.max(getRowCount() - 1, 0);
            fireTableRowsInserted(row, row);
            refreshDataTable(this);
        }

        @Override
        public void removeRow(int index) {
            // Recolours after the base removal so the data table turns red once its last sum is
            // gone.
            super.removeRow(index);
            refreshDataTable(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            // A full refresh also recolours, which setUserChoices relies on for the data table.
            refreshDataTable(this);
        }
    }

    /**
     * The crosstab table.
     */
    class CrosstabTable extends ActionTable {

        private static final long serialVersionUID = 5685195764606964079L;

        /**
         * Create a new CrossTable with the given model.
         *
         * @param model used to display and edit the data
         */
        public CrosstabTable(CrosstabModel model) {
            super(model, messages);
        }

        /**
         * Returns the model given to the constructor, cast back from the ActionTable base.
         */
        public CrosstabModel getCrosstabModel() {
            return ((CrosstabModel)super.getAdhocModel());
        }

        @Override
        public ActionTableModel getAdhocModel() {
            // Both accessors below return the same CrosstabModel, so base-class code and the Echo2
            // table see one model.
            return getCrosstabModel();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TableModel getModel() {
            return getCrosstabModel();
        }

    }

    /**
     * A renderer to display the sums of the data fields in a cell.
     */
    class SumCellRenderer implements TableCellRenderer {

        private static final long serialVersionUID = 6274540519079317145L;

        private final Color color;

        /**
         * Labeler for the field of each sum cell.
         */
        private FieldLabeler labeler = new FieldLabeler(false);

        public SumCellRenderer(Color color) {
            this.color = color;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent(Table table, Object value, int column, int row) {
            // Column 0 is always the coloured spacer, even on the placeholder row.
            if (column == 0) {
                return createSpacerButton(color);
            }

            // The placeholder row of an empty data table, whose value is null, gets an empty label
            // in every column but the spacer.
            if (!(value instanceof SumVO)) {
                return new Label();
            }

            SumVO sum = (SumVO)value;
            if (column == 1) {
                Label label = labeler.createLabel((VO)value);
                label.setLineWrap(false);
                label.setStyleName("plain");
                return label;
            } else if (column == 2) {
                Button setPropertiesButton = new Button(sumIcon);
                setPropertiesButton.setToolTipText(messages.getMsg("SumDialog.title"));
                setPropertiesButton.setStyleName(AdHocStyle.buttonInTable.getName());
                // The listener is bound to this renderer and this row's sum; the button tooltip is
                // the sum dialog title.
                setPropertiesButton.addActionListener(new SClosure6(this, sum));
                return setPropertiesButton;
            }

            // delete button (table renderer)
            return null;
        }
    }

    /**
     * A renderer to display the groups of the column and row fields in a cell.
     */
    private class GroupCellRenderer implements TableCellRenderer {

        private static final long serialVersionUID = 1;

        /**
         * One labeler shared by all cells of this renderer.
         */
        private FieldLabeler labeler = new FieldLabeler(false);

        private final Color color;

        public GroupCellRenderer(Color color) {
            this.color = color;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent(Table table, Object value, int column, final int row) {
            if (column == 0) {
                // The spacer turns to the neutral background when either the table or its wrapper
                // is disabled.
                boolean enabled = table.isEnabled() && table.getParent().isEnabled();
                return createSpacerButton(enabled ? color : ApplicationStyleSheet.LightBackgroundColor);
            }

            if (!(value instanceof GroupVO)) {
                return new Label();
            }

            final GroupVO group = (GroupVO)value;
            if (column == 1) {
                // Full path is shown except in data view mode; it is set on each call because the
                // labeler is shared by all cells.
                labeler.setShowFullPath(!context.isDataViewMode());
                Label label = labeler.createLabel(group.getField());
                label.setLineWrap(false);
                label.setStyleName("plain");
                return label;

            } else if (column == 2 || column == 3) {
                // Only groups with a date/time field get a grouping menu; others get a label with
                // the empty icon in that cell.
                if (column == 2 && !group.containsDateTimeField()) {
                    return new Label(SortMenuButton.emptyIcon);
                }
                // One listener per cell, closing over this row's group: the chosen menu item's
                // KEY_VALUE decides whether sort order, time period or interval type changes, and
                // the root menu is updated to show the new choice.
                ActionListener listener = new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MenuItem source = (MenuItem)e.getSource();
                        Object value = source.getAttribute("KEY_VALUE");
                        SortMenuButton rootMenu = (SortMenuButton)source.getRootMenu();
                        if (value instanceof SortOrder) {
                            group.setSortOrder((SortOrder)value);
                            rootMenu.setSortOrder((SortOrder)value);
                        } else if (value instanceof TimePeriod) {
                            group.setGroupingByTimePeriod((TimePeriod)value);
                            rootMenu.setTimePeriod((TimePeriod)value);
                        } else if (value instanceof IntervalType) {
                            group.setIntervalType((IntervalType)value);
                            rootMenu.setIntervalType((IntervalType)value);
                        }
                    }
                };
                // The field's value type is passed to the grouping menu.
                int type = group.getField().getValueType();
                SortMenuButton menu;
                if (column == 2) {
                    // Column 2 builds the grouping menu from the group's time period and interval
                    // type, with an id made from the row index.
                    menu = new SortMenuButton(listener, group.getGroupingByTimePeriod(), group.getIntervalType(), messages, type, "Row" + row);
                } else {
                    // Column 3 builds the sort order menu from the group's current order.
                    menu = new SortMenuButton(listener, group.getSortOrder(), true, messages);
                }
                menu.setClickToOpen(true);
                menu.setKeepAlive(false);
                // The menus follow only the table's enabled state, whereas the spacer also checks
                // the parent.
                menu.setEnabled(table.isEnabled());
                return menu;
            }

            // delete button (table renderer)
            return null;
        }
    }
}
