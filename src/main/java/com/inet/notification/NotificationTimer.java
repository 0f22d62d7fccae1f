/*
 * Runs timed generators through repeating start/end windows. scheduleGenerator stores the
 * generator, reads its next Times and schedules a GeneratorTimerTask at the start time. That task
 * activates the generator through NotificationManager and schedules an EndTimerTask at the end
 * time. The end task removes the generator and, if getNextTimes still yields a window, schedules
 * the next start task. Each task puts itself into startTasks or endTasks when constructed, so
 * unregisterTimedGenerator can cancel whichever one is pending.
 */
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.thread.SessionLocal;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class to manage timed notification generators.
 */
public class NotificationTimer
{
    private ConcurrentHashMap<GUID, NotificationGenerator> generators = new ConcurrentHashMap<>();

    /**
     * Concurrent like generators, because they are written from timer threads as well as from
     * unregister callers.
     */
    private ConcurrentHashMap<GUID, GeneratorTimerTask<?>> startTasks = new ConcurrentHashMap<>();

    /**
     * Holds the pending end task per generator id; EndTimerTask constructors fill it.
     */
    private ConcurrentHashMap<GUID, EndTimerTask<?>> endTasks = new ConcurrentHashMap<>();

    <T extends NotificationGenerator & TimedGenerator> void scheduleGenerator( T timedGenerator )
    {
        generators.put( timedGenerator.getId(), timedGenerator );

        long now = System.currentTimeMillis();
        Times next = timedGenerator.getNextTimes();
        // Nothing is scheduled when there is no next window or it has already ended; an end time
        // equal to now is skipped here.
        if( next != null && next.getEndTime() > now )
        {
            // The key joins both times, e.g. start 1000 and end 2000 give "1000-2000".
            // NotificationManager.registerGenerator compares period keys to skip re-registering an
            // unchanged generator.
            timedGenerator.setTimedPeriodKey( next.getStartTime() + "-" + next.getEndTime() );
            DefaultTimer.getInstance()
                        .schedule( new GeneratorTimerTask<>( this, timedGenerator, next.getEndTime() ),
                                   new Date( next.getStartTime() ) );
        }
    }

    public void unregisterTimedGenerator( GUID generatorId )
    {
        // Depending on the phase, either a start task or an end task may be pending, so both maps
        // are checked.
        GeneratorTimerTask<?> task = startTasks.remove( generatorId );
        if( task != null )
        {
            task.cancel();
        }
        EndTimerTask<?> endTask = endTasks.remove( generatorId );
        if( endTask != null )
        {
            endTask.cancel();
        }
        generators.remove( generatorId );

    }

    private static class GeneratorTimerTask<T extends NotificationGenerator & TimedGenerator>
        extends DefaultTimerTask
    {
        private NotificationTimer cache;

        private T generator;

        private long endTime;

        public GeneratorTimerTask( NotificationTimer cache, T generator, long endTime )
        {
            this.cache = cache;
            this.generator = generator;
            this.endTime = endTime;
            // Registering in the constructor lets unregisterTimedGenerator cancel the task before
            // it fires.
            cache.startTasks.put( generator.getId(), this );
        }

        @Override
        public void runImpl()
        {

            try
            {
                cache.startTasks.remove( generator.getId() );
                NotificationManager.getInstance().activateGenerator( generator );

                // The end task's constructor records it in endTasks, so an unregister during the
                // active window cancels it.
                DefaultTimer.getInstance().schedule( new EndTimerTask<T>( cache, generator ), new Date( endTime ) );
            }
            finally
            {
                // Runs even if activation throws, so the timer thread's session state is always
                // cleared.
                SessionLocal.allRemoveThreadFromSession();
            }
        }

    }

    private static class EndTimerTask<T extends NotificationGenerator & TimedGenerator> extends DefaultTimerTask
    {
        private NotificationTimer cache;

        private T generator;

        public EndTimerTask( NotificationTimer cache, T generator )
        {
            this.cache = cache;
            this.generator = generator;
            cache.endTasks.put( generator.getId(), this );
        }

        @Override
        public void runImpl()
        {

            try
            {
                cache.endTasks.remove( generator.getId() );
                // This deactivates the generator, which clears its cache and notifies the
                // dispatchers before any next window is scheduled.
                NotificationManager.getInstance().removeGenerator( generator.getId() );

                // check if it has to restart
                Times times = generator.getNextTimes();
                // Unlike scheduleGenerator, an end time equal to now still reschedules.
                if( times != null && times.getEndTime() >= System.currentTimeMillis() )
                {
                    generator.setTimedPeriodKey( times.getStartTime() + "-" + times.getEndTime() );
                    DefaultTimer.getInstance()
                                .schedule( new GeneratorTimerTask<>( cache, generator, times.getEndTime() ),
                                           new Date( times.getStartTime() ) );
                }
            }
            finally
            {
                SessionLocal.allRemoveThreadFromSession();
            }
        }

    }

}
