/*
 * Exposes report files ending in .rpt, found in the datasource's search directories, as tables
 * whose rows come from running each report. getTableSourceInfos lists the files, getColumnInfos
 * runs a report once to learn its columns and prompts, and getTableSourceData runs it again and
 * returns its rows. Both runs go through openReportEngine and copyPromptValues, which must come
 * before execute. Rows travel from the renderer ColumnCollector into a BlockingResultSet: endRow
 * appends each row and wakes readers, finish marks the set done, and next waits in between.
 */
package com.inet.report;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.ResultSetWrapper;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.csv.CsvColumn;
import com.inet.report.servlets.ServletSettings;
import com.inet.report.util.EngineUtils;
import com.inet.shared.utils.MemoryStream;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Classic report file provider as data factory.
 */
public class ReportFileDatabase extends RelativePathDataFactory {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource tds, String aScope) throws ReportException {//NOSONAR
        // Later directories overwrite earlier ones on equal names, so each report name appears
        // once; sales.rpt is listed as sales.
        HashMap<String, TableSourceInfo> tableFiles = new HashMap<>();
        ArrayList<String> toSearch = getReportPaths(tds);
        for (int idx = 0; idx < toSearch.size(); idx++) {
            String dir = toSearch.get(idx);
            File dirFile = new File(dir);
            // list returns null for a path that is not a readable directory, and such entries are
            // skipped.
            String[] fileNames = dirFile.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (fileName.endsWith(".rpt")) {
                        fileName = fileName.substring(0, fileName.length() - 4);
                        tableFiles.put(fileName, new TableSourceInfo(aScope, null, fileName, 20));
                    }
                }
            }
        }

        return tableFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<ColumnInfo> getColumnInfos(@Nonnull Datasource aDSrc, String aCat, String aScm, String aDbIdentifier, int aColMode)
            throws ReportException {
        ColumnCollector engine = openReportEngine(aDSrc, aDbIdentifier);
        Engine eng = engine.getEngine();

        // run the engine until a PromptRequestException is thrown or we collected the columns
        Properties props = new Properties();
        // Applying the properties may already throw PromptRequestException; its prompts are kept
        // and the run goes on.
        props.setProperty("promptonrefresh", "1");
        Prompt[] promptRequest = null;
        try {
            ReportSettings.applyProperties(engine, props, true);
        } catch (PromptRequestException e) {
            promptRequest = e.getPrompts();
        }
        eng.setSF("false");
        // Outer prompt values are copied in before execute so that the nested report does not ask
        // for them again.
        copyPromptValues(aDSrc, eng);
        try {
            eng.execute();
            eng.getPageData(1);
        } catch (PromptRequestException e) {
            // If the report still needs prompts, no columns are collected and the result lists
            // only prompts, preferring those from applyProperties. colCount 0 with arrays of
            // prompt length makes buildColumnInfos treat every slot as a prompt.
            if (promptRequest == null) {
                promptRequest = e.getPrompts();
            }
            int promptLength = promptRequest.length;
            return buildColumnInfos(aDbIdentifier, promptRequest, 0, new String[promptLength], new int[promptLength]);
        }

        // decode the column attributes collected by the engine
        ArrayList<CsvColumn> columns = engine.getCollectedColumns();
        int colCount = columns.size();
        // The arrays have room for columns and prompts, but only the first colCount slots are
        // filled; buildColumnInfos reads the prompts from promptRequest.
        int totalCount = colCount + (promptRequest == null ? 0 : promptRequest.length);
        String[] colNamesKE = new String[totalCount];
        int[] colTypes = new int[totalCount];
        for (int i = 0; i < colCount; i++) {
            CsvColumn column = columns.get(i);
            colNamesKE[i] = column.getColumnName();
            colTypes[i] = column.getValueType();
        }

        return buildColumnInfos(aDbIdentifier, promptRequest, colCount, colNamesKE, colTypes);
    }

    private List<ColumnInfo> buildColumnInfos(String aDbIdentifier, Prompt[] promptRequest, int colCount,
            String[] colNamesKE, int[] colTypes) {
        int totalCount = colNamesKE.length;
        ArrayList<ColumnInfo> columns = new ArrayList<>(totalCount);
        for (int i = 0; i < colCount; i++) {
            columns.add(new ColumnInfo(colNamesKE[i], colTypes[i]));
        }

        // now add the paramters and exit
        int promptCount = totalCount - colCount;
        for (int i = 0; i < promptCount; i++) {
            Prompt prompt = promptRequest[i];
            // Unused prompts are skipped, so the list can be shorter than totalCount.
            if (prompt.isNotUsed()) {
                continue;
            }
            int valueType = prompt.getValueType();
            // The JDBC type is taken before the flags are set, so it reflects the base value type.
            // A range prompt of type 9 gives DATE with value type 9 ^ 0x80 = 137, or 393 if it is
            // also multi.
            int jdbcType = toSqlType(valueType);
            if (prompt.isRange()) {
                valueType ^= 0x80;
            }
            if (prompt.isMulti()) {
                valueType ^= 0x100;
            }
            columns.add(new ColumnInfo(prompt.getName(), valueType, 1, jdbcType, 0));
        }

        return columns;
    }

    private int toSqlType(int aValueType) {
        // Value types 6 and 7 both map to NUMERIC, and any type not listed falls back to VARCHAR.
        switch (aValueType) {
            case 6:
            case 7:
                return java.sql.Types.NUMERIC;
            case 8:
                return java.sql.Types.BOOLEAN;
            case 9:
                return java.sql.Types.DATE;
            case 10:
                return java.sql.Types.TIME;
            case 14:
                return java.sql.Types.BINARY;
            case 15:
                return java.sql.Types.TIMESTAMP;
            default:
                return java.sql.Types.VARCHAR;
        }
    }

    private void copyPromptValues(Datasource aDSrc, Engine eng) {
        PromptField[] promptFields = eng.controller.getPromptFields();
        PromptField[] promptFields2 = aDSrc.getEngine().controller.getPromptFields();
        // Each nested prompt is matched by name, ignoring case, against the stored-procedure
        // parameter names of the outer prompts; if several match, the last one's value wins. Null
        // prompt arrays simply skip the loop.
        for (int i = 0; promptFields != null && i < promptFields.length; i++) {
            PromptField field = promptFields[i];
            for (int j = 0; promptFields2 != null && j < promptFields2.length; j++) {
                PromptField promptField = promptFields2[j];
                if (promptField.sprocParameterName != null && promptField.sprocParameterName.equalsIgnoreCase(field.getName())) {
                    field.value = promptField.value;
                    field.valueSet = true;
                }
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public TableData getTableSourceData(@Nonnull TableSource ts) throws ReportException {
        Datasource datasource = ts.getDatasource();
        ColumnCollector engine = openReportEngine(datasource, ts.getDatabaseIdentifier());
        Engine eng = engine.getEngine();
        copyPromptValues(datasource, eng);
        // Unlike getColumnInfos, nothing here catches PromptRequestException, so missing prompts
        // reach the caller.
        eng.execute();
        eng.getPageData(1);
        // This is the set that ColumnCollector fills; its next waits while no row is buffered and
        // rendering has not finished.
        return new TableData(engine.getResultSet());
    }

    /**
     * Returns the list of directories that are searched for report files.
     *
     * @return the directories
     */
    private ArrayList<String> getReportPaths(Datasource tds)
    {
        ArrayList<String> toSearch = new ArrayList<>();
        DataSourceConfiguration conf = tds.getDataSourceConfiguration();
        // Without a datasource configuration the current directory is searched; otherwise the path
        // property goes to getSearchPaths as it is.
        String sPath = conf == null ? "." : conf.getProperty("path");
        toSearch = super.getSearchPaths(tds, sPath);
        return toSearch;
    }

    private ColumnCollector openReportEngine(Datasource aDSrc, String aDbIdentifier) throws ReportException {
        String path = null;
        ArrayList<String> toSearch = getReportPaths(aDSrc);
        // The first search directory that holds the file wins.
        for (int i = 0; i < toSearch.size(); i++) {
            File f = new File(toSearch.get(i), aDbIdentifier + ".rpt");
            if (f.exists()) {
                path = f.getPath();
                break;
            }
        }
        // If no directory holds the file, the path in the first directory is used, so
        // getSearchPaths must return at least one entry or get(0) throws.
        if (path == null) {
            path = new File(toSearch.get(0), aDbIdentifier + ".rpt").getPath();
        }

        Properties props = new Properties();
        props.setProperty("export_fmt", "database_report_data");
        props.setProperty("report", path);
        props.setProperty("encoding", "UTF8");
        Engine engine = EngineUtils.createEngine(props, ServletSettings.PROPERTIES_CHECKER.get(), Cache.getEngineFactory(), null);
        // The cast assumes that the export format set above makes the engine's controller a
        // ColumnCollector; any other controller raises ClassCastException.
        return (ColumnCollector) engine.controller;
    }

    /**
     * Renders a report without output and turns its rows into a result set; columns is filled
     * during rendering, and resultSet is shared with the reading side under its own monitor.
     */
    static class ColumnCollector extends CsvRenderer {

        private final ArrayList<CsvColumn> columns = new ArrayList<>();

        private BlockingResultSet resultSet;

        /**
         * Creates a new renderer for the given {@link Engine}.
         *
         * @param engine the {@link Engine}
         */
        public ColumnCollector(Engine engine) {
            super(engine);
        }

        /**
         * Returns the columns collected during the RSMD scan.
         *
         * @return the collected columns
         */
        ArrayList<CsvColumn> getCollectedColumns() {
            return columns;
        }

        /**
         * The result set that acts as record source.
         *
         * @return result set to return to the caller
         */
        BlockingResultSet getResultSet() {
            if (resultSet == null) {
                // Column names are fixed when the set is first built, and endRow builds it at the
                // first row, so all columns must be known by then.
                String[] colNames = new String[columns.size()];
                for (int i = 0; i < colNames.length; i++) {
                    colNames[i] = columns.get(i).getColumnName();
                }
                resultSet = new BlockingResultSet(colNames);
            }
            return resultSet;
        }

        @Override
        protected void endRow(int aRowId) throws AccessDeniedException {
            super.endRow(aRowId);

            getResultSet(); // init result set before complete is sent

            // Each column's current value is read after super.endRow, giving one row in column
            // order.
            Object[] rowValues = new Object[columns.size()];
            for (int i = 0; i < rowValues.length; i++) {
                rowValues[i] = columns.get(i).getValue();
            }
            synchronized (resultSet) {
                // Adding and notifying under the set's monitor wakes a next that is waiting for
                // data.
                resultSet.addRow(rowValues);
                resultSet.notifyAll();
            }
        }

        @Override
        protected void writeTo(MemoryStream aOut) {
            // ignore
        }

        @Override
        protected void addColumn(CsvColumn aDbColumn, boolean aIsFirst, int aFirstParamCol) {
            if (aIsFirst) {
                // Only calls flagged as first add a column, so each column is recorded once.
                columns.add(aDbColumn);
            }
        }

        @Override
        protected void finish() throws ReportException {
            super.finish();
            // getResultSet creates the set even when no row was rendered, so a reader gets an
            // empty finished set instead of waiting forever.
            synchronized (getResultSet()) {
                resultSet.markFinished();
                resultSet.notifyAll();
            }
        }
    }

    private static class BlockingResultSet extends ResultSetWrapper {

        /**
         * Set only by finish under the set's monitor and read in next under the same monitor.
         */
        private boolean finished;

        BlockingResultSet(String[] aColumns) {
            super(aColumns);
        }

        void markFinished() {
            this.finished = true;
        }

        @Override
        public boolean next() throws SQLException {
            synchronized (this) {
                // The loop guards against spurious wakeups and waits until a row is present or
                // rendering has finished.
                while (getRows().size() == 0 && !finished) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interruption ends iteration by returning false instead of reading
                        // further.
                        BaseUtils.printStackTrace(e);
                        return false;
                    }
                }
            }
            // The row itself is read outside the monitor.
            return super.next();
        }
    }

}
