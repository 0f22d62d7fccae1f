/*
 * Holds an optional set of table sources and tells whether a field draws only on them. Database
 * fields are matched by their table source, and summary and SQL fields by the fields they wrap.
 * With no set, every field passes.
 */
package com.inet.report.formula;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class LocatedElement {

    private Set<TableSource> tableSources;

    public LocatedElement() {
    }

    /**
     * A null list leaves the set null, which accepts every field. Duplicate sources collapse into
     * one.
     */
    public LocatedElement( @Nullable List<TableSource> sources ) {
        tableSources = sources != null ? new HashSet<>( sources ) : null;
    }

    public LocatedElement( Datasource source ) {
        // A null data source likewise leaves the set null. Otherwise all of its table sources are
        // collected.
        if( source != null ) {
            tableSources = new HashSet<TableSource>();
            for( int i = 0; i < source.getTableSourceCount(); i++ ) {
                tableSources.add( source.getTableSource( i ) );
            }
        }
    }

    /**
     * Checks whether a field is in the table sources list
     * 
     * @param field
     *            The field
     * @return {@code true} if the field is contained in the tableSources, else {@code false}.
     */
    public boolean isFieldInSources( Field field ) {

        // A null field counts as contained, so a summary with unset sub-fields passes on the
        // remaining ones.
        if( tableSources == null || field == null ) {
            return true;
        }
        if( field instanceof DatabaseField ) {
            return tableSources.contains( ((DatabaseField) field).getTableSource() );
        } else if( field instanceof SummaryField ) {
            SummaryField sf = (SummaryField) field;
            // A summary passes only when all four referenced fields pass.
            return isFieldInSources( sf.getField() ) && isFieldInSources( sf.getField2nd() ) && isFieldInSources( sf.getChangeField() ) && isFieldInSources( sf.getResetField() );
        } else if( field instanceof SQLField ) {
            return isFieldInSources( ((SQLField) field).getField() );
        }
        // Field kinds other than database, summary and SQL fields are always accepted.
        return true;
    }
}
