package com.inet.setupwizard.basicsteps.pam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

import com.inet.lib.core.OS;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepsExecutionListener;

/**
 * After the setup, checks on Unix systems whether the login through PAM can work: the server user must be able to
 * read the shadow file, and the PAM service of the server should be configured. What is missing is written to the
 * setup log with the command that fixes it.
 */
public class PamExecutionListener implements SetupStepsExecutionListener
{
    private final ShadowFileChecker shadowFileChecker;

    private final String            serviceUser;

    private final String            pamServiceName;

    /**
     * @param shadowFileChecker checks the shadow file
     * @param serviceUser the system user that runs the server
     * @param pamServiceName the name of the PAM service of the server, a file in /etc/pam.d
     */
    public PamExecutionListener( @Nonnull ShadowFileChecker shadowFileChecker, @Nonnull String serviceUser, @Nonnull String pamServiceName )
    {
        this.shadowFileChecker = shadowFileChecker;
        this.serviceUser = serviceUser;
        this.pamServiceName = pamServiceName;
    }

    @Override
    public void setupCompleted( boolean serverWillBeRestarted )
    {
        if( OS.isWindows() || !shadowFileChecker.shadowFileExists() )
        {
            return;
        }
        if( !shadowFileChecker.isShadowFileReadable() )
        {
            SetupLogger.LOGGER.warn( "[PAM] The server can't read " + shadowFileChecker.getShadowFile()
                + ", so a login with system accounts through PAM fails. Grant the user '" + serviceUser
                + "' read access, e.g. with: usermod -a -G shadow " + serviceUser );
        }
        Path service = Paths.get( "/etc/pam.d", pamServiceName );
        if( !Files.exists( service ) )
        {
            SetupLogger.LOGGER.warn( "[PAM] There is no PAM service " + service + "; PAM falls back to the service 'other'." );
        }
    }
}
