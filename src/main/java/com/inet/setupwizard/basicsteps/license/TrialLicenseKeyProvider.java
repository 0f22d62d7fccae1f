package com.inet.setupwizard.basicsteps.license;

import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.setupwizard.api.SetupLogger;

/**
 * Asks for a trial licence key. The request belongs to the licence host of the vendor; this installation has no
 * such host, so every request is refused and no key is made here.
 */
public class TrialLicenseKeyProvider
{
    /**
     * The request for a trial key was refused.
     */
    public static class TrialRefusedException extends Exception
    {
        /**
         * @param message why the request was refused
         */
        public TrialRefusedException( String message )
        {
            super( message );
        }
    }

    /**
     * Request a trial key for this system.
     * @param systemInformation the facts about this system that go with the request
     * @return never returns normally
     * @throws TrialRefusedException always: no licence host answers here
     */
    @Nonnull
    public String requestTrialKey( @Nonnull Map<String, String> systemInformation ) throws TrialRefusedException
    {
        SetupLogger.LOGGER.info( "[License] Trial licence requested for " + systemInformation );
        throw new TrialRefusedException( "No trial licence can be requested: no licence host is available. Enter a licence key." );
    }
}
