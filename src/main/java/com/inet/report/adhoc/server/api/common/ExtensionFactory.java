package com.inet.report.adhoc.server.api.common;

import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * A factory of an ad hoc extension, registered under its extension name. The managers find the factory of a definition
 * by the extension name of the definition.
 * @param <PRODUCT> the type of the objects the factory creates
 * @param <DEFINITION> the type of the definitions the factory handles
 */
public abstract class ExtensionFactory<PRODUCT, DEFINITION extends AbstractDefinition<?>> implements NamedExtension
{
    @Nonnull
    private final String extensionName;

    /**
     * Creates the factory.
     * @param extensionName the unique name of the extension
     */
    protected ExtensionFactory( @Nonnull String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * @return the unique name of the extension
     */
    @Nonnull
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * Whether the extension can be used now. The default is {@code true}.
     * @return true if available
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Checks a definition for this extension.
     * @param definition the definition
     * @throws ValidationException if the definition is not valid
     */
    @SuppressWarnings( "rawtypes" )
    public abstract void validate( @Nonnull AbstractDefinition definition ) throws ValidationException;
}
