package com.inet.config.setup;

import java.util.Optional;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Determines, whether a InstallationProcess or UninstallationProcess should run with a configuration that has a
 * specified name.
 * <p>
 * Gets a predicate, which determines writable configuration scopes.
 * 
 */
public class ConfigurationApplicabilityChecker
{
    private final FullConfigurationNameParser nameParser;

    /**
     * @param cfgNameParser cfgNameParser, must not be <code>null</code>
     */
    public ConfigurationApplicabilityChecker( FullConfigurationNameParser cfgNameParser )
    {

        // Checked at construction so parseIfCanRunWithThatConfig never has to handle a missing
        // parser.
        if( cfgNameParser == null )
        {
            throw new IllegalArgumentException( "cfgNameParser must not be null" );
        }
        this.nameParser = cfgNameParser;
    }

    /**
     * Parse and check, config can be executed
     * 
     * @param configFullName full name of the config
     * @param isScopeWriteablePredicate check can config be written
     * @return Optional config info, empty if not
     */
    public Optional<ConfigInfo> parseIfCanRunWithThatConfig( String configFullName,
            IntPredicate isScopeWriteablePredicate )
    {
        if( isScopeWriteablePredicate == null )
        {
            throw new IllegalArgumentException( "isScopeWriteablePredicate must not be null" );
        }
        // scope 4 is never accepted
        final Predicate<ConfigInfo> canWriteIntoSpace = //
                info -> 4 != info.scope()
                        && isScopeWriteablePredicate.test( info.scope() );

        // Empty when the name cannot be parsed or the scope is not writable; only a fully parsed
        // and accepted name yields a value.
        return nameParser.parseFullConfigName( configFullName ).filter( canWriteIntoSpace );
    }
}
