/*
 * Keeps break point lines per formula field or user function plus a break-on-exception flag,
 * notifies registered ChangeListeners when either changes, and persists to report meta data as
 * JSON or by Java serialization. toggleBreakPoint edits rawBreakPoints, a WeakHashMap keyed by the
 * field objects, so entries of fields no longer referenced elsewhere can disappear; the query
 * methods read that map. toJson writes each key as a FieldDesc. The static checkJson reads the
 * METADATA_KEY entry of an engine and its subreports, resolves the descriptors to current fields,
 * and replaces the entry with a live provider. For Java serialization, the weak map is copied into
 * serializeBreakPoints before writing and moved back after reading.
 */
package com.inet.report.formula.debug;

import com.inet.lib.json.Json;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.ASTIterator;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Generic implementation of {@link BreakPointProvider} that can be stored in the meta data of a report.
 *
 */
public class GenericBreakPointProvider implements BreakPointProvider
{

    /**
     * the meta data entry key for a serialized representation of this object.
     *
     * @see Engine#getMetaProperties()
     */
    public static final String METADATA_KEY = "BreakPointData"; //$NON-NLS-1$

    private transient Map<Serializable, Set<Integer>> rawBreakPoints = new WeakHashMap<>();

    /**
     * A strong copy of rawBreakPoints used only as the serialized form; it is filled in
     * writeObject and emptied in readObject.
     */
    private Map<Serializable, Set<Integer>> serializeBreakPoints = new HashMap<>();

    private Engine engine;

    private boolean breakOnException = false;

    /**
     * Used as a set, since the values are never read; it is transient and rebuilt in readObject.
     */
    private transient Map<ChangeListener, Object> listeners = new HashMap<>();

    /**
     * @param engine the report
     */
    public GenericBreakPointProvider( Engine engine )
    {
        this.engine = engine;
    }

    @Override
    public void toggleBreakPoint( IFormulaData fmf, int lineNumber, boolean state )
    {
        if( fmf == null ) {
            return;
        }
        boolean change = false;
        Set<Integer> lines = rawBreakPoints.get( fmf );
        if( state ) { // break point is set
            if( lines == null ) {
                lines = new HashSet<>();
                rawBreakPoints.put( fmf, lines );
            }
            // add returns false for a line already set, so duplicates notify no one.
            change = lines.add( lineNumber );
        } else {
            if( lines == null ) {
                return; // already removed
            }
            change = lines.remove( lineNumber );
            // Dropping the entry once its last line is removed means lookups see no entry instead
            // of an empty set.
            if( lines.size() == 0 ) {
                rawBreakPoints.remove( fmf );
            }
        }
        if( change ) {
            for( ChangeListener l : listeners.keySet() ) {
                l.breakPointChanged( fmf, lineNumber, state );
            }
        }
    }

    @Override
    public boolean isBreakPoint( IFormulaData fmf, int currentLine )
    {
        Set<Integer> bps = rawBreakPoints.get( fmf );
        // A formula without an entry has no break point on any line.
        return bps != null ? bps.contains( currentLine ) : false;
    }

    @Override
    public List<Integer> getBreakPoints( IFormulaData fmf )
    {
        Set<Integer> lines = rawBreakPoints.get( fmf );
        // Returns null rather than an empty list when there are none; otherwise lines come sorted
        // ascending, so {12, 3, 7} becomes [3, 7, 12].
        if( lines == null || lines.size() == 0 ) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        result.addAll( lines );
        Collections.sort( result );
        return result;
    }

    @Override
    public List<FormulaField> getFormulasWithBreakPoints()
    {
        List<FormulaField> result = new ArrayList<>();
        // let break points of no longer referenced fields be dropped
        System.gc();
        for( Map.Entry<Serializable, Set<Integer>> e : rawBreakPoints.entrySet() ) {
            if( (e.getKey() instanceof FormulaField) && e.getValue().size() > 0 ) {
                result.add( (FormulaField)e.getKey() );
            }
        }
        return result;
    }

    @Override
    public List<UserFunction> getFunctionsWithBreakPoints()
    {
        List<UserFunction> result = new ArrayList<>();
        for( Map.Entry<Serializable, Set<Integer>> e : rawBreakPoints.entrySet() ) {
            if( (e.getKey() instanceof UserFunction) && e.getValue().size() > 0 ) {
                result.add( (UserFunction)e.getKey() );
            }
        }
        return result;
    }

    @Override
    public boolean hasBreakPoint( IFormulaData fm )
    {
        // Direct break points are checked first. For a formula field, it is also true when any
        // user function called anywhere in its tree has break points, so the caller is evaluated
        // under debugging.
        Set<Integer> breakMap = rawBreakPoints.get( fm );
        if( breakMap != null && breakMap.size() > 0 ) {
            return true;
        }
        if( fm instanceof FormulaField ) {
            Evaluable formulaTree = ((FormulaField)fm).getFormulaTree();
            ASTIterator<UserFunctionCall> iterator = new ASTIterator<>( formulaTree, UserFunctionCall.class );
            while( iterator.hasNext() ) {
                UserFunctionCall call = iterator.next();
                Set<Integer> lines = rawBreakPoints.get( call.getCalledFunction() );
                if( lines != null && lines.size() > 0 ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parse json into internal data-structure
     *
     * @param engine the report
     * @throws ReportException in case of error
     */
    public static void checkJson( Engine engine ) throws ReportException
    {
        // Subreports are converted first, each from its own meta properties.
        for( int i = 0; i < engine.getSubReportCount(); i++ ) {
            checkJson( engine.getSubReport( i ) );
        }
        PropertyKeyGenerator keys = new PropertyKeyGenerator( engine );
        Properties props = engine.getMetaProperties();
        // Nothing to do when the entry is missing or empty.
        if( props == null || !props.containsKey( METADATA_KEY ) ) {
            return;
        }
        String record = props.getProperty( METADATA_KEY );
        if( record == null || record.isEmpty() ) {
            return;
        }
        Export ex = new Json().fromJson( record, Export.class );
        // With no break points and no exception break, the JSON entry is left in place and no
        // provider is created.
        if( (ex.breakPoints == null || ex.breakPoints.isEmpty()) && !ex.breakOnException ) {
            return;
        }
        GenericBreakPointProvider bd = new GenericBreakPointProvider( engine );
        bd.breakOnException = ex.breakOnException;
        Fields root = engine.getFields();
        if( ex.breakPoints != null ) {
            for( Map.Entry<FieldDesc, Set<Integer>> e : ex.breakPoints.entrySet() ) {
                FieldDesc desc = e.getKey();
                Object resolved = null;
                if( desc == null ) {
                    continue;
                }
                // Functions resolve by name; formulas resolve by property key when one was stored,
                // else by name. Descriptors that resolve to nothing are dropped without notice.
                if( desc.isFunction ) {
                    resolved = root.getFunction( desc.name );
                } else if( desc.propsKey != null ) {
                    // primary look up in the cached field props
                    resolved = keys.getFieldForKey( desc.propsKey );
                } else {
                    resolved = root.getFormulaField( desc.name );
                }
                // The raw Map cast lets the Object-typed result be stored as a key.
                if( resolved != null ) {
                    ((Map)bd.rawBreakPoints).put( resolved, e.getValue() );
                }
            }
        }
        // The live provider replaces the JSON entry, so a second call finds nothing to parse.
        props.put( "BreakPointProvider", bd );
        props.remove( METADATA_KEY );
    }

    /**
     * convert data into {@link Json} serialized String.
     *
     * @return Json string.
     */
    public String toJson()
    {
        PropertyKeyGenerator keys = new PropertyKeyGenerator( engine );
        Export ex = new Export();
        ex.breakPoints = new HashMap<>();
        for( Serializable key : rawBreakPoints.keySet() ) {
            // The FieldDesc constructor throws IllegalArgumentException for a key that is neither
            // a formula field nor a user function, or that has no name.
            FieldDesc desc = new FieldDesc( key, keys );
            ex.breakPoints.put( desc, rawBreakPoints.get( key ) );
        }
        ex.breakOnException = breakOnException;
        return new Json().toJson( ex );
    }

    private  void writeObject( ObjectOutputStream out ) throws IOException
    {
        // Copies the weak map into the strong one so that default serialization writes the break
        // points.
        serializeBreakPoints.putAll( rawBreakPoints );
        out.defaultWriteObject();
    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
        // Transient fields are null after defaultReadObject, so they are recreated before the
        // saved lines are moved back.
        listeners = new HashMap<>();
        rawBreakPoints = new WeakHashMap<>();
        rawBreakPoints.putAll( serializeBreakPoints );
        serializeBreakPoints.clear();
    }

    @Override
    public boolean isBreakOnException()
    {
        return breakOnException;
    }

    @Override
    public void setBreakOnException( boolean enabled )
    {
        // Listeners hear only actual changes; setting the same value again is silent.
        boolean changed = enabled != breakOnException;
        breakOnException = enabled;
        if( changed ) {
            for( ChangeListener l : listeners.keySet() ) {
                l.exceptionBreakChanged( enabled );
            }
        }
    }

    /**
     * Serialization object.
     *
     */
    private static class Export implements Serializable
    {
        private HashMap<FieldDesc, Set<Integer>> breakPoints;

        private boolean breakOnException;
    }

    /**
     * Property key string for a formula.
     *
     */
    public static class FieldDesc implements Serializable
    {

        private boolean isFunction;

        private String name;

        private String propsKey;

        /**
         * Leaves all fields at their defaults for valueOf to fill.
         */
        private FieldDesc()
        {
            // used by valueOf
        }

        private FieldDesc( Object field, PropertyKeyGenerator keys )
        {
            // Formula fields keep a name and property key, and the key stands in for a missing
            // name. User functions keep only a name, with propsKey null.
            if( field instanceof FormulaField ) {
                isFunction = false;
                FormulaField ff = (FormulaField)field;
                name = ff.getName();
                propsKey = keys.getKeyForField( ff );
                if( name == null ) {
                    name = propsKey;
                }
            } else if( field instanceof UserFunction ) {
                isFunction = true;
                name = ((UserFunction)field).getName();
            } else {
                throw new IllegalArgumentException( field + " is neither a formula nor a function" );
            }
            if( name == null ) {
                throw new IllegalArgumentException( field + " has no name!" );
            }
        }

        @Override
        public String toString()
        {
            // Produces "false|Total|abc" for a formula with a key and "true|Sum" for a function.
            return Boolean.toString( isFunction ) + "|" + name + (propsKey != null ? "|" + propsKey : ""); //$NON-NLS-1$//$NON-NLS-2$
        }

        /**
         * restore from {@link #toString()}
         *
         * @param str the string representation
         * @return the FieldDesc or null
         */
        public static FieldDesc valueOf( String str )
        {
            // Returns null for text without a separator or with a separator at index 0, since an
            // empty flag part is rejected.
            if( str == null || !str.contains( "|" ) ) {
                return null;
            }
            int p0 = str.indexOf( "|" ); //$NON-NLS-1$
            if( p0 <= 0 ) {
                return null;
            }
            FieldDesc result = new FieldDesc();
            // Any flag text other than "true" (ignoring case) gives false.
            result.isFunction = Boolean.valueOf( str.substring( 0, p0 ) );

            // The last separator splits name from key. In "false|Total|abc" the name is Total and
            // the key is abc; in "true|Sum" both indexes match, so the name is Sum and propsKey
            // stays null.
            int p1 = str.lastIndexOf( '|' );
            if( p1 > p0 ) {
                result.name = str.substring( p0 + 1, p1 );
                result.propsKey = str.substring( p1 + 1 );
            } else {
                // no props key available
                result.name = str.substring( p0 + 1 );
            }
            return result;
        }

        @Override
        public int hashCode()
        {
            // Covers the same three fields as equals. The name is set on every construction path,
            // and a null propsKey adds 0.
            return name.hashCode() + Boolean.valueOf( isFunction ).hashCode()
                    + (propsKey != null ? propsKey.hashCode() : 0);
        }

        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof FieldDesc ) {
                FieldDesc o = (FieldDesc)obj;
                // A null propsKey equals only another null propsKey.
                return isFunction == o.isFunction && name.equals( o.name ) && (propsKey != null ? propsKey
                        .equals( o.propsKey ) : o.propsKey == null);
            }
            return false;
        }

    }

    @Override
    public void addChangeListener( ChangeListener listener )
    {
        // Adding the same listener again keeps a single entry, so it is notified once.
        listeners.put( listener, new Object() );
    }

    @Override
    public void removeChangeListener( ChangeListener listener )
    {
        listeners.remove( listener );
    }

}
