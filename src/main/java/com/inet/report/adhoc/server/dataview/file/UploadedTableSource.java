package com.inet.report.adhoc.server.dataview.file;

import com.inet.report.database.TableSourceInfo;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A table of an uploaded file (the file itself for CSV/XML/JSON, a sheet of a workbook) with the alias its table
 * source gets in the report.
 */
public class UploadedTableSource extends TableSourceInfo {

    @Nonnull
    private final String alias;

    /**
     * Creates the table of a file that holds a single table.
     * @param tableName the name of the table
     * @param alias the alias of the table source
     */
    public UploadedTableSource( @Nonnull String tableName, @Nonnull String alias ) {
        super( null, null, tableName, TYPE_TABLE );
        this.alias = alias;
    }

    /**
     * Creates a table that the driver lists for the file.
     * @param info the table as the driver lists it
     * @param alias the alias of the table source
     */
    public UploadedTableSource( @Nonnull TableSourceInfo info, @Nonnull String alias ) {
        super( info.getCatalog(), info.getSchema(), info.getTable(), info.getType(), info.getProcedureType() );
        this.alias = alias;
    }

    /**
     * @return the alias of the table source
     */
    @Nonnull
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof UploadedTableSource) ) {
            return false;
        }
        UploadedTableSource other = (UploadedTableSource)obj;
        return getName().equals( other.getName() ) && alias.equals( other.alias );
    }

    @Override
    public int hashCode() {
        return Objects.hash( getName(), alias );
    }
}
