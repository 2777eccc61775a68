/*
 * Holds the auto-update interval and enabled flag for statistics refresh and tells subclasses and
 * registered listeners when either changes. Each public setter acts only on a real change: it
 * stores the value, calls the subclass hook, then notifies listeners in registration order.
 */
package com.seltavio.dmzgateway.admin;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements main features of {@link StatisticsUpdater} such as storing intervals and dispatching
 * events.
 */
public abstract class AbstractStatisticsUpdater implements StatisticsUpdater
{
    /**
     * Additions are not checked for duplicates, so a listener added twice is notified twice and
     * each remove call takes out only one copy.
     */
    private final List<AutoUpdateStatusChangeListener> changeListeners =
        new LinkedList<AutoUpdateStatusChangeListener>();

    /**
     * The interval starts at 0 and the flag at false, so setting interval 0 or disabling before
     * any other change does nothing.
     */
    private int autoUpdateInterval;
    private boolean autoUpdateEnabled;

    /**
     * @see com.seltavio.dmzgateway.admin.StatisticsUpdater#addUpdateIntervalChangeListener(AutoUpdateStatusChangeListener)
     */
    public void addUpdateIntervalChangeListener(AutoUpdateStatusChangeListener pChangeListener)
    {
        changeListeners.add(pChangeListener);
    }

    /**
     * @see com.seltavio.dmzgateway.admin.StatisticsUpdater#getAutoUpdateInterval()
     */
    public int getAutoUpdateInterval()
    {
        return autoUpdateInterval;
    }

    /**
     * @see com.seltavio.dmzgateway.admin.StatisticsUpdater#isAutoUpdateEnabled()
     */
    public boolean isAutoUpdateEnabled()
    {
        return autoUpdateEnabled;
    }

    /**
     * @see com.seltavio.dmzgateway.admin.StatisticsUpdater#enableAutoUpdate(boolean)
     */
    public void enableAutoUpdate(boolean pEnabled)
    {
        if (pEnabled != isAutoUpdateEnabled())
        {
            // The value is stored before the hook runs, so the subclass already reads the new
            // state through isAutoUpdateEnabled.
            setAutoUpdateEnabled(pEnabled);
            autoUpdateEnableStatusChanged();

            for (AutoUpdateStatusChangeListener listener : changeListeners)
            {
                listener.autoUpdateEnabledStatusChanged(pEnabled);
            }
        }
    }

    /**
     * @see com.seltavio.dmzgateway.admin.StatisticsUpdater#removeUpdateIntervalChangeListener(AutoUpdateStatusChangeListener)
     */
    public void removeUpdateIntervalChangeListener(AutoUpdateStatusChangeListener pChangeListener)
    {
        changeListeners.remove(pChangeListener);
    }

    /**
     * @see com.seltavio.dmzgateway.admin.StatisticsUpdater#setAutoUpdateInterval(int)
     */
    public void setAutoUpdateInterval(int pInterval)
    {
        if (pInterval != getAutoUpdateInterval())
        {
            // Follows the same order as enableAutoUpdate, so getAutoUpdateInterval already returns
            // the new value inside the hook.
            setUpdateInterval(pInterval);
            autoUpdateIntervalChanged();

            for (AutoUpdateStatusChangeListener listener : changeListeners)
            {
                listener.autoUpdateIntervalChanged(pInterval);
            }
        }
    }

    /**
     * Stores the value without calling the hook or notifying listeners.
     */
    protected final void setUpdateInterval(int pAutoUpdateInterval)
    {
        autoUpdateInterval = pAutoUpdateInterval;
    }

    protected final void setAutoUpdateEnabled(boolean pAutoUpdateEnabled)
    {
        autoUpdateEnabled = pAutoUpdateEnabled;
    }

    protected abstract void autoUpdateIntervalChanged();

    protected abstract void autoUpdateEnableStatusChanged();
}
