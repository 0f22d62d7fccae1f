package com.inet.report.database;

import com.inet.annotations.PublicApi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class represents one table in the database it can be reused until {@link #close} was called.
 */
@PublicApi
public class TableData {

	private final ResultSet resultSet;
	/**
	 * Kept separately because some result sets no longer return their statement once they are
	 * closed.
	 */
	private Statement statement;

	/**
	 * Creates the new table container for a given data.
	 *
	 * @param columnNames the ordered column names for the new table
	 * @param data the data as {@code [row[]]} two dimensional array
	 */
	public TableData(String[] columnNames, Object[][] data) {
		ColumnResultSet rs = new ColumnResultSet(columnNames);
		for (int i = 0; i < data.length; i++) {
			rs.addRow(data[i]);
		}
		resultSet = rs;
	}

	/**
	 * Creates the new table container for a given data.
	 *
	 * @param columnNames the ordered column names for the new table
	 * @param data the data as {@code List[row[]]}
	 */
	public TableData(String[] columnNames, List<Object[]> data) {
		resultSet = new ColumnResultSet(columnNames, data);
	}

	/**
	 * Creates the new table container for a given data.
	 *
	 * @param columns the ordered column names for the new table
	 * @param data the data as {@code List[row[]]}
	 */
	public TableData(List<String> columns, List<Object[]> data) {
		resultSet = new ColumnResultSet(columns, data);
	}

	/**
	 * Creates the new table container for a given {@link ResultSet}.
	 *
	 * @param rs the data
	 */
	public TableData(@Nonnull ResultSet rs) {
		resultSet = rs;
		// sometimes the original statement of the result set is needed
		try {
			statement = rs.getStatement();
		} catch (Throwable t) { // includes Error,e.g. NoSuchMethodError
			// ignore
		}
	}

	/**
	 * @return data a {@link ResultSet} object.
	 */
	@Nonnull
	public ResultSet getData() {
		return resultSet;
	}

	/**
	 * Calls {@link ResultSet#close()} and closes the unnamed {@link Statement}.
	 */
	public void close() {
		try {
			// The statement is closed before the result set and falls back to asking the result
			// set; any failure here is ignored.
			Statement s = statement;
			if (s == null) {
				s = resultSet.getStatement();
			}
			if (s != null) {
				s.close();
			}
		} catch (Throwable t) { // includes Error,e.g. NoSuchMethodError
			// ignore
		}

		try {
			resultSet.close();
		} catch (SQLException t) {
			// ignore
		}
	}

}
