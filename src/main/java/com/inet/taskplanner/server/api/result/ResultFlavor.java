package com.inet.taskplanner.server.api.result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A kind of result that a job can give and a result action can take. Besides the built-in flavors a plugin can create
 * its own with {@link #create(String, Supplier)}; a flavor is unique by its name.
 */
public final class ResultFlavor
{
    private static final Map<String, ResultFlavor> FLAVORS = new ConcurrentHashMap<>();

    /** a {@link FileResult} */
    public static final ResultFlavor               FILE    = create( "FILE", () -> "File" );

    /** a {@link TextResult} */
    public static final ResultFlavor               TEXT    = create( "TEXT", () -> "Text" );

    /** a {@link PrintResult} */
    public static final ResultFlavor               PRINT   = create( "PRINT", () -> "Print" );

    private final String                           name;

    private final Supplier<String>                 displayName;

    private ResultFlavor( String name, Supplier<String> displayName )
    {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Get or create a flavor.
     * @param name the unique name
     * @param displayName gives the localized name on each call
     * @return the flavor; if one of this name exists already, that one
     */
    @Nonnull
    public static ResultFlavor create( @Nonnull String name, @Nonnull Supplier<String> displayName )
    {
        return FLAVORS.computeIfAbsent( name, key -> new ResultFlavor( key, displayName ) );
    }

    /**
     * @return the unique name
     */
    @Nonnull
    public String name()
    {
        return name;
    }

    /**
     * @return the localized name
     */
    public String getDisplayName()
    {
        return displayName.get();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
