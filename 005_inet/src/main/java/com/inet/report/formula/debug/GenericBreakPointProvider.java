/*
 * Keeps breakpoint line positions per formula or user function object in a weak map, answers the
 * debugger's breakpoint queries from it, and converts it to and from a JSON string in the engine's
 * meta properties. restoreBreakPoints handles sub reports first, then parses "BreakPointData" into
 * Export and FieldDesc records and resolves each one to a live formula field or function. It
 * stores the new provider under "BreakPointProvider" and removes the JSON; toJsonString does the
 * reverse. For Java serialization, writeObject copies non-empty sets into the non-transient
 * savedBreakPoints, and readObject rebuilds the weak map from them.
 */
package com.inet.report.formula.debug;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaIterator;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Break point provider that keeps the breakpoints in a map. The breakpoints can be stored in the report meta properties as JSON and restored from
 * there. On serialization the breakpoints are copied to a non transient map, because the map with the formula references is transient.
 */
public class GenericBreakPointProvider implements BreakPointProvider
{

    /**
     * Weak keys let an entry drop out once its formula or function object is no longer reachable
     * elsewhere; being transient, the map is rebuilt from savedBreakPoints in readObject.
     */
    private transient Map<Serializable, Set<Integer>> breakPoints = new WeakHashMap<>();

    /**
     * Filled by writeObject just before default serialization and emptied in readObject once its
     * entries are moved back into breakPoints.
     */
    private Map<Serializable, Set<Integer>> savedBreakPoints = new HashMap<>();

    private Engine engine;

    /**
     * Also makes hasAnyBreakPoint return true, even when no position sets exist.
     */
    private boolean breakOnException = false;

    private transient Map<Object, Object> tempData = new HashMap<>();

    /**
     * @param engine on that formula and fields are viewed
     */
    public GenericBreakPointProvider( Engine engine )
    {
        this.engine = engine;
    }

    @Override
    public boolean isBreakPointAt( FormulaRuntimeException f, int position )
    {
        // A formula without an entry simply has no breakpoints, so false is returned instead of
        // failing.
        Set<Integer> l = breakPoints.get( f );
        if( l != null )
        {
            return l.contains( position );
        }
        return false;
    }

    @Override
    public boolean hasAnyBreakPoint()
    {
        // Break on exception keeps the debugger active even with no line breakpoints.
        if( breakOnException )
        {
            return true;
        }
        for( Set<Integer> set : breakPoints.values() )
        {
            // Sets can exist but be empty, so the size is checked rather than just the presence of
            // an entry.
            if( set != null && set.size() > 0 )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasBreakPoint( FormulaRuntimeException f )
    {
        Set<Integer> l = breakPoints.get( f );
        if( l != null && l.size() > 0 )
        {
            return true;
        }
        // A formula with no breakpoints of its own still counts when its tree calls a user
        // function that has some. Only the called function's own set is looked up; the function's
        // body is not searched.
        if( f instanceof FormulaField )
        {
            Expression expression = ((FormulaField)f).getFormulaTree();
            FormulaIterator it = new FormulaIterator<>( expression, UserFunctionCall.class );
            while( it.hasNext() )
            {
                UserFunctionCall call = (UserFunctionCall)it.nextMatch();
                l = breakPoints.get( call.getFunction() );
                if( l != null && l.size() > 0 )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extract the breakPoint list from the properties and set a {@link GenericBreakPointProvider} at the property "BreakPointProvider" if a break point is found.
     * 
     * @param engine the engine whose meta properties, and those of its sub reports, are read
     * @throws ReportException if the fields of the engine can not be accessed
     */
    public static void restoreBreakPoints( Engine engine ) throws ReportException
    {
        // Sub reports are handled first, each reading its own meta properties and getting its own
        // provider.
        for( int i = 0; i < engine.getSubReportCount(); i++ )
        {
            restoreBreakPoints( engine.getSubReport( i ) );
        }

        FormulaFieldNames ff = new FormulaFieldNames( engine );
        Properties props = engine.getMetaProperties();
        // Without "BreakPointData", nothing changes and no provider is installed.
        if( props != null && props.containsKey( "BreakPointData" ) )
        {
            String data = props.getProperty( "BreakPointData" );
            if( data != null && !data.isEmpty() )
            {
                Export value = (Export)new Json().fromJson( data, Export.class );
                // && binds tighter than ||, so a provider is created when the map is non-empty or
                // break on exception is set. Example: an empty map with breakOnException true
                // still creates one.
                if( value.breakPoints != null && !value.breakPoints.isEmpty() || value.breakOnException )
                {
                    GenericBreakPointProvider bp = new GenericBreakPointProvider( engine );
                    bp.breakOnException = value.breakOnException;
                    Fields fields = engine.getFields();
                    if( value.breakPoints != null )
                    {
                        for( Map.Entry<FieldDesc, Set<Integer>> e : value.breakPoints.entrySet() )
                        {
                            FieldDesc id = e.getKey();
                            if( id == null )
                            {
                                continue;
                            }
                            Object ff2 = null;
                            // Lookup order: functions by name, then formulas by props key when one
                            // was saved, otherwise formulas by name. Entries that no longer
                            // resolve are dropped silently.
                            if( id.isFunction )
                            {
                                ff2 = fields.getFunction( id.name );
                            }
                            else if( id.propsKey != null )
                            {
                                ff2 = ff.getFormulaField( id.propsKey );
                            }
                            else
                            {
                                ff2 = fields.getFormulaField( id.name );
                            }
                            if( ff2 != null )
                            {
                                ((Map)bp.breakPoints).put( ff2, e.getValue() );
                            }
                        }
                    }
                    // Replacing the JSON with the provider means a second call on the same engine
                    // finds no data and leaves the provider as it is.
                    props.put( "BreakPointProvider", bp );
                    props.remove( "BreakPointData" );
                }
            }
        }
    }

    /**
     * Get the content of the {@link #breakPoints} as a json string.
     * 
     * @return json with the content of {@link #breakPoints}.
     */
    public String toJsonString()
    {
        FormulaFieldNames ff = new FormulaFieldNames( engine );
        Export e = new Export();
        e.breakPoints = new HashMap<>();
        // Each key becomes a FieldDesc before its set is checked. The constructor throws
        // IllegalArgumentException for a key that is neither a formula field nor a user function,
        // or that has no name.
        for( Serializable f : breakPoints.keySet() )
        {
            FieldDesc id = new FieldDesc( f, ff );
            Set<Integer> set = breakPoints.get( f );
            if( set != null && !set.isEmpty() )
            {
                // Empty sets are left out, so they are not written to the JSON.
                e.breakPoints.put( id, set );
            }
        }
        e.breakOnException = breakOnException;
        return new Json().toJson( e );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        // Only non-empty sets are copied, because the weak map itself is transient and is not
        // written.
        for( Map.Entry<Serializable, Set<Integer>> e : breakPoints.entrySet() )
        {
            if( e.getValue() != null && e.getValue().size() > 0 )
            {
                savedBreakPoints.put( e.getKey(), e.getValue() );
            }
        }
        out.defaultWriteObject();
    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        // After default reading, the transient maps are null and must be created before the
        // provider is used.
        in.defaultReadObject();
        tempData = new HashMap<>();
        breakPoints = new WeakHashMap<>();
        // The saved keys become weak keys again, so they stay only as long as something else
        // references them.
        breakPoints.putAll( savedBreakPoints );
        savedBreakPoints.clear();
    }

    /**
     * Returns true if the debugger should stop on exceptions.
     * 
     * @return true if the debugger should stop on exceptions
     */
    @Override
    public boolean isBreakOnException()
    {
        return breakOnException;
    }

    /**
     * Mapping object for JSON export.
     *
     */
    @JsonData
    private static class Export implements Serializable
    {

        /**
         * Copy of the breakpoints
         */
        private HashMap<FieldDesc, Set<Integer>> breakPoints;

        /**
         * If true, break on exception is activated.
         */
        private boolean breakOnException;
    }

    /**
     * Identifies a formula or function by its name and keys.
     *
     */
    @JsonData
    public static class FieldDesc implements Serializable
    {

        /**
         * Selects how restoreBreakPoints resolves the entry: true means a function looked up by
         * name.
         */
        private boolean isFunction;

        private String name;

        /**
         * Name from FormulaFieldNames for a formula field; it stays null for functions.
         */
        private String propsKey;

        private FieldDesc()
        {
        }

        private FieldDesc( Object f, FormulaFieldNames ff )
        {
            if( f instanceof FormulaField )
            {
                isFunction = false;
                FormulaField ff2 = (FormulaField)f;
                name = ff2.getName();
                propsKey = ff.getFormulaName( ff2 );
                // A formula without a name of its own falls back to its props key; if both are
                // null, the check below rejects it.
                if( name == null )
                {
                    name = propsKey;
                }
            }
            else if( f instanceof UserFunction )
            {
                isFunction = true;
                name = ((UserFunction)f).getName();
            }
            else
            {
                throw new IllegalArgumentException( f + " is neither a formula nor a function" );
            }
            if( name == null )
            {
                throw new IllegalArgumentException( f + " has no name!" );
            }
        }

        /**
         * Build a String describing this instance.
         */
        @Override
        public String toString()
        {
            // Produces "isFunction|name" or "isFunction|name|propsKey", the form parsed by
            // valueOf.
            return Boolean.toString( isFunction ) + "|" + name + (propsKey != null ? "|" + propsKey : "");
        }

        /**
         * Parses the toString form. Example: "true|Sum" gives isFunction true, name "Sum" and no
         * props key, while "false|A|k" gives name "A" and propsKey "k". A string with no '|' or
         * with '|' first returns null.
         */
        public static FieldDesc valueOf( String s )
        {
            if( s == null || !s.contains( "|" ) )
            {
                return null;
            }
            int idx = s.indexOf( "|" );
            if( idx > 0 )
            {
                FieldDesc desc = new FieldDesc();
                // Boolean.valueOf yields true only for "true", ignoring case; any other prefix
                // gives false.
                desc.isFunction = Boolean.valueOf( s.substring( 0, idx ) );
                int idx2 = s.lastIndexOf( '|' );
                // The last '|' separates the props key, so with three parts everything between the
                // first and last bar becomes the name.
                if( idx2 > idx )
                {
                    desc.name = s.substring( idx + 1, idx2 );
                    desc.propsKey = s.substring( idx2 + 1 );
                }
                else
                {
                    desc.name = s.substring( idx + 1 );
                }
                return desc;
            }
            return null;
        }

        @Override
        public int hashCode()
        {
            // Uses the same three fields as equals, so equal descriptors hash alike; name must be
            // non-null here and in equals.
            return name.hashCode() + Boolean.valueOf( isFunction ).hashCode() + (propsKey != null ? propsKey.hashCode() : 0);
        }

        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof FieldDesc )
            {
                FieldDesc other = (FieldDesc)obj;
                return isFunction == other.isFunction && name.equals( other.name ) && (propsKey != null ? propsKey.equals( other.propsKey ) : other.propsKey == null);
            }
            return false;
        }

    }
}
