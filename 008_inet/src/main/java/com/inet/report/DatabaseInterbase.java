/*
 * Interbase support that lists stored procedures and their columns from the connection's JDBC
 * metadata, falling back to empty result sets when no open connection exists.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interbase database
 *
 */
public class DatabaseInterbase extends Database
{

    /**
     * @inheritDoc
     */
    @Override
    public ResultSet getProcedures(Datasource data, String dbCatalog) throws SQLException, ReportException {
        Connection c = data == null ? null : data.getConnection();
        // A null datasource, null connection or closed connection yields an empty result instead
        // of a metadata query.
        if (c == null || c.isClosed()) {
           return DatabaseMetaDataFactory.getProcedures(new String[0], dbCatalog);
        }

        // Schema is null and "%" matches every procedure name.
        return c.getMetaData().getProcedures(dbCatalog, null, "%");        
    }

    /**
     * @inheritDoc
     */
	@Override
	public ResultSet getProcedureColumns(Datasource data, String procedureCat, String procedureSchemaPattern, String procedureNamePattern) throws SQLException, ReportException {
		Connection c = data == null ? null : data.getConnection();
		if (c == null ||  c.isClosed()) { 
			return DatabaseMetaDataFactory.getProcedureColumns(null, new String[0], new int[0], new int[0]); 
		}
		// The "%" column pattern requests every column.
		return c.getMetaData().getProcedureColumns(procedureCat, procedureSchemaPattern, procedureNamePattern, "%");
	}

}
