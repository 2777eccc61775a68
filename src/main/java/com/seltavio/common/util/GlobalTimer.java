package com.seltavio.common.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The singleton GlobalTimer class is used for scheduling recurring tasks. It is simply a wrapper around a single {@link
 * Timer} instance that is recreated if it is found in an invalid state.
 */
public final class GlobalTimer extends Timer
{
    /** The LOGGER for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalTimer.class);

    /** Reference to the singleton GlobalTimer instance. */
    private static GlobalTimer instance = null;



    /** Private no-arg constructor. */
    private GlobalTimer()
    {
        // The timer thread is a daemon, so pending tasks never keep the JVM alive.
        super(true);
    } // end no-arg constructor



    /**
     * Returns the singleton GlobalTimer instance.
     *
     * @return The singleton GlobalTimer instance.
     */
    public static GlobalTimer getInstance()
    {
        // recreateInstance locks the same class object, so lazy creation and replacement cannot
        // interleave.
        synchronized (GlobalTimer.class)
        {
            if (GlobalTimer.instance == null)
            {
                GlobalTimer.instance = new GlobalTimer();
            } // end if
        }

        // Callers holding an older instance can keep using it; a failed schedule on it retries on
        // whatever instance is current at that moment.
        return GlobalTimer.instance;
    } // end method getInstance



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, long)}. See {@link Timer#schedule(TimerTask, long)} for
     * more details on the behavior of this method.
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, long)}.
     * @param pDelay     See {@link Timer#schedule(TimerTask, long)}.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, long)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, long)}.
     */
    @Override
    public void schedule(final TimerTask pTimerTask, final long pDelay)
    {
        // Every public entry passes pRetry true and the retry path passes false, so one call
        // recreates the timer at most twice and resubmits the task at most once.
        internalSchedule(pTimerTask, pDelay, true);
    } // end method schedule



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, Date)}. See {@link Timer#schedule(TimerTask, Date)} for
     * more details on the behavior of this method.
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, Date)}.
     * @param pTime      See {@link Timer#schedule(TimerTask, Date)}.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, Date)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, Date)}.
     */
    @Override
    public void schedule(final TimerTask pTimerTask, final Date pTime)
    {
        internalSchedule(pTimerTask, pTime, true);
    } // end method schedule



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, long, long)}. See {@link Timer#schedule(TimerTask, long,
     * long)} for more details on the behavior of this method.
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, long, long)}.
     * @param pDelay     See {@link Timer#schedule(TimerTask, long, long)}.
     * @param pPeriod    See {@link Timer#schedule(TimerTask, long, long)}.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, long, long)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, long, long)}.
     */
    @Override
    public void schedule(final TimerTask pTimerTask, final long pDelay, final long pPeriod)
    {
        internalSchedule(pTimerTask, pDelay, pPeriod, true);
    } // end method schedule



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, Date, long)}. See {@link Timer#schedule(TimerTask, Date,
     * long)} for more details on the behavior of this method.
     *
     * @param pTimerTask   See {@link Timer#schedule(TimerTask, Date, long)}.
     * @param pFirstTime   See {@link Timer#schedule(TimerTask, Date, long)}.
     * @param pTimePeriod  See {@link Timer#schedule(TimerTask, Date, long)}.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, Date, long)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, Date, long)}.
     */
    @Override
    public void schedule(final TimerTask pTimerTask, final Date pFirstTime, final long pTimePeriod)
    {
        internalSchedule(pTimerTask, pFirstTime, pTimePeriod, true);
    } // end method schedule



    /**
     * This method behaves like {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}. See {@link
     * Timer#scheduleAtFixedRate(TimerTask, long, long)} for more details on the behavior of this method.
     *
     * @param pTimerTask See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @param pDelay     See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @param pPeriod    See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     *
     * @throws IllegalStateException    See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @throws IllegalArgumentException See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     */
    @Override
    public void scheduleAtFixedRate(final TimerTask pTimerTask, final long pDelay, final long pPeriod)
    {
        internalScheduleAtFixedRate(pTimerTask, pDelay, pPeriod, true);
    } // end method scheduleAtFixedRate



    /**
     * This method behaves like {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}. See {@link
     * Timer#scheduleAtFixedRate(TimerTask, Date, long)} for more details on the behavior of this method.
     *
     * @param pTimerTask   See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @param pFirstTime   See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @param timePeriod   See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     *
     * @throws IllegalStateException    See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @throws IllegalArgumentException See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     */
    @Override
    public void scheduleAtFixedRate(final TimerTask pTimerTask, final Date pFirstTime, final long timePeriod)
    {
        internalScheduleAtFixedRate(pTimerTask, pFirstTime, timePeriod, true);
    } // end method scheduleAtFixedRate



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, long)}. See {@link Timer#schedule(TimerTask, long)} for
     * more details on the behavior of this method.
     * <p/>
     * If the timer is in an invalid state, the timer is recreated and the task is resubmitted if {@code pRetry} is
     * true.
     * <p/>
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, long)}.
     * @param pDelay     See {@link Timer#schedule(TimerTask, long)}.
     * @param pRetry     Resubmit the timer task if the singleton timer is invalid and was recreated.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, long)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, long)}.
     */
    private void internalSchedule(final TimerTask pTimerTask, final long pDelay, final boolean pRetry)
    {
        try
        {
            // Timer throws IllegalStateException when it was cancelled or its thread died, and
            // also when the task was already scheduled or cancelled. In that last case the retry
            // fails the same way and the exception is rethrown.
            super.schedule(pTimerTask, pDelay);
        } // end try
        catch (IllegalStateException e)
        {
            //If the timer is in an invalid state, we recreate it.
            //
            GlobalTimer.LOGGER.error("Recreating GlobalTimer due to IllegalStateException.", e);
            // The old instance is not cancelled here. Tasks already queued on it stay with it for
            // as long as its thread lives.
            recreateInstance();

            if (pRetry)
            {
                // The retry goes through GlobalTimer.instance, not this, because this may be the
                // timer that just failed.
                GlobalTimer.instance.internalSchedule(pTimerTask, pDelay, false);
            } // end if
            else
            {
                //Rethrow the exception.
                //
                throw e;
            } // end else
        } // end catch
    } // end method internalSchedule



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, Date)}. See {@link Timer#schedule(TimerTask, Date)} for
     * more details on the behavior of this method.
     * <p/>
     * If the timer is in an invalid state, the timer is recreated and the task is resubmitted if {@code pRetry} is
     * true.
     * <p/>
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, Date)}.
     * @param pTime      See {@link Timer#schedule(TimerTask, Date)}.
     * @param pRetry     Resubmit the timer task if the singleton timer is invalid and was recreated.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, Date)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, Date)}.
     */
    private void internalSchedule(final TimerTask pTimerTask, final Date pTime, final boolean pRetry)
    {
        try
        {
            // A negative Date throws IllegalArgumentException, which is not caught, so it reaches
            // the caller without recreating the timer.
            super.schedule(pTimerTask, pTime);
        } // end try
        catch (IllegalStateException e)
        {
            //If the timer is in an invalid state, we recreate it.
            //
            GlobalTimer.LOGGER.error("Recreating GlobalTimer due to IllegalStateException.", e);
            recreateInstance();

            if (pRetry)
            {
                GlobalTimer.instance.internalSchedule(pTimerTask, pTime, false);
            } // end if
            else
            {
                //Rethrow the exception.
                //
                throw e;
            } // end else
        } // end catch
    } // end method internalSchedule



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, long, long)}. See {@link Timer#schedule(TimerTask, long,
     * long)} for more details on the behavior of this method.
     * <p/>
     * If the timer is in an invalid state, the timer is recreated and the task is resubmitted if {@code pRetry} is
     * true.
     * <p/>
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, long, long)}.
     * @param pDelay     See {@link Timer#schedule(TimerTask, long, long)}.
     * @param pPeriod    See {@link Timer#schedule(TimerTask, long, long)}.
     * @param pRetry     Resubmit the timer task if the singleton timer is invalid and was recreated.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, long, long)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, long, long)}.
     */
    private void internalSchedule(final TimerTask pTimerTask, final long pDelay, final long pPeriod, final boolean pRetry)
    {
        try
        {
            // A non-positive period throws IllegalArgumentException before any state check, so bad
            // arguments never trigger recreation.
            super.schedule(pTimerTask, pDelay, pPeriod);
        } // end try
        catch (IllegalStateException e)
        {
            //If the timer is in an invalid state, we recreate it.
            //
            GlobalTimer.LOGGER.error("Recreating GlobalTimer due to IllegalStateException.", e);
            recreateInstance();

            if (pRetry)
            {
                GlobalTimer.instance.internalSchedule(pTimerTask, pDelay, pPeriod, false);
            } // end if
            else
            {
                //Rethrow the exception.
                //
                throw e;
            } // end else
        } // end catch
    } // end method internalSchedule



    /**
     * This method behaves like {@link Timer#schedule(TimerTask, Date, long)}. See {@link Timer#schedule(TimerTask, Date,
     * long)} for more details on the behavior of this method.
     * <p/>
     * If the timer is in an invalid state, the timer is recreated and the task is resubmitted if {@code pRetry} is
     * true.
     * <p/>
     *
     * @param pTimerTask See {@link Timer#schedule(TimerTask, Date, long)}.
     * @param pFirstTime See {@link Timer#schedule(TimerTask, Date, long)}.
     * @param pTimePeriod See {@link Timer#schedule(TimerTask, Date, long)}.
     * @param pRetry     Resubmit the timer task if the singleton timer is invalid and was recreated.
     *
     * @throws IllegalStateException    See {@link Timer#schedule(TimerTask, Date, long)}.
     * @throws IllegalArgumentException See {@link Timer#schedule(TimerTask, Date, long)}.
     */
    private void internalSchedule(final TimerTask pTimerTask, final Date pFirstTime, final long pTimePeriod, final boolean pRetry)
    {
        try
        {
            // Fixed-delay scheduling. Each run is timed from the actual start of the previous one,
            // so delays accumulate drift.
            super.schedule(pTimerTask, pFirstTime, pTimePeriod);
        } // end try
        catch (IllegalStateException e)
        {
            //If the timer is in an invalid state, we recreate it.
            //
            GlobalTimer.LOGGER.error("Recreating GlobalTimer due to IllegalStateException.", e);
            recreateInstance();

            if (pRetry)
            {
                GlobalTimer.instance.internalSchedule(pTimerTask, pFirstTime, pTimePeriod, false);
            } // end if
            else
            {
                //Rethrow the exception.
                //
                throw e;
            } // end else
        } // end catch
    } // end method internalSchedule



    /**
     * This method behaves like {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}. See {@link
     * Timer#scheduleAtFixedRate(TimerTask, long, long)} for more details on the behavior of this method.
     * <p/>
     * If the timer is in an invalid state, the timer is recreated and the task is resubmitted if {@code pRetry} is
     * true.
     * <p/>
     *
     * @param pTimerTask See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @param pDelay     See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @param pPeriod    See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @param pRetry     Resubmit the timer task if the singleton timer is invalid and was recreated.
     *
     * @throws IllegalStateException    See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     * @throws IllegalArgumentException See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
     */
    private void internalScheduleAtFixedRate(final TimerTask pTimerTask, final long pDelay, final long pPeriod,
                                             final boolean pRetry)
    {
        try
        {
            // Fixed-rate scheduling. After a delay, missed runs execute back to back to catch up
            // with the original schedule.
            super.scheduleAtFixedRate(pTimerTask, pDelay, pPeriod);
        } // end try
        catch (IllegalStateException e)
        {
            //If the timer is in an invalid state, we recreate it.
            //
            GlobalTimer.LOGGER.error("Recreating GlobalTimer due to IllegalStateException.", e);
            recreateInstance();

            if (pRetry)
            {
                GlobalTimer.instance.internalScheduleAtFixedRate(pTimerTask, pDelay, pPeriod, false);
            } // end if
            else
            {
                //Rethrow the exception.
                //
                throw e;
            } // end else
        } // end catch
    } // end method internalScheduleAtFixedRate



    /**
     * This method behaves like {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}. See {@link
     * Timer#scheduleAtFixedRate(TimerTask, Date, long)} for more details on the behavior of this method.
     * <p/>
     * If the timer is in an invalid state, the timer is recreated and the task is resubmitted if {@code pRetry} is
     * true.
     * <p/>
     *
     * @param pTimerTask See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @param pFirstTime See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @param pPeriod    See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @param pRetry     Resubmit the timer task if the singleton timer is invalid and was recreated.
     *
     * @throws IllegalStateException    See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     * @throws IllegalArgumentException See {@link Timer#scheduleAtFixedRate(TimerTask, Date, long)}.
     */
    private void internalScheduleAtFixedRate(final TimerTask pTimerTask, final Date pFirstTime, final long pPeriod,
                                             final boolean pRetry)
    {
        try
        {
            // A first time in the past causes the missed fixed-rate runs to execute immediately in
            // quick succession.
            super.scheduleAtFixedRate(pTimerTask, pFirstTime, pPeriod);
        } // end try
        catch (IllegalStateException e)
        {
            //If the timer is in an invalid state, we recreate it.
            //
            GlobalTimer.LOGGER.error("Recreating GlobalTimer due to IllegalStateException.", e);
            recreateInstance();

            if (pRetry)
            {
                GlobalTimer.instance.internalScheduleAtFixedRate(pTimerTask, pFirstTime, pPeriod, false);
            } // end if
            else
            {
                //Rethrow the exception.
                //
                throw e;
            } // end else
        } // end catch
    } // end method internalScheduleAtFixedRate



    /** Recreates the singleton GlobalTimer instance. */
    private static void recreateInstance()
    {
        synchronized (GlobalTimer.class)
        {
            // Only the reference is replaced. Threads reading instance afterwards get the new
            // timer.
            GlobalTimer.instance = new GlobalTimer();
        }
    } // end method recreateInstance

} // end class GlobalTimer
