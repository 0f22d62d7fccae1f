package com.inet.report.adhoc.server.api.common;

import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * A factory of an ad hoc extension that checks definitions of its own type, registered under its extension name.
 * @param <PRODUCT> the type of the objects the factory creates
 * @param <DEFINITION> the type of the definitions the factory handles
 */
public abstract class AbstractExtensionFactory<PRODUCT, DEFINITION extends AbstractDefinition<?>> implements NamedExtension
{
    @Nonnull
    private final String extensionName;

    /**
     * Creates the factory.
     * @param extensionName the unique name of the extension
     */
    protected AbstractExtensionFactory( @Nonnull String extensionName )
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
    public abstract void validate( @Nonnull DEFINITION definition ) throws ValidationException;
}
