/*
 * Builds a cache key from everything that decides which rows a report yields: the used datasources
 * with their connection properties, table sources, joins, the getSFField formula, group and sort
 * keys, used database and SQL expression fields, used prompt values and three report property
 * flags. populate reads all of this from a ReportRowSource and its engine into plain strings and
 * booleans. equals compares every one of them, while hashCode mixes only datasource names, table
 * sources and database fields. Keys that are equal therefore hash alike, and keys that differ only
 * elsewhere share a hash bucket.
 */
package com.inet.report.rowsource.cache;

import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportRowSource;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The key of each cache element. This implementation uses strings as data base for that.
 */
public class ReportCacheKey2 implements Serializable {
    private List<String> datasourceNames = new ArrayList<String>();

    private List<String> connectionProperties = new ArrayList<String>();

    private String joinsView = "";

    private List<String> tableSources = new ArrayList<String>();

    private String sfFormula = "";

    private List<String> groupKeys = new ArrayList<String>();

    private List<String> sortKeys = new ArrayList<String>();

    private List<String> databaseFields = new ArrayList<String>();

    private List<String> promptValues = new ArrayList<String>();

    private List<String> sqlExpressions = new ArrayList<String>();

    private boolean distinct;

    private boolean ignoreSorting;

    private boolean ignoreFiltering;

    /**
     * Zero means "not computed yet". Being transient, it is zero again after deserialization, so
     * the hash is recomputed on the first call.
     */
    private transient int cachedHash;

    void populate( ReportRowSource source ) throws ReportException {
        Engine engine = source.getEngine();
        DatabaseTables tables = engine.getDatabaseTables();
        // Only datasources marked as used add entries. datasourceNames and connectionProperties
        // each get one entry per used datasource, in the same order, so the two lists stay
        // index-aligned.
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            Datasource ds = tables.getDatasource( i );
            if( ds.isUsed() ) {
                datasourceNames.add( ds.getDataSourceConfigurationName() );
                DataSourceConfiguration dsc = ds.getDataSourceConfiguration();
                // The string is the connection properties' toString, followed by the
                // configuration's properties when a configuration exists. Without a configuration,
                // only the connection part is kept.
                StringBuilder propertieBuilder = new StringBuilder( ds.getConnectionProperties().toString() );
                if( dsc != null ) {
                    propertieBuilder.append( dsc.getProperties().toString() );
                }
                connectionProperties.add( propertieBuilder.toString() );

                for( int tsIndex = 0; tsIndex < ds.getTableSourceCount(); tsIndex++ ) {
                    TableSource tableSource = ds.getTableSource( tsIndex );
                    // A table with SQL is keyed by alias and SQL text, any other table by alias
                    // and database identifier. For example, alias "Orders" with identifier
                    // "dbo.Orders" gives "Orders/dbo.Orders".
                    if( tableSource.getSql() != null ) {
                        // for SQL tables use the SQL together with the table alias
                        tableSources.add( tableSource.getAlias() + "/" + tableSource.getSql() );

                    } else {
                        tableSources.add( tableSource.getAlias() + "/" + tableSource.getDatabaseIdentifier() );
                    }
                }
            }
        }
        joinsView = tables.getJoinsView().toString();

        sfFormula = FieldKeys.formulaKey( engine.getSFField() );

        // create group keys
        for( int i = 0; i < engine.getGroupCount(); i++ ) {
            // Groups are added by index, so the same groups in a different order produce an
            // unequal key.
            groupKeys.add( FieldKeys.groupKey( source, i ) );
        }

        // create sort field keys
        for( int i = 0; i < engine.getFields().getSortFieldsCount(); i++ ) {
            sortKeys.add( FieldKeys.sortKey( source, i ) );
        }

        // add the used database fields
        Fields reportFields = engine.getFields();
        // Database fields not marked as used are skipped, so adding an unused field leaves the key
        // unchanged.
        for( int i = 0; i < reportFields.getDatabaseFieldsCount(); i++ ) {
            DatabaseField df = reportFields.getDatabaseField( i );
            if( df.isUsed() ) {
                databaseFields.add( df.getName() );
            }
        }

        for( int i = 0; i < reportFields.getSQLExpressionFieldsCount(); i++ ) {
            SQLField df = reportFields.getSQLExpressionField( i );
            if( df.isUsed() ) {
                // The name and the SQL expression are joined with ":", so changing the expression
                // alone makes a different key.
                sqlExpressions.add( df.getName() + ":" + df.getSQLExpression() );
            }
        }

        ReportContext dataEngine = source.getDataEngine();
        // check if the data is filtered by any properties
        distinct = dataEngine.getReportProperties().isDistinct();
        ignoreSorting = dataEngine.getReportProperties().isIgnoreSorting();
        ignoreFiltering = dataEngine.getReportProperties().isIgnoreFiltering();
        for( int i = 0; i < reportFields.getPromptFieldsCount(); i++ ) {
            PromptField pf = reportFields.getPromptField( i );
            if( pf.isUsed() ) {
                // Each used prompt contributes its current value as formula text, so different
                // prompt answers lead to separate cache entries.
                promptValues.add( pf.getPromptValueAsFormula() );
            }
        }
        // ensure updated hash code
        cachedHash = 0;
    }

    @Override
    public int hashCode() {
        // The hash is built as running value * 17 + element hash, first over datasource names,
        // then over table sources, then once for the database field list. Every step depends on
        // element order.
        if( cachedHash == 0 ) {
            for( String datasourceName : datasourceNames ) {
                cachedHash = cachedHash * 17 + datasourceName.hashCode();
            }
            for( String tableSourceName : tableSources ) {
                cachedHash = cachedHash * 17 + tableSourceName.hashCode();
            }
            cachedHash = cachedHash * 17 + Arrays.hashCode( databaseFields.toArray() );
        }
        return cachedHash;
    }

    @Override
    public boolean equals( Object obj ) {
        // Only the exact same class matches, so an instance of a subclass never equals a
        // ReportCacheKey2.
        if( obj != null && obj.getClass() == getClass() ) {
            ReportCacheKey2 other = (ReportCacheKey2)obj;
            // Each list is compared with List.equals, element by element and in order. The first
            // mismatch returns false.
            if( !datasourceNames.equals( other.datasourceNames ) ) {
                return false;
            }
            if( !connectionProperties.equals( other.connectionProperties ) ) {
                return false;
            }
            if( !tableSources.equals( other.tableSources ) ) {
                return false;
            }
            if( !joinsView.equals( other.joinsView ) ) {
                return false;
            }
            if( !sfFormula.equals( other.sfFormula ) ) {
                return false;
            }
            if( !groupKeys.equals( other.groupKeys ) ) {
                return false;
            }
            if( !sortKeys.equals( other.sortKeys ) ) {
                return false;
            }
            if( !databaseFields.equals( other.databaseFields ) ) {
                return false;
            }
            if( !sqlExpressions.equals( other.sqlExpressions ) ) {
                return false;
            }
            if( !promptValues.equals( other.promptValues ) ) {
                return false;
            }
            if( distinct != other.distinct ) {
                return false;
            }
            if( ignoreFiltering != other.ignoreFiltering ) {
                return false;
            }
            if( ignoreSorting != other.ignoreSorting ) {
                return false;
            }
            return true;
        }
        return false;
    }
}
