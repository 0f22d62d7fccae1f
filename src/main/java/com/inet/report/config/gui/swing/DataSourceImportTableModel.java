package com.inet.report.config.gui.swing;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.ConfigurationImportChecker.DLLContainer;
import com.inet.report.config.gui.swing.ConfigurationImportChecker.DLLDriver;
import com.inet.report.config.structure.MsgAdmin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * DataSourceImportTableModel provides access to the list of DLLs and the corresponding Driver, as
 * well as the scope.
 * 
 */
public class DataSourceImportTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;
    private ArrayList<DLLContainer> data;
    private ArrayList<Integer> scopes;
    private ArrayList<String> drivers;

    // Predefines for different drv selections
    private ArrayList<String> allNotImported;
    private ArrayList<String> firstDriver;
    private ArrayList<String> loadableDriver;

    private JTable table;

    private String labelprefix = "import";

    public static final int DRIVER_NOTIMPORTED = 0;
    public static final int DRIVER_FIRSTSELECTION = 1;
    public static final int DRIVER_LOADABLE = 2;

    /**
     * Constructor to create a model to select the import constraints of datasources.
     * 
     * @param scope the initial scope.
     * @param datasources the list of datasource to import.
     * @param isimport hint that the import is done from config editor - otherwise we are in RAS
     *        config creation mode.
     */
    public DataSourceImportTableModel(int scope, ArrayList<DLLContainer> datasources,
            boolean isimport) {
        super();

        // Find predefined drivers for scenarios:
        allNotImported = new ArrayList<String>();
        firstDriver = new ArrayList<String>();
        loadableDriver = new ArrayList<String>();

        String selected;
        if (!isimport) {
            labelprefix = "creation";
        }

        Class<?> dbClass = null;
        if (LoaderUtils.getUpdateableClassLoader() != null) {
            try {
                // The updateable loader is tried first so classes it loaded are found; the system
                // loader is the fallback.
                dbClass = LoaderUtils.classForName("com.inet.report.Database");
            } catch (ClassNotFoundException e) {
                // db is not availabe
            }
        }
        if (dbClass == null) {
            try {
                dbClass = Class.forName("com.inet.report.Database");
            } catch (ClassNotFoundException e) {
                // db is not availabe
            }
        }
        if (dbClass == null) {
            BaseUtils.warning("Class com.inet.report.Database not found. Please add ClearReports.jar to your classpath.");
        }
        this.data = new ArrayList<DLLContainer>();
        this.data.addAll(datasources);

        this.scopes = new ArrayList<Integer>();
        // Every row starts with the same scope; scopes, drivers and data stay index-aligned by
        // row.
        for (int j = 0; j < this.data.size(); j++) {
            scopes.add(scope);
        }

        this.drivers = new ArrayList<String>();
        for (int i = 0; i < this.data.size(); i++) {
            ArrayList<DLLDriver> db = this.data.get(i).getDrivers();

            // Default do no import means "none" and must be used if
            // no driver is selectable
            selected = MsgAdmin.getInstance().getMsg("config" + labelprefix + ".datasources.doNotImport");
            allNotImported.add(selected);

            // If table empty we selected the "do not import".
            // Otherwise we try to find a preselected and loadable driver unless we found one.
            if (db.size() > 0) {
                for (int j = 0; j < db.size(); j++) {
                    DLLDriver dbi = db.get(j);
                    // Only the first driver is recorded; a row without drivers records the
                    // "do not import" entry so the lists stay aligned.
                    if (j == 0) {
                        firstDriver.add(dbi.toString());
                    }
                    try {
                        // check driver first, contains fully defined driver
                        String classname = dbi.getProperty(dbi.toString() + ".driver");
                        if (classname != null) {
                            LoaderUtils.classForName(classname);
                            // save first suggested and loadable driver
                            selected = dbi.toString();
                            break;
                        }

                    } catch (ClassNotFoundException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    }
                    try {
                        // check class entry (only datasources)
                        String classname = dbi.getProperty(dbi.toString() + ".class");
                        if (classname != null) {
                            // test type
                            Class<?> dscls = LoaderUtils.classForName(classname);
                            // A ".class" entry counts only if it is a Database subclass whose
                            // useJdbcDriver() returns false.
                            if (dbClass != null && dbClass.isAssignableFrom(dscls)) {
                                Method m = dscls.getMethod("useJdbcDriver");
                                boolean jdbc = (Boolean) m.invoke(dscls.newInstance(), (Object[]) null);
                                if (!jdbc) {
                                    selected = dbi.toString();
                                    break;
                                }
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    } catch (SecurityException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    } catch (NoSuchMethodException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    } catch (IllegalArgumentException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    } catch (IllegalAccessException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    } catch (InvocationTargetException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    } catch (InstantiationException e) {
                        // do nothing. Test next one, maybe we find it anyway.
                    }
                }
            } else {
                firstDriver.add(selected);
            }
            // The loadable preset is the same choice as the initial row value.
            drivers.add(selected);
            loadableDriver.add(selected);
        }
    }

    /**
     * Set all scopes to this scope.
     * 
     * @param scope the scope to set
     */
    public void selectScopes(int scope) {
        scopes.clear();
        for (int j = 0; j < this.data.size(); j++) {
            scopes.add(scope);
        }
        fireTableDataChanged();
    }

    /**
     * Set all drivers to this driver preselection.
     * 
     * @param dbselection the selection to set
     */
    public void selectDrivers(int dbselection) {
        drivers.clear();
        switch (dbselection) {
        case DRIVER_NOTIMPORTED: {
            drivers.addAll(allNotImported);
            break;
        }
        case DRIVER_FIRSTSELECTION: {
            // firstDriver holds one entry per row; rows without drivers use "do not import".
            drivers.addAll(firstDriver);
            break;
        }
        case DRIVER_LOADABLE: {
            drivers.addAll(loadableDriver);
            break;
        }
        }
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public int getRowCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        switch (col) {
        case 0: {
            return data.get(row).toString();
        }
        case 1: {
            return drivers.get(row);
        }
        case 2: {
            // Column 2 yields the raw scope number, not a ScopeEntry.
            return scopes.get(row);
        }
        }
        return "";
    }

    public DLLContainer getDLLContainerAt(int row) {
        return data.get(row);
    }

    @Override
    public void setValueAt(Object val, int row, int col) {
        if (val != null) {
            switch (col) {
            case 1: {
                drivers.set(row, val.toString());
                break;
            }
            case 2: {
                // Column 2 edits must come as ScopeEntry; any other type throws
                // ClassCastException.
                scopes.set(row, ((ScopeEntry) val).getNumber());
                break;
            }
            }
        }
        // Notify about change, because it might have side effects to other table cells.
        // e.g. when a new driver is selected.
        fireTableDataChanged();
        // Keep selection on the line.
        table.setRowSelectionInterval(row, row);
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case 0: {
            return MsgAdmin.getInstance().getMsg("configimport.datasources.dll");
        }
        case 1: {
            return MsgAdmin.getInstance().getMsg("configimport.datasources.driver");
        }
        case 2: {
            return MsgAdmin.getInstance().getMsg("configimport.datasources.scope");
        }
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        switch (column) {
        case 0: {
            return false;
        }
        case 1: {
            return true;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    public DLLDriver getSelectedDriver(int row) {
        // Matched against getName(), while the stored value comes from toString(); an entry is
        // found only where the two agree.
        String selected = drivers.get(row);
        for (int i = 0; i < data.size(); i++) {
            ArrayList<DLLDriver> list = data.get(row).getDrivers();
            for (DLLDriver l : list) {
                if (l.getName().equals(selected)) {
                    return l;
                }
            }
        }
        return null;
    }

    public void setTable(JTable table) {
        this.table = table;
    }

}
