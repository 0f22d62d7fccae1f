package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportParser;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * This field is used to add a SQLExpression as a field to the report. This field
 * must be initialized with a valid SQL expression.
 *
 */
public class SQLField extends Field implements ReferenceHolder, Validatable
{

    /**
     * Identifier for serialization. This should be altered whenever a new version of the class is
     * incompatible with the old version.
     */
    private static final long serialVersionUID = -438932088678535237L;

    /**
     * The expression of this field.
     */
    String sqlExpression = "";

    /**
     * The datasource this SQLField belong to.
     */
    private Datasource datasource;

    /**
     * The referenced objects of this field.
     */
    private final HashMap referencedObjects = new HashMap();

    /**
     * Creates an SQLField which uses the first datasource.
     *
     * @param context
     *            The report context that this field belongs to.
     */
    SQLField(ReportContext context)
    {
        // Binds to the datasource at index 0; the constructor below rejects a null one.
        this( context, context.getDatasources().getDatasource( 0 ) );
    }

    /**
     * Creates an SQLField.
     *
     * @param context
     *            The report context that this field belongs to.
     * @param datasource
     *            the datasource this SQLField belong to.
     */
    SQLField(ReportContext context, Datasource datasource)
    {
        if (datasource == null)
        {
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        }
        // The value type is left unset here; setSQLExpression or parsing determines it later.
        type = 17;
        reportContext = context;
        this.datasource = datasource;
    }

    /**
     * Set the name of the SQL Field, this is not allowed to be empty.
     *
     * @param name
     *            the new name of the field
     */
    @Override
    public void setName(String name) throws ReportException
    {
        if( name == null || name.length() == 0)
            throw new IllegalArgumentException("The name of a sql field cannnot be empty.");
        // Keeping the current name returns early, so the field is not reported as a duplicate of
        // itself.
        if( name.equals( this.name ) )
        {
            return;
        }
        if( reportContext != null )
        {
            if( Fields.containsName( reportContext.allFields, name ) )
            {
                throw ExceptionHelper.createDuplicateNameException( "SQLField", name, null );
            } else
            {
                try
                {
                    rename(name);
                } catch( ReportException e )
                {
                    // A rename refused by the report is rethrown unchecked, with the cause kept.
                    throw new IllegalArgumentException( "Name not allowed", e );
                }
            }
        }
    }

    /**
     * Returns the SQL expression associated with this SQLField.
     *
     * @return the sql expression.
     */
    public String getSQLExpression()
    {
        return sqlExpression;
    }

    /**
     * Sets the SQLExpression of this field. The value type is detected from the database.
     *
     * @param expression
     *            The SQLexpression.
     * @throws ReportException
     */
    public void setSQLExpression( String expression ) throws ReportException
    {
        sqlExpression = expression;

        Connection con = null;
        try
        {
            // A failed connection attempt is treated like having no connection.
            con = datasource.getConnection();
        } catch( ReportException e )
        {
        }
        if( con == null )
        {
            // With no connection the database cannot be asked, so type 11 is assumed. References
            // are refreshed, but no change event is fired and formulas are not refreshed.
            valueType = 11;
            updateReferences();
            return;
        }
        Database database = datasource.getDatabase();
        try
        {
            valueType = database.getSQLExpressionType( reportContext.getDatasources(), getDatasource(), sqlExpression, con );
        } catch( SQLException e )
        {
            // -1 marks a type the database could not determine; parseText later relies on this
            // marker.
            valueType = -1;
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( e.toString() );
            }
        } finally
        {
            // This runs whether or not the type query failed. It rebuilds prompt references and
            // gives every referencing formula its unchanged text again, so it is processed against
            // the new value type.
            updateReferences();
            Object[] formulas = getReferenceHolders();
            for( int i = 0; i < formulas.length; i++ )
            {
                if( formulas[i] instanceof FormulaField )
                {
                    FormulaField formula = (FormulaField)formulas[i];
                    formula.setFormula( formula.getFormula() );
                }
            }
            Fields.fireFieldChanged(reportContext, this, 3);
        }
    }

    /**
     * Sets the SQLExpression of this field. No change in type or report events will occur.
     *
     * @param expression
     *            The SQLexpression.
     */
    void setSqlExpressionQuiet( String expression )
    {
        // Only the text changes: the value type, references and listeners stay as they were.
        sqlExpression = expression;
    }

    /**
     * Creates an empty array with a the length of num;
     *
     * @param num
     *            The length of the array.
     */
    @Override
    Field[] newArray( int num )
    {
        return new SQLField[num];
    }

    /**
     * To rename a specified SQL-Alias in a SQL-Expression
     *
     * @param s_alter
     *            the old name of the SQL-Alias
     * @param s_new
     *            the new name of the SQL-Alias
     */

    public void changeAliasName( String s_alter, String s_new )
    {
        try
        {
            String t, s = sqlExpression;
            String sqlNew = "";
            // Delimiters are returned as tokens, so pos advances by every token's length and stays
            // the index of the current token in s.
            StringTokenizer tokenizer = new StringTokenizer( s, "\"'{() \n;./}", true );
            int pos = 0, len;
            while( tokenizer.hasMoreTokens() )
            {
                t = tokenizer.nextToken().toUpperCase();
                len = t.length();
                if( t.equals( s_alter.toUpperCase() ) )
                {
                    // A match is replaced only when a '.' follows it, e.g. alias "a" to "bb" turns
                    // "a.x = 1" into "bb.x = 1" but leaves "a = 1". Matching ignores case.
                    if( pos + len < s.length() && s.charAt( pos + len ) == '.' )
                    {
                        s = s.substring( 0, pos ) + s_new + s.substring( pos + len, s.length() );
                        // After a replacement, pos must advance by the new name's length, because
                        // s has shifted by the difference.
                        len = s_new.length();
                    }
                }
                pos += len;
            }
            sqlExpression = s;
        } catch( Exception e )
        {
            // On any failure the exception is logged and sqlExpression keeps its previous value.
            BaseUtils.logException( e );
        }
    }

    /**
     * Writes the attributes of the field.
     *
     * @param out
     *            the writer to write to
     * @param indentLen
     *            The indention as an integer.
     */
    @Override
    protected void writeContent( PrintWriter out, int indentLen )
    {
        String indent = BaseUtils.getIndent( indentLen );
        StringBuffer buffer = new StringBuffer();
        buffer.append( indent + XmlWriterUtils.encode( sqlExpression ) + "\n" );
        XmlWriterUtils.appendElement( buffer, indentLen, SQLFieldAttribute.Datasource.name(), datasource.getDataSourceConfigurationName() );
        if(buffer.length() > 0)
        {
            out.print( buffer );
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void addReferencedObject( ReferencedObject refobject )
    {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( refobject );
        if( count == null )
        {
            // Each object maps to a count, so adding the same object twice needs two removals
            // before it disappears.
            referencedObjects.put( refobject, new ReferenceCount( 1 ) );
        } else
        {
            count.increment();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    /**
     * {@inheritDoc}
     */
    public final int getRealReferencedObjectCount()
    {
        int count = 0;
        Object[] ref = getReferencedObjects();
        for( int i = 0; i < ref.length; i++ )
        {
            // This sums the per-object counts, while getReferencedObjectCount counts distinct
            // objects: two adds of one object give 2 here and 1 there.
            count += ( ( (ReferenceCount)referencedObjects.get( ref[i] ) ).getValue() );
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public final int getReferencedObjectCount()
    {
        return referencedObjects.size();
    }

    /**
     * {@inheritDoc}
     */
    public final void removeReferencedObject( ReferencedObject refobject )
    {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( refobject );
        if( count != null )
        {
            if( count.decrement() == 0 )
            {
                referencedObjects.remove( refobject );
            }
        }
    }

    /**
     * Establish all needed references for this field.
     */
    public final void setReferences()
    {
        PromptField[] pfs = reportContext.getPromptFields();
        if( pfs != null )
        {
            for( int i = 0; i < pfs.length; i++ )
            {
                // test sqlExpression for the PromptingField
                String s = pfs[i].getPlaceholderName();
                int pos = -1;
                // The field is added as holder once per occurrence of the placeholder, e.g. twice
                // for a prompt used twice.
                while( ( pos = sqlExpression.indexOf( s, pos + 1 ) ) != -1 )
                {
                    pfs[i].addReferenceHolder( this );
                }
            }
        }
    }

    /**
     * Removes all references of this field.
     */
    public final void resetReferences()
    {
        Object[] ref = getReferencedObjects();
        for( int i = 0; i < ref.length; i++ )
        {
            // This loop only ends once the object's entry has left the map, so every counted
            // reference is released.
            while( referencedObjects.get( ref[i] ) != null )
            {
                ( (ReferencedObject)ref[i] ).removeReferenceHolder( this );
            }
        }

        PromptField[] pfs = reportContext.getPromptFields();
        if( pfs != null )
        {
            for( int i = 0; i < pfs.length; i++ )
            {
                // test sqlExpression for the PromptingField
                String s = "{?" + pfs[i].name + '}';
                int pos = -1;
                // One removal per occurrence of "{?name}" in the current expression.
                while( ( pos = sqlExpression.indexOf( s, pos + 1 ) ) != -1 )
                {
                    pfs[i].removeReferenceHolder( this );
                }
            }
        }
    }

    /**
     * Updates all references of this field.
     */
    private final void updateReferences()
    {
        // The old references go first, so that occurrences are not counted twice.
        resetReferences();
        setReferences();
    }

    /**
     * Checks if this field is referenced.
     *
     * @return <code>true</code> if this field is used by another object
     */
    @Override
    public boolean isUsed()
    {
        return super.isUsed();
    }

    /**
     * This enumeration provides all attributes of a SQLField.
     */
    static enum SQLFieldAttribute
    {
        Name,
        /**
         * Handled like Name.
         */
        ShortName,
        Datasource
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportParser parser, String elementName, Attributes attributes, Map<String, Object> referencedObjects ) throws FatalParserException
    {
        try
        {
            // An unknown element name makes valueOf throw, and the element is then passed to the
            // superclass. A failing setName takes the same path.
            SQLFieldAttribute eElementName = SQLFieldAttribute.valueOf( elementName );
            switch( eElementName )
            {
                case Name :
                case ShortName :
                    setName( attributes.getValue( "value" ) );
                    break;
                case Datasource :
                    String dataSourceName = attributes.getValue( "value" );
                    Datasource datasource = reportContext.getDatasources().getDatasource( dataSourceName );
                    // An unknown datasource name keeps the current datasource.
                    if( datasource != null )
                    {
                        this.datasource = datasource;
                    }
                    break;
            }
        } catch( Exception e )
        {
            // e.g. unknown element name
            BaseUtils.printStackTrace( e );
            return super.parseElement( parser, elementName, attributes, referencedObjects );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> referencedObjects )
    {
        try
        {
            // Only a field whose type is still undetermined queries the database while loading.
            // Others keep the stored type.
            if( valueType == -1 )
            {
                setSQLExpression( text );
            } else
            {
                setSqlExpressionQuiet( text );
            }
        } catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Duplicate this field to another context with a new name
     *
     * @param newName
     *            The new name of the field
     * @return The duplicate of this field.
     */
    @Override
    public Field duplicate( String newName )
    {
        try
        {
            // The value type is copied, so the duplicate does not query the database.
            return reportContext.getFields().addSQLField( newName, valueType, getSQLExpression(), datasource );
        } catch( ReportException e )
        {
            throw new IllegalArgumentException( "could not duplicate SQL field " + newName, e );
        }
    }

    /**
     * Returns the Datasource this SQLField belong to.
     *
     * @return the datasource used by this sqlfield
     */
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * {@inheritDoc}
     */
    public Validity validate()
    {
        Connection con = null;
        // A null or blank expression is an error even without a connection.
        if( sqlExpression == null || sqlExpression.trim().length() == 0 )
        {
            return new Validity( Validity.States.ERROR, ReportExceptionFactory.createReportException( ErrorCode.EmptySQLField ) );
        }
        try
        {
            con = datasource.getConnection();
        } catch( ReportException e )
        {
        }
        if( con == null )
        {
            // Without a connection validity cannot be decided, so UNKNOWN is returned, not ERROR.
            return new Validity( Validity.States.UNKNOWN, null );
        }
        Database database = datasource.getDatabase();
        try
        {
            // Only the failure or success of the type query is used; the type itself is discarded.
            database.getSQLExpressionType( reportContext.getDatasources(), getDatasource(), sqlExpression, con );
            return new Validity( Validity.States.VALID, null );
        } catch( Throwable e )
        {
            return new Validity( Validity.States.ERROR, e );
        }
    }
}
