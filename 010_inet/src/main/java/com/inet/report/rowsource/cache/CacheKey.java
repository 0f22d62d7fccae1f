/*
 * Builds a value identity for the data a report would fetch. capture flattens the used
 * datasources, their connection properties and table sources, the joins, the SF field's formula
 * text, group and sort keys, used database, SQL expression and prompt fields, and three report
 * property flags into strings, lists and booleans. Two keys are equal only when every part matches
 * in order, which lets a key look up a stored row source snapshot in a map. The hash mixes only
 * some of the parts and is cached until capture runs again.
 */
package com.inet.report.rowsource.cache;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.Join;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.ReportSettings;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The Object is used as Identifier for a DatasourceResult and must implements the hashCode and equals methods.
 */
public class CacheKey implements Serializable {
    private List<String> dataSourceNames = new ArrayList<String>();
    private List<String> connectionProperties = new ArrayList<String>();
    private String joinsText = "";
    private List<String> tableSources = new ArrayList<String>();
    private String sfFieldText = "";
    private List<String> groupKeys = new ArrayList<String>();
    private List<String> sortKeys = new ArrayList<String>();
    private List<String> databaseFieldNames = new ArrayList<String>();
    private List<String> promptValues = new ArrayList<String>();
    private List<String> sqlExpressions = new ArrayList<String>();

    private boolean distinct;
    private boolean ignoreSorting;
    private boolean ignoreFiltering;

    /**
     * Transient, so a deserialized key starts at 0 and recomputes its hash on first use.
     */
    private transient int hashCache;

    /**
     * Appends to the existing lists rather than replacing them. It reads datasources, tables and
     * fields in index order, which fixes the list order that equals compares.
     */
    void capture(ReportSettings report) throws ReportException {
        Engine engine = report.getEngine();
        DatabaseTables dataT = engine.getDatabaseTables();

        for (int i = 0; i < dataT.getDatasourceCount(); i++) {
            Datasource datasource = dataT.getDatasource(i);
            // Only datasources marked as used contribute; an unused one leaves no trace in the
            // key.
            if (datasource.isUsed()) {
                dataSourceNames.add(datasource.getDataSourceConfigurationName());

                DataSourceConfiguration ds = datasource.getDataSourceConfiguration();
                StringBuilder buffer = new StringBuilder();
                // The datasource's own properties and then its configuration's properties go into
                // one string, each set as a bracketed block, e.g. "[a=1,b=2,][user=x,]".
                appendProperties(buffer, datasource.getConnectionProperties());
                if (ds != null) {
                    appendProperties(buffer, ds.getProperties());
                }
                connectionProperties.add(buffer.toString());

                for (int j = 0; j < datasource.getTableSourceCount(); j++) {
                    TableSource table = datasource.getTableSource(j);
                    // A table backed by SQL is identified by alias and statement text; any other
                    // table is identified by alias and database identifier.
                    if (table.getSql() != null) {
                        tableSources.add(table.getAlias() + "/" + table.getSql());
                    } else {
                        tableSources.add(table.getAlias() + "/" + table.getDatabaseIdentifier());
                    }
                }
            }
        }

        StringBuilder buffer = new StringBuilder();
        // Each join is written as its type and a space, then its conditions with no separator
        // between them, then a comma; the join order comes from ColumnQueryFactory.getJoins.
        for (Join join : ColumnQueryFactory.getJoins(dataT)) {
            buffer.append(join.getJoinType());
            buffer.append(" ");
            for (int i = 0; i < join.getConditionCount(); i++) {
                buffer.append(join.getSourceAlias() + "." + join.getConditionSourceColumn(i) + " "
                    + join.getConditionLinkType(i) + " " + join.getTargetAlias() + "."
                    + join.getConditionTargetColumn(i));
            }
            buffer.append(",");
        }
        joinsText = buffer.toString();

        sfFieldText = CacheKeyBuilder.formulaText(engine.getSFField());

        for (int i = 0; i < engine.getGroupCount(); i++) {
            groupKeys.add(CacheKeyBuilder.groupKey(report, i));
        }

        for (int i = 0; i < engine.getFields().getSortFieldsCount(); i++) {
            sortKeys.add(CacheKeyBuilder.sortKey(report, i));
        }

        Fields fields = engine.getFields();
        for (int i = 0; i < fields.getDatabaseFieldsCount(); i++) {
            DatabaseField f = fields.getDatabaseField(i);
            // Only used database fields, SQL expression fields and prompt fields are recorded, so
            // adding an unused field leaves the key unchanged.
            if (f.isUsed()) {
                databaseFieldNames.add(f.getName());
            }
        }

        for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
            SQLField f = fields.getSQLExpressionField(i);
            if (f.isUsed()) {
                sqlExpressions.add(f.getName() + ":" + f.getSQLExpression());
            }
        }

        ReportProperties ps = report.getReportEngine().getReportProperties();
        distinct = ps.isDistinct();
        ignoreSorting = ps.isIgnoreSorting();
        ignoreFiltering = ps.isIgnoreFiltering();

        for (int i = 0; i < fields.getPromptFieldsCount(); i++) {
            PromptField f = fields.getPromptField(i);
            if (f.isUsed()) {
                promptValues.add(f.getPromptValueAsFormula());
            }
        }

        // Resets the cached hash so it is recomputed from the newly captured parts.
        hashCache = 0;
    }

    /**
     * Keys are sorted so the same properties give the same text whatever their iteration order:
     * {b=2, a=1} becomes "[a=1,b=2,]".
     */
    private static void appendProperties(StringBuilder buffer, Properties p) {
        String[] keys = p.keySet().toArray(new String[p.size()]);
        Arrays.sort(keys);
        buffer.append('[');
        for (String key : keys) {
            buffer.append(key).append('=').append(p.getProperty(key)).append(',');
        }
        buffer.append(']');
    }

    @Override
    public int hashCode() {
        // Only datasource names, table sources and used database field names feed the hash; equals
        // checks these too, so equal keys still hash alike. Example: one datasource "A" and no
        // tables or fields gives 65, then 65*17 + 1 (the hash of an empty array) = 1106. A hash
        // that works out to 0 is recomputed on every call.
        if (hashCache == 0) {
            for (String name : dataSourceNames) {
                hashCache = hashCache * 17 + name.hashCode();
            }
            for (String name : tableSources) {
                hashCache = hashCache * 17 + name.hashCode();
            }
            hashCache = hashCache * 17 + Arrays.hashCode(databaseFieldNames.toArray());
        }
        return hashCache;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires exactly the same class, so no subclass instance is equal to a CacheKey.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CacheKey other = (CacheKey) obj;
        // List comparisons are order-sensitive, so the same parts captured in a different order
        // make keys unequal.
        if (!dataSourceNames.equals(other.dataSourceNames)) {
            return false;
        }
        if (!connectionProperties.equals(other.connectionProperties)) {
            return false;
        }
        if (!tableSources.equals(other.tableSources)) {
            return false;
        }
        if (!joinsText.equals(other.joinsText)) {
            return false;
        }
        if (!sfFieldText.equals(other.sfFieldText)) {
            return false;
        }
        if (!groupKeys.equals(other.groupKeys)) {
            return false;
        }
        if (!sortKeys.equals(other.sortKeys)) {
            return false;
        }
        if (!databaseFieldNames.equals(other.databaseFieldNames)) {
            return false;
        }
        if (!sqlExpressions.equals(other.sqlExpressions)) {
            return false;
        }
        if (!promptValues.equals(other.promptValues)) {
            return false;
        }
        if (distinct != other.distinct) {
            return false;
        }
        if (ignoreFiltering != other.ignoreFiltering) {
            return false;
        }
        if (ignoreSorting != other.ignoreSorting) {
            return false;
        }
        return true;
    }
}
