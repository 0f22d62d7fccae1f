package com.inet.setupwizard.basicsteps.pam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

/**
 * Checks whether this process can read the shadow password file that a login through PAM needs on Unix systems.
 */
public class ShadowFileChecker
{
    private final Path shadowFile;

    /**
     * Checks /etc/shadow.
     */
    public ShadowFileChecker()
    {
        this( Paths.get( "/etc/shadow" ) );
    }

    /**
     * @param shadowFile the shadow file to check
     */
    ShadowFileChecker( @Nonnull Path shadowFile )
    {
        this.shadowFile = shadowFile;
    }

    /**
     * @return true if the system has a shadow file
     */
    public boolean shadowFileExists()
    {
        return Files.exists( shadowFile );
    }

    /**
     * @return true if the shadow file exists and this process can read it
     */
    public boolean isShadowFileReadable()
    {
        return Files.isRegularFile( shadowFile ) && Files.isReadable( shadowFile );
    }

    /**
     * @return the checked file
     */
    @Nonnull
    public Path getShadowFile()
    {
        return shadowFile;
    }
}
