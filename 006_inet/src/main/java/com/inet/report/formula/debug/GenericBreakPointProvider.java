/*
 * Keeps breakpoint lines per formula field or user function plus a break-on-exception flag, and
 * tells registered listeners about each change. The live map has weak keys, so entries disappear
 * once a formula is no longer referenced elsewhere. Java serialization copies it into an ordinary
 * map on write and back on read. For report meta properties, toJson describes each entry by a
 * FieldDesc. checkJson walks an engine and its subreports, rebuilds a provider from that JSON and
 * stores it in the meta properties in place of the text.
 */
package com.inet.report.formula.debug;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.NodeIterator;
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
 * A generic implementation of the interface {@link BreakPointProvider} that can be serialised and stored as JSON in
 * the meta properties of a report.
 *
 */
public class GenericBreakPointProvider implements BreakPointProvider {

    /**
     * Key used in the meta property
     */
    public static final String METADATA_KEY = "BreakPointData";

    /**
     * Weak-keyed by formula or function object; transient, so serialization goes through
     * savedBreakPoints.
     */
    private transient Map<Serializable, Set<Integer>> breakPointsByFormula = new WeakHashMap<Serializable, Set<Integer>>();

    /**
     * Used only while serializing: filled by writeObject and emptied again by readObject.
     */
    private Map<Serializable, Set<Integer>> savedBreakPoints = new HashMap<Serializable, Set<Integer>>();

    private Engine engine;

    private boolean breakOnException = false;

    /**
     * Listeners are held as map keys, so each is registered once; the values carry nothing.
     */
    private transient Map<ChangeListener, Object> changeListeners = new HashMap<ChangeListener, Object>();

    /**
     * Create a new instance, no break is active.
     * 
     * @param engine the engine of the report
     */
    public GenericBreakPointProvider( Engine engine ) {
        this.engine = engine;
    }

    /*
     * @see com.inet.report.formula.debug.BreakPointProvider#toggleBreakPoint(com.inet.report.formula.IFormulaData, int,
     * boolean) 
     */
    @Override
    public void toggleBreakPoint( IFormulaData item, int lineNumber, boolean breakPoint ) {
        if( item == null ) {
            return;
        }
        boolean changed = false;
        Set<Integer> map = breakPointsByFormula.get( item );
        if( breakPoint ) {
            if( map == null ) {
                map = new HashSet<Integer>();
                breakPointsByFormula.put( item, map );
            }
            changed = map.add( lineNumber );
        } else {
            if( map == null ) {
                return;
            }

            changed = map.remove( lineNumber );
            // Empty line sets are dropped, so a present key usually holds at least one line.
            if( map.size() == 0 ) {
                // remove empty entries
                breakPointsByFormula.remove( item );
            }
        }
        if( changed ) {
            for( ChangeListener listener : changeListeners.keySet() ) {
                listener.breakPointChanged( item, lineNumber, breakPoint );
            }
        }
    }

    public boolean isBreakPoint( IFormulaData item, int line ) {
        Set<Integer> lines = breakPointsByFormula.get( item );
        return lines != null ? lines.contains( line ) : false;
    }

    /**
     * True when break on exception is on or any formula has at least one line.
     */
    public boolean isActive() {
        if( breakOnException ) {
            return true;
        }
        for( Set<Integer> breakPoints : breakPointsByFormula.values() ) {
            if( breakPoints != null && breakPoints.size() > 0 ) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings( "unchecked")
    public List<Integer> getBreakPoints( IFormulaData item ) {
        Set<Integer> breakPoints = breakPointsByFormula.get( item );
        if( breakPoints == null || breakPoints.size() == 0 ) {
            return null;
        }

        List<Integer> result = new ArrayList<Integer>();

        result.addAll( breakPoints );
        Collections.sort( result );

        return result;
    }

    public List<FormulaField> getFormulasWithBreakPoints() {
        List<FormulaField> result = new ArrayList<FormulaField>();
        // ensure that cleared formulas are cleaned from hash
        System.gc();
        // Only formula fields are collected here; user functions come from
        // getFunctionsWithBreakPoints.
        for( Map.Entry<Serializable, Set<Integer>> entry : breakPointsByFormula.entrySet() ) {
            if( entry.getKey() instanceof FormulaField ) {
                if( entry.getValue().size() > 0 ) {
                    result.add( (FormulaField)entry.getKey() );
                }
            }
        }
        return result;
    }

    public List<UserFunction> getFunctionsWithBreakPoints() {
        List<UserFunction> result = new ArrayList<UserFunction>();
        for( Map.Entry<Serializable, Set<Integer>> entry : breakPointsByFormula.entrySet() ) {
            if( entry.getKey() instanceof UserFunction ) {
                if( entry.getValue().size() > 0 ) {
                    result.add( (UserFunction)entry.getKey() );
                }
            }
        }
        return result;
    }

    /**
     * Also true when a formula field's tree calls a user function that has breakpoints, so
     * debugging stays active for a formula whose own lines have none.
     */
    public boolean hasBreakPoint( IFormulaData item ) {
        Set<Integer> existingBP = breakPointsByFormula.get( item );
        if( existingBP != null && existingBP.size() > 0 ) {
            return true;
        }
        if( item instanceof FormulaField ) {
            Evaluable tree = ((FormulaField)item).getFormulaTree();
            NodeIterator<UserFunctionCall> nodes = new NodeIterator<UserFunctionCall>( tree, UserFunctionCall.class );
            while( nodes.hasNext() ) {
                UserFunctionCall next = nodes.nextNode();
                Set<Integer> breakPoints = breakPointsByFormula.get( next.getUserFunction() );
                if( breakPoints != null && breakPoints.size() > 0 ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extract the data from the meta data of the engine.
     * 
     * @param engine the engine to check, including its subreports
     * @throws ReportException if reading the engine fails
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void checkJson( Engine engine ) throws ReportException {

        // Subreports are handled first, each with its own meta properties.
        for( int i = 0; i < engine.getSubReportCount(); i++ ) {
            checkJson( engine.getSubReport( i ) );
        }

        PropertyKeyGenerator keyGenerator = new PropertyKeyGenerator( engine );
        Properties metaProps = engine.getMetaProperties();
        // A provider is built only when the JSON holds at least one breakpoint entry or enables
        // break on exception.
        if( metaProps != null && metaProps.containsKey( METADATA_KEY ) ) {
            String json = metaProps.getProperty( METADATA_KEY );
            if( json != null && !json.isEmpty() ) {
                Export export = new Json().fromJson( json, Export.class );
                if( export.breakPoints != null && !export.breakPoints.isEmpty()
                        || export.breakOnException ) {
                    GenericBreakPointProvider provider = new GenericBreakPointProvider( engine );
                    provider.breakOnException = export.breakOnException;
                    Fields fields = engine.getFields();

                    if( export.breakPoints != null ) {
                        for( Map.Entry<FieldDesc, Set<Integer>> entry : export.breakPoints.entrySet() ) {
                            Object data = null;
                            FieldDesc desc = entry.getKey();
                            if( desc == null ) {
                                continue;
                            }
                            // Functions are looked up by name; formulas by property key when one
                            // was saved, otherwise by name. Entries that no longer resolve are
                            // dropped.
                            if( desc.isFunction ) {
                                data = fields.getFunction( desc.name );
                            } else {
                                if( desc.propsKey != null ) {
                                    data = keyGenerator.getFieldForKey( desc.propsKey );
                                } else {
                                    data = fields.getFormulaField( desc.name );
                                }
                            }
                            if( data != null ) {
                                ((Map)provider.breakPointsByFormula).put( data, entry.getValue() );
                            }
                        }
                    }
                    // The provider replaces the JSON text, so a second call on the same engine
                    // finds no key and does nothing.
                    metaProps.put( "BreakPointProvider", provider );
                    metaProps.remove( METADATA_KEY );
                }

            }
        }
    }

    /**
     * Create the json for saving
     * 
     * @return inplace data
     */
    public String toJson() {
        // Only formulas with lines are written; the FieldDesc constructor throws for keys that are
        // neither a formula nor a function, or that have no name.
        PropertyKeyGenerator keyGenerator = new PropertyKeyGenerator( engine );
        Export export = new Export();
        export.breakPoints = new HashMap<FieldDesc, Set<Integer>>();

        for( Serializable data : breakPointsByFormula.keySet() ) {
            FieldDesc desc = new FieldDesc( data, keyGenerator );
            Set<Integer> values = breakPointsByFormula.get( data );
            if( values != null && !values.isEmpty() ) {
                export.breakPoints.put( desc, values );
            }
        }
        export.breakOnException = breakOnException;

        return new Json().toJson( export );
    }

    @JsonData
    private static class Export implements Serializable {
        private HashMap<FieldDesc, Set<Integer>> breakPoints;

        private boolean breakOnException;
    }

    /**
     * Container element for formulas of engine
     *
     */
    @JsonData
    public static class FieldDesc implements Serializable {
        private boolean isFunction;

        private String name;

        private String propsKey;

        private FieldDesc() {
        }

        /**
         * A formula field is described by name and property key, with the key used as name when
         * the name is null; a function by name only.
         */
        private FieldDesc( Object reference, PropertyKeyGenerator keyGenerator ) {
            if( reference instanceof FormulaField ) {
                this.isFunction = false;
                FormulaField formulaField = (FormulaField)reference;
                this.name = formulaField.getName();
                this.propsKey = keyGenerator.getKeyForField( formulaField );
                if( this.name == null ) {
                    this.name = propsKey;
                }
            } else if( reference instanceof UserFunction ) {
                this.isFunction = true;
                this.name = ((UserFunction)reference).getName();
            } else {
                throw new IllegalArgumentException( reference + " is neither a formula nor a function" );
            }
            if( this.name == null ) {
                throw new IllegalArgumentException( reference + " has no name!" );
            }
        }

        @Override
        public String toString() {
            // Gives "flag|name" or "flag|name|key", for example "false|sum|f3".
            return Boolean.toString( isFunction ) + "|" + name + (propsKey != null ? "|" + propsKey : "");
        }

        /**
         * Reverses toString: the first '|' ends the flag and the last '|' starts the key.
         * "false|sum|f3" gives a formula named sum with key f3, and "true|myFunc" a function
         * without key. Null, no '|' or a leading '|' give null.
         */
        public static FieldDesc valueOf( String str ) {
            if( str == null || !str.contains( "|" ) ) {
                return null;
            }
            int index = str.indexOf( "|" );
            if( index <= 0 ) {
                return null;
            }

            FieldDesc desc = new FieldDesc();
            // Any text other than "true", ignoring case, gives false.
            desc.isFunction = Boolean.valueOf( str.substring( 0, index ) );

            int keyIdx = str.lastIndexOf( '|' );
            if( keyIdx > index ) {
                desc.name = str.substring( index + 1, keyIdx );
                desc.propsKey = str.substring( keyIdx + 1 );
            } else {
                desc.name = str.substring( index + 1 );
            }
            return desc;
        }

        @Override
        public int hashCode() {
            // Uses name without a null check; both construction paths set a name.
            return name.hashCode() + Boolean.valueOf( isFunction ).hashCode()
                    + (propsKey != null ? propsKey.hashCode() : 0);
        }

        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof FieldDesc ) {
                FieldDesc desc = (FieldDesc)obj;
                return isFunction == desc.isFunction && name.equals( desc.name )
                        && (propsKey != null ? propsKey.equals( desc.propsKey ) : desc.propsKey == null);
            }
            return false;
        }

    }

    /*
     * @see com.inet.report.formula.debug.BreakPointProvider#addChangeListener(com.inet.report.formula.debug.BreakPointProvider.ChangeListener) 
     */
    @Override
    public void addChangeListener( ChangeListener l ) {
        changeListeners.put( l, new Object() );

    }

    /*
     * @see com.inet.report.formula.debug.BreakPointProvider#removeChangeListener(com.inet.report.formula.debug.BreakPointProvider.ChangeListener) 
     */
    @Override
    public void removeChangeListener( ChangeListener l ) {
        changeListeners.remove( l );
    }

    /**
     * Copies non-empty entries into the serializable map before default serialization, because the
     * live map is transient.
     */
    private void writeObject( ObjectOutputStream aOutputStream ) throws IOException {
        // copy to serialisable map.
        for( Map.Entry<Serializable, Set<Integer>> e : breakPointsByFormula.entrySet() ) {
            if( e.getValue() != null && e.getValue().size() > 0 ) {
                savedBreakPoints.put( e.getKey(), e.getValue() );
            }
        }
        aOutputStream.defaultWriteObject();
    }

    @SuppressWarnings( "unchecked")
    private void readObject( ObjectInputStream aInputStream ) throws ClassNotFoundException, IOException {
        // Transient fields are null after default reading, so both maps are rebuilt; earlier
        // listeners are not restored.
        aInputStream.defaultReadObject();

        changeListeners = new HashMap<ChangeListener, Object>();
        breakPointsByFormula = new WeakHashMap<Serializable, Set<Integer>>();
        breakPointsByFormula.putAll( savedBreakPoints );
        savedBreakPoints.clear();
    }

    /*
     * @see com.inet.report.formula.debug.BreakPointProvider#isBreakOnException() 
     */
    @Override
    public boolean isBreakOnException() {
        return breakOnException;
    }

    /*
     * @see com.inet.report.formula.debug.BreakPointProvider#setBreakOnException(boolean) 
     */
    @Override
    public void setBreakOnException( boolean breakOnException ) {
        // Listeners are notified only when the flag really changes.
        boolean changed = false;
        if( breakOnException != this.breakOnException ) {
            changed = true;
        }
        this.breakOnException = breakOnException;
        if( changed ) {
            for( ChangeListener listener : changeListeners.keySet() ) {
                listener.exceptionBreakChanged( breakOnException );
            }
        }

    }

}
