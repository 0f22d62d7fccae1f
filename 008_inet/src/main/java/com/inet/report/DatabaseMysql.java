package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * a driver class needed for Mysql
 */
public class DatabaseMysql extends Database {
	
	/**
	 * Parses the source name and removes the catalog part from it.
	 */
    @Override
    protected String[] parseSourceName(String sSourceName) {
        // The catalog part is dropped because a catalog in MySQL names the whole database, which
        // the connection already selects; only schema and name remain in use.
        String[] sources=super.parseSourceName(sSourceName);
        sources[0]=null; // catalog (whole database)
        return sources;
    }

    
    /**
     * return false, catalogs are not listed
     */
    @Override
    public boolean returnsMultipleCatalogs() {
        return false;
    }
    
    /**
     * return false, schemas are not listed
     */
    @Override
    public boolean returnsMultipleSchemes() {
        return false;
    }
    
    /**
     * Retrieves the maximum number of characters that this database allows in an alias name.<br>
     * Return 200
     */
    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }
    
    /**
     * Mysql concats with the concat function if one of the values is a string
     */
    @Override
    public String sqlConcat(Object a,Object b) {
        // The concat function is used only when at least one operand is a String; for other types
        // the generic concatenation of the superclass applies.
        if (a instanceof String || b instanceof String) {
            StringBuffer sbMySql=new StringBuffer(20);
            sbMySql.append(" concat(");
            sbMySql.append(a);
            sbMySql.append(',');
            sbMySql.append(b);
            sbMySql.append(')');
            return sbMySql.toString();
        }
        return super.sqlConcat(a,b);
    }
    
    /**
     * Converts to a string with the concat function
     * @param sInput String
     */
    @Override
    public String convertToString(String sInput)  {
        return "Concat("+sInput+")";
    }
    
    /**
     * <br>Converts to an integer with the truncate function
     * @param sInput String
     */
    @Override
    public String convertToInt(String sInput)  {
        // Truncating to 0 decimals cuts the fraction toward zero, for example 3.7 gives 3 and -3.7
        // gives -3.
        return "Truncate( "+sInput+",0)";
    }
    /**
     * <br>Not Executable on Database
     * @param sInput String
     */
    @Override
    public String convertToDouble(String sInput) throws ReportException {
        throw new ReportException("Not Executable on Database.",-150);
    }
    /**
     * <br>Not Executable on Database
     * @param sYear String
     * @param sMonth String
     * @param sDay String
     */
    @Override
    public String convertToDate(String sYear,String sMonth,String sDay) throws ReportException  {
        throw new ReportException("Not Executable on Database.",-150);
    }
    /**
     * <br>Not Executable on Database
     * @param sHour String
     * @param sMinute String
     * @param sSecond String
     */
    @Override
    public String convertToTime(String sHour,String sMinute,String sSecond) throws ReportException  {
        throw new ReportException("Not Executable on Database.",-150);
    }
    /**
     * <br>Not Executable on Database
     * @param sInput String
     */
    @Override
    public String convertToTime(String sInput)  throws ReportException {
        throw new ReportException("Not Executable on Database.",-150);
    }
    /**
     * <br>Not Executable on Database
     * @param sYear String
     * @param sMonth String
     * @param sDay String
     * @param sHour String
     * @param sMinute String
     * @param sSecond String
     */
    @Override
    public String convertToTimeStamp(String sYear,String sMonth,String sDay,String sHour,String sMinute,String sSecond)  throws ReportException {
        throw new ReportException("Not Executable on Database.",-150);
    }

    /**
     * reads the column comments from the database and sets them as column labels
     */
    @Override
    protected void  findColumnLabels(TableSource theTS) {
    	Statement stm = null;
    	try {
    		Connection con = theTS.getDatasource().getConnection();
    		String name = theTS.getDatabaseIdentifier();
    		if( name.indexOf('.') != -1 ) {
    			name = name.substring(name.lastIndexOf('.')+1, name.length());
    		}
    		stm = con.createStatement();
    		// Only the last dot-separated part of the identifier is quoted and used, so the
    		// columns are read from the table of the current database of the connection.
    		ResultSet rs = stm.executeQuery("show full columns from "+quoteIdentifier(name));
    		DatabaseMetaDataFactory.SimpleResultSet rss = new DatabaseMetaDataFactory.SimpleResultSet(rs);
    		String nameCol; 
    		String labelCol; 
    		if( BaseUtils.isDebug() ) {
    			BaseUtils.debug((Object) "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS");
    		}
    		// the column names of the result differ between server versions
			if( rss.findColumn("Field") != -1 ) {
	    		nameCol = "Field";
	    		labelCol = "Comment";
			} else {
				nameCol = "COLUMN_NAME";
				labelCol = "COLUMN_COMMENT";
			}
    		while( rss.next() ) {
    			if( BaseUtils.isDebug() ) {
    				BaseUtils.debug((Object) (rss.getString(nameCol)+"\t\t"+name+"\t\t"+rss.getString(labelCol)));
    			}
    			// Rows for columns the table source does not know are skipped, so the result may
    			// label only some fields.
    			DatabaseField dbf = theTS.getDatabaseField(rss.getString(nameCol));
    			if( dbf != null ) {
    				dbf.setColumnLabel(rss.getString(labelCol));
    			}
    		}
    	} catch( Exception e ) {
    		if( BaseUtils.isDebug() ) {
    			BaseUtils.debug((Object) e);
    		}
    	} finally {
    		// closing the statement also closes its result set
    		if( stm != null ) {
    			try {
    				stm.close();
    			} catch( SQLException e ) {
    				if( BaseUtils.isDebug() ) {
    					BaseUtils.debug((Object) e);
    				}
    			}
    		}
    	}
    }



    /**
     * Encloses a table name in back ticks, doubling any back tick inside the name.
     * A name that is already enclosed in back ticks is taken as it is.
     */
    private static String quoteIdentifier(String name) {
        // A name of one character, such as a single back tick, is not treated as enclosed and gets
        // quoted and doubled like any other name.
        if( name.length() > 1 && name.charAt(0) == '`' && name.charAt(name.length()-1) == '`' ) {
            name = name.substring(1, name.length()-1).replace("``", "`");
        }
        // Doubling keeps a back tick inside the name from ending the identifier, for example a`b
        // becomes `a``b`.
        return '`' + name.replace("`", "``") + '`';
    }

    /**
     * Creates the call statement for a stored procedure
     */
    @Override
    protected PreparedStatement prepareStatement(TableSource theTable) throws SQLException,ReportException {
        // The escape syntax is {?=call name(?,?)} when there is a return value, otherwise {call
        // name(?,?)}; with no parameters it ends in ().
        String sSource = getSourceNameWithChange4Call(theTable,false);
        Database.ParameterList pars = theTable.getParameterList();

        StringBuffer sql=new StringBuffer(200);
        sql.append("{");
        if (pars.hasReturnValue()){
            sql.append("?=");
        }
        sql.append("call ");
        sql.append(sSource);
        sql.append('('); // prepend ( to the parameters
        int iCount = pars.getParameterCount();
        for (int i=0;i<iCount;i++){
        	if(i==0)
        		sql.append('?');
        	else
        		sql.append(",?");
        }
        sql.append(')'); // append ) to the parameters
        sql.append('}');
        if (BaseUtils.isInfo()) BaseUtils.info((Object) sql.toString());
        return theTable.getDatasource().getConnection().prepareCall(sql.toString());
    }

}
