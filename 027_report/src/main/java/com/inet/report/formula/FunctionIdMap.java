package com.inet.report.formula;

import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList2;

import java.lang.reflect.Method;
import java.util.Stack;

/**
 * This is a table of ID names that is held on a stack of tables. Each table can be searched very quickly by ID.
 */
public final class FunctionIdMap {

	/**
	 * One entry of the symbol table
	 */
	public final class EnvironmentEntry {
		/** the ID  */
		final int id;

		/** The name of the object */
		final String name;

		/** The flags of the entry */
		int flags;

		/** The data type of the object */
		ValueType type;

		/** The value */
		Object value;

		/**
		 * create an entry in the symbol table
		 * 
		 * @param id The ID of the object
		 * @param name The name of the object
		 */
		public EnvironmentEntry( int id, String name ) {
			this.id = id;
			this.name = name;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return "(" + id + "," + name + "," + flags + "," + ( type == null ? "" : type.toString() ) + "," + value + ")";
		}
	}

	/**
	 * One status of the symbol table.
	 */
	public final class EnvironmentTable {

		/**
		 * The entries of this table by ID
		 */
		private ObjectList2 entries;

		/**
		 * Creates an empty table.
		 */
		public EnvironmentTable() {
			entries = new ObjectList2();
		}

		/**
		 * Enters a data set in the table for an Id in the table
		 * 
		 * @param id Id of the entry
		 * @param value data set for the entry
		 */
		public void putEntry( int id, EnvironmentEntry value ) {
			entries.put( id, value );
		}

		/**
		 * Returns the data record in the table for an ID of the table
		 * 
		 * @param id Id of the entry
		 * @return EnvironmentEntry Data record
		 */
		public EnvironmentEntry getEntry( int id ) {
			return (EnvironmentEntry)entries.get( id );
		}

		/**
		 * Returns the entries of this table as string
		 * 
		 * @return String
		 */
		public String toString() {
			// This prints only the entries of this table, not the whole stack of the enclosing map.
			return entries.toString();
		}
	}

	/**
	 * The Stack table to remember the tables
	 */
	final Stack tableStack;

	/**
	 * constructor creates a Symbol table.
	 */
	public FunctionIdMap() {
		this.tableStack = new Stack();
		// The base table must exist before loadUserFormulas, because addEntry writes into the
		// table at the top of the stack.
		pushTable();
		loadUserFormulas();
	}

	/**
	 * Registers the public methods of the configured user defined formula class as functions.
	 */
	private final void loadUserFormulas() {
		String cls = ReportViewerSupport.getFormulaExpanderClass();
		// A null or empty class name skips user formulas entirely.
		if( cls != null && cls.length() > 0 ) {
			try {
				Class c = ReportViewerSupport.loadClassByName( cls );
				// getMethods also returns inherited public methods, such as those of Object, and
				// each of them is registered.
				Method[] ms = c.getMethods();
				for( int i = 0; i < ms.length; i++ ) {
					String name = ms[i].getName();
					// generate a new id for the user function
					int id = FormulaEngine.functionNameMap.getFunctionId( name, 1600 + i );
					addEntry( id, name );
					Class[] args = ms[i].getParameterTypes();
					ValueType[] vArgs = new ValueType[args.length];
					for( int j = 0; j < args.length; j++ ) {
						vArgs[j] = ValueType.forClass( args[j] );
					}
					ValueType result = ValueType.forClass( ms[i].getReturnType() );
					ExpressionArray ar = new ExpressionArray( vArgs );
					this.setEntryType( id, new FunctionDefinition( ar, result ) );
				}
			} catch( Throwable t ) {
				ReportViewerSupport.logMessage( "You must set your UserDefinedFormula class in the configuration tool." );
				ReportViewerSupport.logThrowable( t );
			}
		}
	}

	/**
	 * Pushes a new empty table onto the table stack.
	 */
	private void pushTable() {
		tableStack.push( new EnvironmentTable() );
	}

	/**
	 * Enters an id value in the top table of the stack
	 * 
	 * @param id Id of the table entry
	 * @param name Value for the projection at the ID of this stack level
	 */
	public final void addEntry( int id, String name ) {
		( (EnvironmentTable)tableStack.peek() ).putEntry( id, new EnvironmentEntry( id, name ) );
	}

	/**
	 * Enters an id value in the table of the stack. If the ID exists in the same table, an other one is generated.
	 * 
	 * @param idStart Start value of the newly generated ID
	 * @param name Value for the assignment at the ID of this stack level
	 * @param valueType the type of the function
	 */
	public final void addUniqueEntry( int idStart, String name, ValueType valueType ) {
		EnvironmentTable curTable = (EnvironmentTable)tableStack.peek();
		// look for a free key in the table
		int id;
		if( curTable.getEntry( idStart ) != null ) {
			// On a collision the search restarts 100000 higher and then probes upward. For
			// example, if 5 is taken, the next tries are 100005, 100006 and so on.
			idStart += 100000; // take a high jump
		}
		for( id = idStart; curTable.getEntry( id ) != null; id++ ) {
		}
		curTable.putEntry( id, new EnvironmentEntry( id, name ) );
		setEntryType( id, valueType );
	}

	/**
	 * Sets the ValueType of an ID in the first table of the stack that contains it
	 * 
	 * @param id the ID of the table entry
	 * @param type the type of which objects with this ID should be
	 */
	private void setEntryType( int id, ValueType type ) {
		// Index 0 of the Stack is the bottom table, so the search runs from the oldest table
		// upward and stops at the first match.
		for( int i = 0; i < tableStack.size(); i++ ) {
			EnvironmentEntry entry = ( (EnvironmentTable)tableStack.elementAt( i ) ).getEntry( id );
			if( entry != null ) {
				entry.type = type;
				return;
			}
		}
	}

	/**
	 * Returns the name of an ID of the table stack
	 * 
	 * @param id the ID of the table entry
	 * @return String name of the entry, or null if not found
	 */
	public final String getEntryName( int id ) {
		// The search runs bottom-up as in setEntryType, so a lower table's entry wins over an
		// entry with the same ID in a table above it.
		for( int i = 0; i < tableStack.size(); i++ ) {
			EnvironmentEntry entry = ( (EnvironmentTable)tableStack.elementAt( i ) ).getEntry( id );
			if( entry != null ) {
				return entry.name;
			}
		}
		return null;
	}
}
