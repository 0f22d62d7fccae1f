package com.inet.report.formula.javafunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A user defined function provider. This provider gets his signatures from a list.
 */
public class JSONBasedMethodProvider implements MethodProvider, Serializable
{

    /**
     * key: name of user defined functions
     * value: all user defined functions related to a given name.
     */
    private Map<String, List<Signature>> userDefinedFunctions;

    /**
     * Signatures with null parameter classes, i.e. fields, keyed by their exact name.
     */
    private Map<String, List<Signature>> userDefinedFields;

    /**
     * key: name of the class
     * value: a List of all UDFs in this class
     */
    private Map<String, List<Signature>> userDefinedFunctionsByClass;

    /**
     * Creates a new instance.
     *
     * @param signatures the UDFs
     */
    public JSONBasedMethodProvider( List<Signature> signatures )
    {
        userDefinedFunctions = new HashMap<String, List<Signature>>();
        userDefinedFields = new HashMap<String, List<Signature>>();
        userDefinedFunctionsByClass = new TreeMap<String, List<Signature>>();
        addSignatures( signatures );
    }

    /**
     * Creates a new instance.
     *
     * @param methodProvider the source
     */
    public JSONBasedMethodProvider( MethodProvider methodProvider )
    {
        // Copies every signature of the given provider, converted to JSON-based form, so nothing
        // afterwards depends on the provider's classes being loadable.
        userDefinedFunctions = new HashMap<String, List<Signature>>();
        userDefinedFunctionsByClass = new TreeMap<String, List<Signature>>();
        userDefinedFields = new HashMap<String, List<Signature>>();
        Map<String, List<Signature>> methodNames = methodProvider.getMethodNames();
        for( List<Signature> listSigs : methodNames.values() )
        {
            addSignatures( listSigs );
        }
    }

    /**
     * Add signatures to this JSONBasedMethodProvider's maps.
     *
     * @param signatures The signatures that should be added to this JSONBasedMethodProvider's maps.
     */
    public void addSignatures( List<Signature> signatures )
    {
        // Duplicates are not detected; adding the same list twice doubles every entry.
        for( Signature sig : signatures )
        {
            if( !( sig instanceof JSONBasedSignature ) )
            {
                sig = new JSONBasedSignature( sig );
            }
            // Routing into functions or fields depends only on whether getParameterClasses is
            // null.
            getOrCreate( sig.getName(),
                         sig.getParameterClasses() != null ? userDefinedFunctions : userDefinedFields ).add( sig );
            getOrCreate( sig.getSourceClassName(), userDefinedFunctionsByClass ).add( sig );
        }
    }

    /**
     * Gets the content that is mapped to the specified key or creates a new entry if it is not present.
     *
     * @param key the key
     * @param mapping the mapping
     * @return the content
     */
    private List<Signature> getOrCreate( String key, Map<String, List<Signature>> mapping )
    {
        List<Signature> list = mapping.get( key );
        if( list == null )
        {
            list = new ArrayList<Signature>();
            mapping.put( key, list );
        }
        return list;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.javafunctions.MethodProvider#getMethods(java.lang.String)
     */
    @Override
    public List<Signature> getMethods( String name )
    {
        // Unlike ConfigBasedMethodProvider, lookup here is case-sensitive and uses the name
        // exactly as stored.
        return userDefinedFunctions.get( name );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.formula.javafunctions.MethodProvider#getFields(java.lang.String)
     */
    @Override
    public List<Signature> getFields( String name )
    {
        return userDefinedFields.get( name );
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.javafunctions.MethodProvider#getMethodNames()
     */
    @Override
    public Map<String, List<Signature>> getMethodNames()
    {
        return userDefinedFunctionsByClass;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        // Compares the per-class overview of any MethodProvider: same class names, same number of
        // signatures per class, and each of ours matched by name, parameter type codes and return
        // type code. hashCode is not overridden to match this.
        if( !( obj instanceof MethodProvider ) )
        {
            return false;
        }
        Map<String, List<Signature>> otherMethodNames = ( (MethodProvider)obj ).getMethodNames();
        Map<String, List<Signature>> thisMethodNames = this.getMethodNames();
        if( otherMethodNames.size() != thisMethodNames.size() )
        {
            return false;
        }

        for( Map.Entry<String, List<Signature>> nameEntry : thisMethodNames.entrySet() )
        {
            List<Signature> signatureThis = nameEntry.getValue();
            List<Signature> signatureOther = otherMethodNames.get( nameEntry.getKey() );
            if( signatureOther == null || signatureThis.size() != signatureOther.size() )
            {
                return false;
            }
            for( Signature thisSig : signatureThis )
            {
                if( !isSignatureInList( thisSig, signatureOther ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "JSON-Method-Provider for: " + Arrays.toString( getMethodNames().keySet().toArray() ); //$NON-NLS-1$
    }

    /**
     * Matching uses the formula type codes only, not parameter or return classes, help URL or
     * deprecation flags.
     */
    private boolean isSignatureInList( Signature forIsSig, List<Signature> list )
    {
        for( Signature sigCompare : list )
        {
            if( !forIsSig.getName().equals( sigCompare.getName() ) )
            {
                continue;
            }
            if( !Arrays.equals( forIsSig.getParameterTypes(), sigCompare.getParameterTypes() ) )
            {
                continue;
            }
            if( forIsSig.getReturnType() != sigCompare.getReturnType() )
            {
                continue;
            }
            return true;
        }
        return false;
    }
}
