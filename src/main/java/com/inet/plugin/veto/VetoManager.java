package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * This singleton class represents the progression of all veto-stages and the collect data of all open semaphores in
 * these stages.
 */
@InternalApi
public class VetoManager
{
    /**
     * the messages known by this class
     */
    final static I18nMessages messages = new I18nMessages( "com.inet.plugin.structure.i18n.ConfigStructure",
                                                           VetoManager.class );

    private static VetoManager instance = new VetoManager();

    // ordered registered veto types -  will be initialized at first call
    private boolean initialized;

    private List<VetoType> vetoTypes = new ArrayList<VetoType>();

    private int currentIndex;

    private HashMap<VetoType, VetoStage> stagesByType = new HashMap<VetoType, VetoStage>();

    private VetoManager()
    {
        // singleton
    }

    /**
     * gets the singleton instance
     *
     * @return the singleton instance of this manager
     */
    @Nonnull
    public static VetoManager getInstance()
    {
        instance.initialize();
        return instance;
    }

    /**
     * @return true only if a veto is available
     */
    public boolean isCurrentlyVetoed()
    {
        // The two collections are set to null only when all stages have finished, so non-null here
        // means a veto is still in effect.
        if( vetoTypes != null || stagesByType != null )
        {
            markRequestVetoed();
            return true;
        }
        return false;
    }

    /**
     * mark http session that the request is vetoed. This allows to do update work only for vetoed requests.
     */
    private void markRequestVetoed()
    {
        try
        {
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if( request != null )
            {
                request.setAttribute( VetoStatus.class.getName(), Boolean.TRUE );
            }
        }
        catch( Throwable t )
        {
            LogManager.getConfigLogger().error( t );
        }
    }

    /**
     * get the status of the current veto-stage
     *
     * @return the progress of the current veto-stage
     */
    public VetoStatus getCurrentVeto()
    {
        if( !isCurrentlyVetoed() )
        {
            return null;
        }

        int progress = 0;
        String message = null;
        List<String> hrefs = null;
        VetoStage current = null;

        synchronized( this )
        {
            if( !initialized )
            {
                progress = 0;
            }
            else if( vetoTypes == null || vetoTypes.size() == 0 )
            {
                progress = 100;
            }
            else
            {
                current = getCurrentStage();
                int phaseIdx = currentIndex;
                int phaseSize = vetoTypes.size();

                if( phaseIdx >= phaseSize )
                {
                    progress = 100;
                }
                else
                {
                    // Overall progress gives each stage an equal share. Example: stage 1 of 4
                    // (index 1) at 50 percent gives 100*1/4 + 50/4 = 25 + 12 = 37.
                    int phaseProgress = current == null ? 100 : current.getProgress();
                    progress = 100 * phaseIdx / phaseSize + phaseProgress / phaseSize;
                }
            }
            message = current == null ? null : current.getStatusMessage();
            if( message == null || message.trim().isEmpty() )
            {
                // An empty or missing stage message falls back to the generic "not ready" text.
                message = messages.getMsg( "ServerNotReady" );
            }
            hrefs = current == null ? null : current.getStatusHrefs();
        }

        VetoStatus status = new VetoStatus( message, progress );
        status.setHrefs( hrefs );
        return status;
    }

    /**
     * Test if the given type is ordered before the current type and was therefore already processed.
     *
     * @param type the type which is relevant for processing or not
     * @return true if the given type should be omitted in processing
     */
    public boolean isAlreadyProcessed( @Nonnull VetoType type )
    {
        VetoType next = getCurrentType();
        if( next == null )
        {
            // When no stage is left, every type counts as already processed.
            return true;
        }
        // Types with the same order compare equal, so they are not counted as processed relative
        // to each other.
        return type.compareTo( next ) < 0;
    }

    /**
     * Access for the next relevant VetoType. This allows e.g. the package update manager to check if it can execute
     * this step or not.
     *
     * @return null if currently no VetoType is relevant.
     */
    public VetoType getCurrentType()
    {
        synchronized( this )
        {
            if( vetoTypes == null )
            {
                return null;
            }
            VetoStage stage = getCurrentStage();
            if( stage == null )
            {
                return null;
            }
            return stage.type;
        }
    }

    /**
     * initialize this manager if the plugin manager is not initialized
     */
    private void initialize()
    {
        if( initialized )
        {
            return;
        }

        synchronized( this )
        {
            // no parallel initialization
            if( initialized )
            {
                return;
            }
            ServerPluginManager spm = ServerPluginManager.getInstance();
            if( spm.getState() != ServerPluginManager.ServerPluginManagerState.INIT )
            {
                // wait until the plugin manager is initialized
                return;
            }
            for( VetoPower veto : spm.get( VetoPower.class ) )
            {
                VetoType type = veto.getType();
                VetoStage stage = stagesByType.get( type );
                if( stage == null )
                {
                    stage = new VetoStage();
                    stage.type = type;
                    vetoTypes.add( type );
                    stagesByType.put( type, stage );
                }
                stage.powers.add( veto );
            }
            // Stages run in ascending order value of their types, regardless of plugin
            // registration order.
            Collections.sort( vetoTypes );
            initialized = true;
        }
        // Runs outside the lock, so the first stage starts on the thread that completed
        // initialization.
        advanceStage();
    }

    /**
     * Access for the current VetoStage. This function works only if the initialize method was called before.
     *
     * @return the current VetoStage or null
     */
    @Nullable
    private VetoStage getCurrentStage()
    {
        synchronized( this )
        {
            return vetoTypes.size() > currentIndex ? stagesByType.get( vetoTypes.get( currentIndex ) ) : null;
        }
    }

    /**
     * Finish the current stage. Or advance if no stage exist.
     */
    private void advanceStage()
    {
        VetoStage s = getCurrentStage();
        if( s != null )
        {
            s.start();
        }
        else
        {
            // Nulling both fields is the signal that all vetoes are over; isCurrentlyVetoed and
            // getCurrentType rely on it.
            vetoTypes = null;
            stagesByType = null;
            notifyVetoFinished( null );
        }
    }

    /**
     * Stage finished notification to core
     */
    private static void notifyVetoFinished( @Nullable VetoType type )
    {
        LogManager.getConfigLogger().info( "Finished '" + ( type == null ? "all" : type ) + "' vetoes." );
        for( ServerPluginManagerListener listener : ServerPluginManager.getInstance().get(
                ServerPluginManagerListener.class ) )
        {
            try
            {
                listener.vetoFinished( type );
            }
            catch( Throwable t )
            {
                LogManager.getConfigLogger().error( t );
            }
        }
    }

    /**
     * A collection of parallel vetoes of a single type.
     */
    private class VetoStage
    {
        private VetoType type;

        private List<VetoPower> powers = new ArrayList<VetoPower>();

        private List<VetoSemaphore> semaphores = new ArrayList<VetoSemaphore>();

        private int completedCount;

        /**
         * starts or finished the stage
         */
        void start()
        {
            for( VetoPower power : powers )
            {
                VetoSemaphore s = power.checkForVeto();
                if( s != null )
                {
                    synchronized( semaphores )
                    {
                        semaphores.add( s );
                        // completedCount counts semaphores collected, and later serves as the
                        // divisor for stage progress; it is never decreased.
                        completedCount++;
                    }
                }
            }
            if( completedCount == 0 )
            {
                // No semaphore means nothing to wait for, so the next stage starts right away on
                // this thread.
                finish();
            }
            else
            {
                ArrayList<VetoSemaphore> copy;
                synchronized( semaphores )
                {
                    copy = new ArrayList<VetoSemaphore>( semaphores );
                }
                for( VetoSemaphore semaphore : copy )
                {
                    // Callbacks are registered on a copy because an already completed semaphore
                    // may run its callback and modify the list at once.
                    semaphore.whenCompleteAsync( new SemaphoreCallback( semaphore ) );
                }
            }
        }

        /**
         * Callback for each semaphore to advance the stage and manager
         *
         */
        private class SemaphoreCallback implements BiConsumer<Void, Throwable>
        {
            final private VetoSemaphore semaphore;

            /**
             * @param semaphore the semaphore which is the owner of this callback.
             */
            SemaphoreCallback( VetoSemaphore semaphore )
            {
                this.semaphore = semaphore;
            }

            /**
             * Callback if a semaphore finishes. Advance the stage if all semaphores are done.
             *
             * @see java.util.concurrent.CompletableFuture#whenComplete(java.util.function.BiConsumer)
             */
            void onSemaphoreDone( Void action, Throwable error )
            {
                boolean empty;
                synchronized( semaphores )
                {
                    semaphores.remove( semaphore );
                    // Only the callback that empties the list calls finish, so the stage advances
                    // once.
                    empty = semaphores.size() == 0;
                }
                if( empty )
                {
                    finish();
                }
            }

            @Override
            public void accept( Void t, Throwable u )
            {
                onSemaphoreDone( t, u );
            }
        }

        /**
         * @see VetoManager#notifyVetoFinished(VetoType)
         * @see VetoManager#advanceStage()
         */
        private void finish()
        {
            notifyVetoFinished( type );
            synchronized( VetoManager.this )
            {
                // The index is raised under the manager lock that guards reads of the current
                // stage.
                currentIndex++;
            }
            advanceStage();
        }

        /**
         * Access the current stage progress. The semaphores are accessed synchronized because they are changed from
         * several threads.
         *
         * @return the progress of type with convention 0..100
         */
        int getProgress()
        {
            List<VetoSemaphore> copy;
            int stageSize = 0;
            synchronized( semaphores )
            {
                if( semaphores.size() == 0 )
                {
                    // this case is possible during processing because this thread is interrupted by finishing
                    return 100;
                }
                stageSize = completedCount;
                copy = new ArrayList<VetoSemaphore>( semaphores );
            }
            int completed = 0;
            for( VetoSemaphore semaphore : copy )
            {
                // Each open semaphore adds its clamped percentage, and each completed one adds a
                // full 100. Example: 3 semaphores, one done, others at 40 and 20: (40+20+100)/3 =
                // 53.
                completed += Math.max( 0, Math.min( 100, semaphore.getStatusPercentage() ) );
            }
            completed += ( stageSize - copy.size() ) * 100;
            return completed / stageSize;
        }

        /**
         * The current status message for all completable futures stored in this stage
         *
         * @return the current status message of the type
         */
        @Nullable
        String getStatusMessage()
        {
            List<VetoSemaphore> copy;
            synchronized( semaphores )
            {
                if( semaphores.size() == 0 )
                {
                    // this is a possible case
                    return null;
                }
                copy = new ArrayList<VetoSemaphore>( semaphores );
            }
            StringBuilder sb = new StringBuilder();
            for( VetoSemaphore semaphore : copy )
            {
                String msg = semaphore.getStatusMessage();
                if( msg != null && !msg.isEmpty() )
                {
                    // Messages of all open semaphores are joined, one per line, with a trailing
                    // newline.
                    sb.append( msg ).append( '\n' );
                }
            }
            return sb.toString();
        }

        /**
         * The current status hrefs for all completable futures stored in this stage
         *
         * @return the current status hrefs of the type
         */
        @Nullable
        List<String> getStatusHrefs()
        {
            List<VetoSemaphore> copy;
            synchronized( semaphores )
            {
                if( semaphores.size() == 0 )
                {
                    // this is a possible case
                    return null;
                }
                copy = new ArrayList<VetoSemaphore>( semaphores );
            }

            List<String> hrefs = null;
            for( VetoSemaphore semaphore : copy )
            {
                String href = semaphore.getStatusHref();
                if( href != null && !href.isEmpty() )
                {
                    if( hrefs == null )
                    {
                        hrefs = new ArrayList<>();
                    }

                    hrefs.add( href );
                }
            }

            return hrefs;
        }
    }
}
