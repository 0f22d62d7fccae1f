package com.inet.setupwizard.basicsteps;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import com.inet.plugin.veto.VetoSemaphore;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionProgressListener;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Lets a setup step wait until the user manager has built its search index, so that the step sees all user accounts.
 */
public class UserManagerWait
{
    /**
     * Wait while the veto of the user manager is in force. The state of the veto is passed to the progress listener
     * about once a second.
     * @param listener receives the status messages of the veto
     * @param step the step that waits
     */
    public static void waitForUserManagerVeto( @Nonnull StepExecutionProgressListener listener, @Nonnull SetupStep<?> step )
    {
        VetoSemaphore veto = UserManager.getVetoPower().checkForVeto();
        while( veto != null && !veto.isDone() )
        {
            final VetoSemaphore current = veto;
            listener.progress( current::getStatusMessage );
            try
            {
                current.get( 1, TimeUnit.SECONDS );
            }
            catch( TimeoutException ex )
            {
                // still indexing
            }
            catch( InterruptedException ex )
            {
                Thread.currentThread().interrupt();
                SetupLogger.LOGGER.warn( "[" + step.stepKey() + "] Interrupted while waiting for the user manager" );
                return;
            }
            catch( ExecutionException ex )
            {
                SetupLogger.LOGGER.error( ex );
                return;
            }
            veto = UserManager.getVetoPower().checkForVeto();
        }
    }
}
