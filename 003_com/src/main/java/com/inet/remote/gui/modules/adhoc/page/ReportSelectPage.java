/*
 * Wizard page for choosing a report, built as a split pane with a one-column table of directories
 * on one side and a grid of thumbnail buttons on the other. setPageData turns a map of directory
 * paths to report types into sorted button lists. It fills the table with an "all" row followed by
 * one row per directory, restores a row selection and redraws the grid. Clicking a table row calls
 * updateThumbnails, which shows that directory's buttons, or every button for the "all" row. A
 * single click on a button records its id as the user choice and fires a property change; a double
 * click asks the view context to move to the next page. The selected report id, the shown
 * directory and the cached list of all buttons are shared state that each data load resets.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.PageType;
import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.echo2.DoubleClickButton;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.components.TableWrapper;
import com.inet.remote.gui.modules.repositorybrowser.view.RepositoryBrowserView;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.report.repository.BaseResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.TableModelEvent;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

/**
 * Representation of a single wizard page
 *
 */
public class ReportSelectPage extends AdhocPage implements ActionListener {
    /**
     * Minimum number of cells in the thumbnail grid; a directory with fewer buttons is padded with
     * spacer grids, so 2 buttons get 3 spacers.
     */
    private static final int REPORT_GRID_COLUMNS = 5;
    private Grid thumbnailGrid;
    private Table directoryTable;
    /**
     * Sorted buttons per directory path from the last setPageData call; setPageData treats an
     * empty map as the first load.
     */
    private HashMap<String, List<ReportThumbnailButton>> reportsByDirectory = new HashMap<String, List<ReportThumbnailButton>>();
    /**
     * Lazily built, name-sorted union of all directory lists; setPageData sets it to null so it is
     * rebuilt from fresh data.
     */
    private List<ReportThumbnailButton> allButtons;
    /**
     * Starts as -1, becomes null after a data load or a null user choice, and getUserChoices
     * returns null while it is null.
     */
    private Integer selectedReportId = Integer.valueOf(-1);
    /**
     * Entry whose buttons the grid currently shows; updateThumbnails rebuilds the grid only when
     * the selected row's entry differs from this one.
     */
    private ReportSelectPage.DirectoryEntry selectedDirectory;
    private SplitPane splitPane;
    private DirectoryTableModel directoryModel = new DirectoryTableModel();
    private ReportThumbnailButton selectedButton;
    private final MessageBundle messages;
    private ContentPane thumbnailPane;
    /**
     * Both comparators are inner-class instances, so they are built with this page as their
     * enclosing instance.
     */
    private Comparator<ReportSelectPage.ReportThumbnailButton> nameComparator = new NameComparator(this);
    private Comparator<ReportSelectPage.ReportThumbnailButton> historyComparator = new HistoryComparator(this);

    /**
     * Minimal one-column table model holding DirectoryEntry rows; clear and addDirectory do not
     * notify listeners, so callers must call fireTableChanged after a batch of changes.
     */
    private static class DirectoryTableModel implements TableModel
    {
      private List<ReportSelectPage.DirectoryEntry> data = new ArrayList<DirectoryEntry>();
      private Set<TableModelListener> listeners = new HashSet<TableModelListener>();

      public void addTableModelListener(TableModelListener listener)
      {
        listeners.add(listener);
      }

      public void clear()
      {
        data.clear();
      }

      public void addDirectory(ReportSelectPage.DirectoryEntry entry)
      {
        data.add(entry);
      }

      public Class<?> getColumnClass(int column)
      {
        return ReportSelectPage.DirectoryEntry.class;
      }

      public int getColumnCount()
      {
        return 1;
      }

      public String getColumnName(int column)
      {
        return "Directory";
      }

      public int getRowCount()
      {
        return data.size();
      }

      /**
       * Parameters arrive column first; the column is ignored, and a row outside 0..size-1 yields
       * null, which callers rely on for empty tables.
       */
      public Object getValueAt(int column, int row)
      {
        if(row >= 0 && row < data.size())
        {
          return data.get(row);
        }
        return null;
      }

      public void removeTableModelListener(TableModelListener listener)
      {
        listeners.remove(listener);
      }

      /**
       * Reports rows 0 through the current size as changed, telling every registered table to
       * re-read the whole model.
       */
      public void fireTableChanged()
      {
        TableModelEvent e = new TableModelEvent(this, 0, data.size());
        for(TableModelListener l : listeners)
        {
          l.tableChanged(e);
        }
      }

      /**
       * Linear search by path; when nothing matches it falls back to row 0, which after
       * setPageData is the "all" entry.
       */
      public int indexOfPath(String path)
      {
        for(int i = 0;i < data.size();i++)
        {
          if(path.equals(data.get(i).path))
            return i;
        }
        return 0;
      }
    }

    /**
     * Renders each entry as a label; entries below the top level are indented by a spacer icon
     * with a margin of 12 pixels per level (level 2 gives 24), and top-level entries are bold.
     */
    private static class DirectoryCellRenderer implements TableCellRenderer
    {
      public Component getTableCellRendererComponent(Table table, Object value, int column, int row)
      {
        Label label = new Label();
        label.setStyleName("plain");
        label.setText(value.toString()); //$NON-NLS-1$

        if(value instanceof ReportSelectPage.DirectoryEntry)
        {
          label.setLineWrap(false);

          ReportSelectPage.DirectoryEntry entry = (ReportSelectPage.DirectoryEntry)value;
          if(entry.getLevel() > 0)
          {
            label.setIcon(new StaticImageReference("/com/inet/remote/gui/template/images/space.gif")); //$NON-NLS-1$
            label.setIconTextMargin(new Extent(entry.getLevel() * 12));
          }
          else
          {
            label.setStyleName("bold");
          }
        }
        return label;
      }
    }

    /**
     * Creates a new report select page.
     */
    public ReportSelectPage(MessageBundle messages)
    {
        super(PageType.Report);

        this.messages = messages;

        initComponents();
    }

    /**
     * Initialize the components and add them to the body panel
     */
    private void initComponents()
    {
        splitPane = new PreventSelectionSplitPane();
        splitPane.setOrientation(3);
        splitPane.setStyleName(AdHocStyle.splitReportSelect.getName());

        thumbnailGrid = new Grid();
        thumbnailGrid.setStyleName(AdHocStyle.gridPictograms.getName());

        directoryTable = new Table(directoryModel);
        directoryTable.setRenderId("dirList");
        directoryTable.getSelectionModel().setSelectionMode(0);
        directoryTable.setSelectionEnabled(true);
        directoryTable.setEnabled(true);
        directoryTable.setStyleName(AdHocStyle.tableList.getName());
        // The header renderer supplies no component, so no heading text is given for the directory
        // column.
        directoryTable.setDefaultHeaderRenderer(new TableCellRenderer()
        {
          public Component getTableCellRendererComponent(Table table, Object column, int row, int column2)
          {
            return null;
          }
        });
        directoryTable.setDefaultRenderer(ReportSelectPage.DirectoryEntry.class, new DirectoryCellRenderer());

        // The directory table goes in first and the thumbnail pane second, which fixes their sides
        // in the split pane.
        splitPane.add(TableWrapper.create(directoryTable, null, null));

        thumbnailPane = new ContentPane();
        thumbnailPane.setStyleName(AdHocStyle.reportSelectBackground.getName());
        thumbnailPane.add(thumbnailGrid);
        splitPane.add(thumbnailPane);
        add(splitPane);

        initListeners();

        // Preselects row 0 while the model is still empty; the first setPageData overrides this
        // through selectDefaultDirectory because reportsByDirectory is still empty then.
        directoryTable.getSelectionModel().setSelectedIndex(0, true);
    }

    /**
     * init listener
     */
    private void initListeners()
    {
      // Handles clicks on table rows; code in this class that changes the selection itself calls
      // updateThumbnails explicitly afterwards.
      directoryTable.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          updateThumbnails();
        }
      });
    }

    /**
     * Shows the buttons for the lowest selected row, doing nothing when no row is selected.
     * Clicking the already shown row leaves the grid untouched because the equals check fails.
     */
    private void updateThumbnails()
    {
      int minIndex = directoryTable.getSelectionModel().getMinSelectedIndex();
      if(minIndex < 0)
        return;
      ReportSelectPage.DirectoryEntry directoryEntry = (ReportSelectPage.DirectoryEntry)directoryModel.getValueAt(0, minIndex);
      if(directoryEntry != null && !directoryEntry.equals(selectedDirectory))
      {
        selectedDirectory = directoryEntry;
        // The "all" row shows the cached union sorted by name; any other row shows its directory's
        // list in the order setPageData sorted it.
        List<ReportThumbnailButton> list = ((ReportSelectPage.DirectoryEntry)selectedDirectory).showAll?getAllButtons():reportsByDirectory.get(((ReportSelectPage.DirectoryEntry)selectedDirectory).path);

        thumbnailGrid.removeAll();
        for(ReportSelectPage.ReportThumbnailButton btn : list)
        {
          thumbnailGrid.add(btn);
        }

        //Add empty elements for the formating of the grid
        if(list.size() < REPORT_GRID_COLUMNS)
        {
            for(int i = list.size();i < REPORT_GRID_COLUMNS;i++)
            {
                Grid emptyPanel = new Grid();
                emptyPanel.setStyleName(AdHocStyle.gridPreviewSpacer.getName());
                thumbnailGrid.add(emptyPanel);
            }
        }
      }
    }

    /**
     * set data for the select page
     */
    @Override
    public void setPageData(VO data)
    {
        // A null argument or a null map leaves the page unchanged. Otherwise every button, list
        // and directory row is rebuilt from the map.
        ReportTypesMapVO viewData = (ReportTypesMapVO)data;

        // Computed before the clear below, since the check depends on the data from the previous
        // call.
        boolean firstLoad = reportsByDirectory.size() == 0;

        Locale currentLocale = getUserLocale();
        if(viewData != null && viewData.getReportTypesMap() != null)
        {
            allButtons = null;
            selectedReportId = null;
            selectedDirectory = null;
            reportsByDirectory.clear();
            // Remembered before the table is rebuilt, so that the same row position can be
            // selected again afterwards.
            int oldIndex = directoryTable.getSelectionModel().getMaxSelectedIndex();

            directoryModel.clear();
            // The "all" entry is always row 0; its path is the localized text and showAll marks it
            // as the union of every directory.
            directoryModel.addDirectory(new ReportSelectPage.DirectoryEntry(messages.getMsg("all"), true));

            Set<Map.Entry<String, ArrayList<ReportTypeVO>>> entrySet = viewData.getReportTypesMap().entrySet();

            for(Map.Entry<String, ArrayList<ReportTypeVO>> entry : entrySet)
            {
              String dirName = entry.getKey();
              ArrayList<ReportTypeVO> directoryReports = entry.getValue();

              List<ReportThumbnailButton> buttonList = new ArrayList<ReportThumbnailButton>();
              for(ReportTypeVO reportTypeVO : directoryReports)
              {
                // Each report becomes one button registered with this page, and it keeps both the
                // raw name and the display name for the user's locale.
                buttonList.add(createButton(reportTypeVO.getId(), reportTypeVO.getThumbnail(), reportTypeVO.getName(), reportTypeVO.getDisplayName(currentLocale)));
              }
              if(buttonList != null && buttonList.size() > 0)
              {
                // The layout type of the first button's id picks the order: a history directory
                // lists ids in descending order, so 9, 7, 3; any other directory is sorted by
                // name.
                if(AHConstants.LayoutType.getType(buttonList.get(0).id) != AHConstants.LayoutType.HISTORY)
                  Collections.sort(buttonList, nameComparator);
                else
                  Collections.sort(buttonList, historyComparator);
              }
              reportsByDirectory.put(dirName, buttonList);
              // Rows follow the iteration order of the supplied map, and a directory with no
              // reports still gets a row and an empty list.
              directoryModel.addDirectory(new ReportSelectPage.DirectoryEntry(dirName));
            }
            directoryModel.fireTableChanged();

            // The default directory is chosen on the first load or when the old row no longer
            // exists. Otherwise the old row is kept, for example row 3 of 5, and no previous
            // selection (-1) maps to row 1, the first real directory.
            if(firstLoad || oldIndex >= directoryModel.getRowCount())
              selectDefaultDirectory();
            else
              directoryTable.getSelectionModel().setSelectedIndex(oldIndex == -1?1:oldIndex, true);

            // selectedDirectory was reset to null above, so this always refills the grid whenever
            // a row is selected.
            updateThumbnails();
        }
    }

    /**
     * Picks the first row whose path has more than one segment, such as "reports/sales" at level
     * 1; if there is none it picks row 0. It does not redraw the grid, so callers follow it with
     * updateThumbnails.
     */
    private void selectDefaultDirectory()
    {
      for(int i = 0;i < directoryModel.getRowCount();i++)
      {
        ReportSelectPage.DirectoryEntry directoryEntry = (ReportSelectPage.DirectoryEntry)directoryModel.getValueAt(0, i);
        if(directoryEntry.getLevel() > 0)
        {
          directoryTable.getSelectionModel().setSelectedIndex(i, true);
          return;
        }
      }
      if(directoryModel.getRowCount() > 0)
      {
        directoryTable.getSelectionModel().setSelectedIndex(0, true);
      }
    }

    /**
     * @param reportid the id of the report
     * @param newThumbnail The reports thumbnail
     * @param displayName the name of the report
     * @return a thumbnail button for a report
     */
    private ReportThumbnailButton createButton(int reportid, byte[] newThumbnail, String reportName, String displayName)
    {
        ReportThumbnailButton reportBtn = new ReportThumbnailButton(reportid, newThumbnail, reportName, displayName, thumbnailPane);
        // Registers the page as the button's listener, so single and double clicks arrive in
        // actionPerformed.
        reportBtn.addActionListener(this);
        return reportBtn;
    }

    /**
     * set the given user input data for the select page
     *
     * @param input selected data
     */
    @Override
    public void setUserChoices(VO input)
    {
        if(input != null)
        {
            // The number in the NumberVO is reduced to an int and boxed so it can be compared with
            // selectedReportId by value.
            Integer newSelectedReportId = Integer.valueOf(((NumberVO)input).getNumber().intValue());
            if(!newSelectedReportId.equals(selectedReportId))
            {
              // Passing true makes the directory table jump to the directory that contains the
              // chosen report.
              selectReport(newSelectedReportId, true);
            }
        }
        else
        {
          // A null choice clears the selected id and falls back to the default directory before
          // the grid is refreshed.
          selectedReportId = null;
          selectDefaultDirectory();
          updateThumbnails();
        }
    }

    /**
     * @return the user report selection as input data
     */
    @Override
    public VO getUserChoices()
    {
      // While no report is chosen the page reports null; the initial -1 would be returned as
      // NumberVO(-1).
      return selectedReportId == null?null:new NumberVO(selectedReportId.intValue());
    }

    /**
     * @return name of the selection report
     */
    public String getSelectedReportName()
    {
        // Returns the display name of the button last matched in selectReport, not its raw name.
        return selectedButton != null? selectedButton.displayName : null;
    }

    /**
     * Select the report with the given report ID
     *
     * @param newSelectedReportId ID of the report to select
     */
    private void selectReport(Integer newSelectedReportId, boolean updateDirectoryTable)
    {
      // Updates the selected style of every button through the cached union of all buttons;
      // selectedButton changes only when a button with the id exists.
      if(selectedReportId == null || !selectedReportId.equals(newSelectedReportId))
      {
        selectedReportId = newSelectedReportId;
        for(ReportThumbnailButton button : getAllButtons())
        {
          boolean isSelected = isSelected(button);
          button.setSelected(isSelected);
          if(isSelected)
            selectedButton = button;
        }

        if(updateDirectoryTable)
        {
          // Each button belongs to exactly one directory list, so this selects that directory's
          // row and refreshes the grid. Clicks pass false because the clicked button is already
          // visible.
          for(Map.Entry<String, List<ReportThumbnailButton>> directoryEntry : reportsByDirectory.entrySet())
          {
            if(directoryEntry.getValue().contains(selectedButton))
            {
              int index = directoryModel.indexOfPath(directoryEntry.getKey());
              directoryTable.getSelectionModel().setSelectedIndex(index, true);
              updateThumbnails();
            }
          }
        }
      }
    }

    private boolean isSelected(ReportSelectPage.ReportThumbnailButton button)
    {
      // Boxes the button id for comparison by value; the result is false whenever no report is
      // selected.
      return Integer.valueOf(button.id).equals(selectedReportId);
    }

    /**
     * The union is built on first use after each data load and sorted by name even for history
     * directories; sorting this new list leaves the per-directory lists unchanged.
     */
    private List<ReportSelectPage.ReportThumbnailButton> getAllButtons()
    {
      if(allButtons == null)
      {
        allButtons = new ArrayList<ReportSelectPage.ReportThumbnailButton>();
        for(List<ReportSelectPage.ReportThumbnailButton> list : reportsByDirectory.values())
        {
          for(ReportSelectPage.ReportThumbnailButton button : list)
          {
            allButtons.add(button);
          }
        }

        Collections.sort(allButtons, nameComparator);
      }
      return allButtons;
    }

    /**
     * Looks only at the last table row. If that row is a real directory whose last button has the
     * STORED layout type, the row is selected and shown. With an empty table the index is -1,
     * getValueAt returns null and nothing happens.
     */
    public void selectStoredDirectory()
    {
      int index = directoryModel.getRowCount() - 1;
      DirectoryEntry de = (DirectoryEntry)directoryModel.getValueAt(0, index);
      if(de != null && !de.showAll)
      {
        List<ReportThumbnailButton> buttons = reportsByDirectory.get(de.path);
        if(buttons.size() > 0)
        {
          AHConstants.LayoutType lastLayout = AHConstants.LayoutType.getType(buttons.get(buttons.size()-1).id);
          if(lastLayout == AHConstants.LayoutType.STORED)
          {
            directoryTable.getSelectionModel().setSelectedIndex(index, true);
            updateThumbnails();
          }
        }
      }
    }

    /**
     * Table row for a directory path. Splitting on "/" gives "reports/sales" a level of 1 and the
     * name "sales". Equality uses the path together with the showAll flag.
     */
    private class DirectoryEntry implements Serializable
    {
      private String path;
      private String name;
      private boolean showAll;
      private int level;

      DirectoryEntry(String path)
      {
        this(path, false);
      }

      DirectoryEntry(String path, boolean showAll)
      {
        // A null path is rejected before splitting, so every entry has a non-null path for equals
        // and indexOfPath.
        if(path == null)
          throw new IllegalArgumentException("path is null");
        this.path = path;
        this.showAll = showAll;
        String[] parts = path.split("/");
        level = parts.length-1;
        name = parts[parts.length - 1];
      }
      

      @Override
      public String toString()
      {
        return name;
      }
      @Override
      public boolean equals(Object obj)
      {
        if(obj instanceof ReportSelectPage.DirectoryEntry)
        {
          ReportSelectPage.DirectoryEntry other = (ReportSelectPage.DirectoryEntry)obj;
          return other.path.equals(this.path) && other.showAll == this.showAll;
        }
        return false;
      }
      
      public int getLevel()
      {
        return level;
      }
    }

    /**
     * Represents a button which contains a report name and thumbnail.
     */
    static class ReportThumbnailButton extends DoubleClickButton {
      private static final long serialVersionUID = 0L;
        /**
         * Maximum time to wait for the media tracker.
         */
        private static final long MEDIA_TRACKER_TIMEOUT = 2000L;

        /**
         * Start opacity of the reflection for report thumbnails
         */
        private static final int ALPHA_LIGHT_TRANSLUCENT = 70;

        /**
         * Start opacity of the reflection for placeholder images
         */
        private static final int ALPHA_TRANSLUCENT = 255;

        /**
         * ID of the report represented
         */
        final int id;

        /**
         * Placeholder image, used if no thumbnail is available.
         */
        private static Image noReportImage = null;

        /**
         * Placeholder image, used if no thumbnail is available.
         */
        private static Image noThumbnailImage = null;

        /**
         * Font used to draw the report's name.
         */
        private Font labelFont = new Font("sans", Font.PLAIN, 11); //$NON-NLS-1$

        /**
         * Reflection renderer to add a reflection to the thumbnail images.
         */
        private static ImageReflection reflectionRenderer = new ImageReflection();

        /**
         * Layout data shared by every button, which centers each button horizontally and aligns it
         * to the top of its grid cell.
         */
        private static GridLayoutData gridLayout;

        /**
         * Raw report name, used for name sorting and for building the render id.
         */
        final String name;

        /**
         * Localized name, shown as the tooltip and the image label and returned by
         * getSelectedReportName.
         */
        private final String displayName;

        /**
         * Configures the one reflection renderer that all buttons share: a 96 by 96 target, a
         * reflection size of 25, a one-pixel gray border, baseline centering, margins, and a label
         * background taken from the application's gray color.
         */
        static
        {
            reflectionRenderer.setTargetSize(96, 96, false);

            reflectionRenderer.setReflectionSize(25, false);

            reflectionRenderer.setBorder(1, Color.GRAY);

            reflectionRenderer.setCenterMode(ImageReflection.CENTER_MODE.baseline);

            reflectionRenderer.setMargin(new Insets(4, 8, 4, 8));
            reflectionRenderer.setReflectBorder(false);

            nextapp.echo2.app.Color color = ApplicationStyleSheet.GrayBackgroundColor;
            Color bgColor = new Color(color.getRgb());
            reflectionRenderer.setLabelBg(bgColor, 5);

            gridLayout = new GridLayoutData();
            gridLayout.setAlignment(new Alignment(Alignment.CENTER, Alignment.TOP));
        }

        /**
         * Constructor.
         *
         * @param newId ID of the report in the repository
         * @param newThumbnail The reports thumbnail
         * @param newName the name of the report
         * @param displayName the display name of the report
         * @param pane the parent content pane
         */
        public ReportThumbnailButton(int newId, byte[] newThumbnail, String newName, String displayName, ContentPane pane)
        {
            this.displayName = displayName;

            setLayoutData(gridLayout);
            // The render id keeps only ASCII letters and digits, so "Sales Report 2" becomes
            // "btnSalesReport2".
            setRenderId("btn" + newName.replaceAll("[^a-zA-Z0-9]", ""));
            id = newId;
            name = newName;

            // Both placeholder images are loaded once into static fields, each waiting up to
            // MEDIA_TRACKER_TIMEOUT milliseconds so it is ready before drawing; an interruption
            // only prints the stack trace and construction continues.
            if(noThumbnailImage == null)
            {
                noThumbnailImage = Toolkit.getDefaultToolkit().getImage(RepositoryBrowserView.class.getResource("/com/inet/remote/gui/template/images/no_thumbnail.png"));
                MediaTracker mediaTracker = new MediaTracker(new JLabel());
                mediaTracker.addImage(noThumbnailImage, 1);
                try
                {
                    mediaTracker.waitForAll(MEDIA_TRACKER_TIMEOUT);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if(noReportImage == null)
            {
                noReportImage = Toolkit.getDefaultToolkit().getImage(RepositoryBrowserView.class.getResource("/com/inet/remote/gui/template/images/no_report.png"));
                MediaTracker mediaTracker = new MediaTracker(new JLabel());
                mediaTracker.addImage(noReportImage, 1);
                try
                {
                    mediaTracker.waitForAll(MEDIA_TRACKER_TIMEOUT);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            setStyleName(AdHocStyle.buttonPictogram.getName());
            setToolTipText(displayName);

            Image image = null;

            if(newThumbnail != null)
            {
                // Thumbnail bytes are decoded through ImageIcon; when no bytes are given, a
                // placeholder image is used below.
                image = new ImageIcon(newThumbnail).getImage();
            }

            Image reflectImage;

            nextapp.echo2.app.Color color = ApplicationStyleSheet.GrayBackgroundColor;
            nextapp.echo2.app.Color color1 = nextapp.echo2.app.Color.BLACK;
            Style style = null;

            // Requires an active ApplicationInstance and a non-null pane; the page passes its
            // thumbnail pane, which initComponents creates before any data arrives.
            style = ApplicationInstance.getActive().getStyle(pane.getClass(), pane.getStyleName());

            if(style!=null)
            {
                // The pane style's background and foreground colors replace the default gray
                // background and black text color when they are Color values.
                Object property = style.getProperty("background");
                if(property instanceof nextapp.echo2.app.Color)
                    color = (nextapp.echo2.app.Color) property;

                property = style.getProperty("foreground");
                if(property instanceof nextapp.echo2.app.Color)
                    color1 = (nextapp.echo2.app.Color) property;
            }

            // The renderer is static and shared, so the background color and start alpha must be
            // set right before this button's createReflection call.
            reflectionRenderer.setReflectionBGColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
            
            reflectionRenderer.setStartAlpha(ALPHA_LIGHT_TRANSLUCENT);
            if(image == null)
            {
              // Chooses a placeholder: a display name that passes the repository resource file
              // filter gets the no-thumbnail image, any other name gets the no-report image.
              // Placeholders are drawn at alpha 255 instead of 70.
              if(BaseResource.resourceFileFilter.accept(new File(displayName)))
              {
                image = noThumbnailImage;
              } 
              else
              {
                image = noReportImage;
              }
              reflectionRenderer.setStartAlpha(ALPHA_TRANSLUCENT);
            }

            Color textColor = new Color(color1.getRed(), color1.getGreen(), color1.getBlue());

            reflectImage = reflectionRenderer.createReflection(image, displayName, textColor, labelFont);

            setIcon(new AwtImageReference(reflectImage));
        }

        /**
         * @return the ID of the represented report for use in the RemoteReport System.
         */
        public int getReportID()
        {
            return id;
        }

        /**
         * Marks this button as selected or not selected.
         *
         * @param selected
         */
        public void setSelected(boolean selected)
        {
            // Selection is shown only by switching between the selected and normal pictogram style
            // names.
            setStyleName((selected) ? AdHocStyle.buttonPictogramSelected.getName() : AdHocStyle.buttonPictogram.getName());
        }
    }

    /**
     * This is the action event handler for the single and double click events of the ReportThumbnailButton.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Only thumbnail buttons are handled. The report is selected without moving the directory
        // table. A double click triggers the next-page action and fires no property change. A
        // single click fires the user-data change with the page type as the old value and the new
        // choice as the new value.
        if(actionEvent.getSource() instanceof ReportThumbnailButton)
        {
            ReportThumbnailButton button = (ReportThumbnailButton) actionEvent.getSource();
            selectReport(Integer.valueOf(button.getReportID()), false);
            if("dblActionCommand".equals(actionEvent.getActionCommand()))
            {
                getViewContext().actionPerformed(new ActionEvent(actionEvent.getSource(), "ACTION_NEXT"));
            } else
            {
                firePropertyChange("PROP_USER_DATA_CHANGE", this.getPageType(), getUserChoices());
            }
        }
    }
    
    /**
     * Common base of both comparators, making them Serializable; because it is an inner class,
     * subclasses must be built through an enclosing page instance.
     */
    abstract class ReportButtonComparator implements Serializable,Comparator<ReportSelectPage.ReportThumbnailButton>
    {
    }
}
