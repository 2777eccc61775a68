package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.status.ListenerState;

/**
 * Interface for a table model with listener states.
 */
public interface ListenerStateTableModel <T extends ListenerState> {

    /**
     * Get the listener state entry for the given model row.
     *
     * @param pRow model row number.
     *
     * @return the entry.
     */
    public T stateEntryForRow(int pRow);
}
