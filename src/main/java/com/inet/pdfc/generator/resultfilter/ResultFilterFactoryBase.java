package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.filter.IFilterFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Base class for factories of {@link IResultFilter}
 */
@InternalApi
public class ResultFilterFactoryBase<T extends IResultFilter> implements IResultFilterFactory
{
    /**
     * Extension name returned by getExtensionName; stored as given, null included.
     */
    private String name;

    private Class<T> filterClass;

    private List<IFilterFactory.FLAG> flags;

    /**
     * Constructor
     *
     * @param name name of the filter
     * @param filterClass the class of the filter
     */
    public ResultFilterFactoryBase( String name, Class<T> filterClass )
    {
        this(name, filterClass, null);
    }

    /**
     * Constructor
     *
     * @param name name of the filter
     * @param filterClass the class of the filter
     * @param flags additional flags of the filter
     */
    public ResultFilterFactoryBase( String name, Class<T> filterClass, List<IFilterFactory.FLAG> flags )
    {
        this.name = name;
        this.filterClass = filterClass;
        this.flags = flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return name;
    }

    @Override
    public boolean hasFlag( IFilterFactory.FLAG flag )
    {
        // A null flag list, which the two-argument constructor always passes, means the factory
        // has no flags.
        return flags != null && flags.contains( flag );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T createInstance( IProfile configuration )
    {
        try
        {
            // Each call builds a fresh filter, so the filter class needs a public no-argument
            // constructor; any reflective failure, including a throwing constructor, ends in the
            // IllegalStateException below.
            IResultFilter filter = filterClass.getConstructor().newInstance();
            filter.setResultFilterProfile( configuration );
            // The cast cannot fail because the instance was created from filterClass, which is
            // bound to T.
            @SuppressWarnings( "unchecked" ) T result = (T)filter;
            return result;
        }
        catch( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
               | NoSuchMethodException | SecurityException e )
        {
            // The cause is not attached, so only the extension name identifies the failing filter.
            throw new IllegalStateException(
                "The filter '" + getExtensionName() + "' is invalid an cannot be used." );
        }
    }
}
