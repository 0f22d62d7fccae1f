package com.inet.setupwizard.basicsteps.license;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

/**
 * The step that puts a licence key into the configuration. It is pending as long as the configuration has no valid
 * key. A key given to the setup (system property <code>setup.licensekey</code>) is set only if the key parser accepts
 * it; without a key a trial key is requested, which is refused when no licence host answers. The step fails in both
 * refusals, so the server does not run without a valid licence.
 */
public class LicenseStep extends SetupStep<LicenseStep.LicenseStepConfig>
{
    /** the key of the step */
    public static final StepKey              KEY = new StepKey( "license" );

    private final LicenseStepConfigChecker   checker;

    private final TrialLicenseKeyProvider    trialKeyProvider;

    private final SystemInformationProvider  systemInformation;

    /**
     * The licence key to set.
     */
    public static class LicenseStepConfig implements StepConfiguration
    {
        private final String licenseKey;

        /**
         * @param licenseKey the key or null to request a trial key
         */
        public LicenseStepConfig( @Nullable String licenseKey )
        {
            this.licenseKey = licenseKey;
        }

        /**
         * @return the key or null to request a trial key
         */
        @Nullable
        public String getLicenseKey()
        {
            return licenseKey;
        }

        @Override
        public String toString()
        {
            return licenseKey == null || licenseKey.isEmpty() ? "trial" : "licence key";
        }
    }

    /**
     * @param checker checks the keys
     * @param trialKeyProvider requests a trial key
     * @param systemInformation the facts that a trial request carries
     */
    public LicenseStep( @Nonnull LicenseStepConfigChecker checker, @Nonnull TrialLicenseKeyProvider trialKeyProvider, @Nonnull SystemInformationProvider systemInformation )
    {
        this.checker = checker;
        this.trialKeyProvider = trialKeyProvider;
        this.systemInformation = systemInformation;
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return "License";
    }

    @Override
    public boolean hasPendingTasks()
    {
        return !checker.hasValidLicense();
    }

    @Override
    public void execute( LicenseStepConfig configuration, Map<String, String> metaData ) throws StepExecutionException
    {
        String key = configuration == null ? null : configuration.getLicenseKey();
        if( key == null || key.trim().isEmpty() )
        {
            try
            {
                key = trialKeyProvider.requestTrialKey( systemInformation.getSystemInformations() );
            }
            catch( TrialLicenseKeyProvider.TrialRefusedException ex )
            {
                throw new StepExecutionException( ex.getMessage(), ex );
            }
        }
        String error = checker.getErrorMessage( key );
        if( error != null )
        {
            throw new StepExecutionException( "The licence key is refused: " + error, null );
        }
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        current.put( ConfigKey.LICENSEKEY.getKey(), key.trim() );
        ConfigKeyParser.reset();
        SetupLogger.LOGGER.info( "[License] Licence key set" );
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 1000 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( LicenseStepConfig configuration )
    {
        return () -> configuration == null || configuration.getLicenseKey() == null ? "Request a trial licence" : "Set the licence key";
    }

    @Override
    public LicenseStepConfig updateConfiguration( StepConfigurationStorage configurationStorage, StepsRepository stepsRepository, LicenseStepConfig oldConfiguration, StepKey stepKey )
    {
        if( oldConfiguration != null && oldConfiguration.getLicenseKey() != null )
        {
            return oldConfiguration;
        }
        return new LicenseStepConfig( System.getProperty( "setup.licensekey" ) );
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( LicenseStepConfig configuration )
    {
        return false;
    }
}
