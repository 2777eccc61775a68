/*
 * Flattens the SiteStatus objects of a ServerStatus into table rows, one per listener, each row
 * holding a copy of its ListenerState together with the parent site. A GLOBAL model lists every
 * site and shows the profile column. Any other detail level lists only the sites of the profile
 * passed to filterOnProfile, and populate does nothing until that call has set it. The add,
 * remove, update and rename methods change the list in place and fire row-level events for exactly
 * the rows they touch. Entry sets keep the selected row objects rather than indices, so a
 * selection can be mapped back to its current rows after the list changes.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.SiteStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientListenerTableModel extends AbstractListenerStateTableModel<ClientListenerTableModel.SiteListenerStatus> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientListenerTableModel.class);
    private static final long serialVersionUID = 1L;
    /**
     * Row order of the model: row i of the table is element i here.
     */
    private final List<SiteListenerStatus> siteStatusList;
    /**
     * Maps a model column index to its column id, so one switch in getValueAt serves both column
     * layouts.
     */
    private ClientListenerTableColumnId[] columnIds;
    /**
     * Null until filterOnProfile runs; populate uses it to refill a non-global view.
     */
    private transient Profile lastProfile;
    private final DetailLevel detailLevel;
    private final transient ServerStatus serverStatus;
    /**
     * Entry sets still in use, kept so renameProfile can update them; disposeEntrySet takes one
     * out.
     */
    private final List<SiteListenerStatusEntrySet> entrySetList = new LinkedList<SiteListenerStatusEntrySet>();

    public ClientListenerTableModel(DetailLevel detailLevel, ServerStatus serverStatus) {
        this.detailLevel = detailLevel;
        this.serverStatus = serverStatus;
        siteStatusList = new ArrayList<SiteListenerStatus>();
        if (this.detailLevel == DetailLevel.GLOBAL) {
            columnIds = ClientListenerTableColumnId.values();
        } else {
            ClientListenerTableColumnId[] allColumns = ClientListenerTableColumnId.values();
            // Copying from index 1 leaves out PROFILE, since every row of a per-profile view
            // shares one profile.
            columnIds = Arrays.copyOfRange(allColumns, 1, allColumns.length);
        }
    }

    public void populate() {
        siteStatusList.clear();
        if (detailLevel == DetailLevel.GLOBAL) {
            for (SiteStatus siteStatus : serverStatus.getStatusOfSites()) {
                for (ListenerState state : siteStatus) {
                    siteStatusList.add(new SiteListenerStatus(siteStatus, state));
                }
            }
            fireTableDataChanged();
        } else {
            // Without a profile the list is only cleared, and no rows are loaded.
            if (lastProfile != null) {
                for (SiteStatus siteStatus : serverStatus.getStatusOfSites(lastProfile)) {
                    for (ListenerState state : siteStatus) {
                        siteStatusList.add(new SiteListenerStatus(siteStatus, state));
                    }
                }
                fireTableDataChanged();
            }
        }
    }

    /**
     * The new profile used for filtering
     * @param profile Profile to filterBy
     */
    public void filterOnProfile(Profile profile) {
        // Choosing the profile that is already shown does nothing. The profile must not be null,
        // because equals is called on it.
        if (!profile.equals(lastProfile)) {
            siteStatusList.clear();

            for (SiteStatus siteStatus : serverStatus.getStatusOfSites(profile)) {
                for (ListenerState state : siteStatus) {
                    siteStatusList.add(new SiteListenerStatus(siteStatus, state));
                }
            }
            fireTableDataChanged();
            // Recorded only after the rows are loaded, so a later populate reloads the same
            // profile.
            lastProfile = profile;
        }
    }

    /**
     * @param oldProfile Profile to be renamed
     * @param newName    New name for the profile
     */
    public void renameProfile(Profile oldProfile, String newName) {
        LOGGER.debug("START Function: renameProfile(" + oldProfile + "," + newName + ")");

        int size = siteStatusList.size();

        // Decrementing both size and row after a removal makes the loop test the element that
        // moved into the freed index. For example, rows [A, A, B] with A matching: row 0 is
        // removed, row goes back to 0, the second A is removed, and then B is checked.
        for (int row = 0; row < size; row++) {
            if (siteStatusList.get(row).siteStatus().associatedProfile().equals(oldProfile)) {
                siteStatusList.remove(row);
                fireTableRowsDeleted(row, row);
                size--;
                row--;
            }
        }

        // A Profile carrying only the new name serves as the query for the sites now listed under
        // that name.
        Profile newProfile = new Profile();

        newProfile.getProfileConfig().setProfileName(newName);

        // The length after the removals marks where the appended rows begin, so they can be
        // reported as one inserted range.
        size = siteStatusList.size();

        for (SiteStatus siteStatus : serverStatus.getStatusOfSites(newProfile)) {
            for (ListenerState state : siteStatus) {
                siteStatusList.add(new SiteListenerStatus(siteStatus, state));
            }
        }

        int newLength = siteStatusList.size();

        if (size < newLength) {
            fireTableRowsInserted(size, newLength - 1);
        }

        // Lets every live entry set move its held sites from the old profile to the renamed one.
        for (SiteListenerStatusEntrySet entrySet : entrySetList) {
            entrySet.profileRenamed(oldProfile, newName);
        }

        LOGGER.debug("END Function: renameProfile(" + oldProfile + "," + newName + ")");
    }

    /**
     * The returned set stays registered, and follows profile renames, until disposeEntrySet is
     * called with it.
     */
    public TableEntrySet entrySetFromRows(int[] selectedRows) {
        SiteListenerStatusEntrySet entrySet = new SiteListenerStatusEntrySet(selectedRows);

        entrySetList.add(entrySet);
        return entrySet;
    }


    public void disposeEntrySet(TableEntrySet entrySet) {
        entrySetList.remove(entrySet);
    }

    /**
     * Appends one row per listener of the site. For example, with 5 existing rows and 3 listeners,
     * rows 5 to 7 are reported; a site with no listeners fires no event.
     */
    public void addSiteStatus(SiteStatus siteStatus) {
        int oldEnd = siteStatusList.size();

        for (ListenerState state : siteStatus) {
            siteStatusList.add(new SiteListenerStatus(siteStatus, state));
        }

        int newEnd = siteStatusList.size();

        if (oldEnd < newEnd) {
            fireTableRowsInserted(oldEnd, newEnd - 1);
        }
    }

    public void removeSiteStatus(SiteStatus siteStatus) {
        // The index only advances when nothing was removed, because a removal shifts the next row
        // into position i.
        for (int i = 0; i < siteStatusList.size(); ) {
            if (siteStatusList.get(i).siteStatus().equals(siteStatus)) {
                siteStatusList.remove(i);
                fireTableRowsDeleted(i, i);
            } else {
                i++;
            }
        }
    }

    /**
     * Matches rows to the incoming site by SiteStatus equality and makes the held site instance
     * mirror it. A listener that has disappeared loses its row, and a listener whose status
     * changed has its row deleted and reinserted at the same index. Listeners new to the site are
     * appended at the end. If no row matches the site, nothing changes.
     */
    public void updateSiteStatus(SiteStatus parentNewSiteStatus) {
        int start = 0;
        int end = siteStatusList.size();
        SiteStatus parentCurrentSiteStatus = null;

        for (int i = start; i < end; i++) {
            SiteListenerStatus currentSiteListenerStatus = siteStatusList.get(i);

            if (currentSiteListenerStatus.siteStatus().equals(parentNewSiteStatus)) {
                if (parentCurrentSiteStatus == null) {
                    // The site object held by the first matching row is the one that gets mutated,
                    // so later rows and the append step all see the same instance.
                    parentCurrentSiteStatus = currentSiteListenerStatus.siteStatus();
                }

                // This is the row object itself, so setStatus below changes the row in place.
                ListenerState currentListenerStatus = currentSiteListenerStatus;
                ListenerState newListenerStatus = parentNewSiteStatus.getListenerState(currentListenerStatus.listenAddress());

                if (null == newListenerStatus) {
                    siteStatusList.remove(i);
                    parentCurrentSiteStatus.removeListenerState(new ListenerState(currentListenerStatus));
                    fireTableRowsDeleted(i, i);
                    end--;
                    // The loop bound and index step back together because the next row has shifted
                    // into slot i.
                    i--;
                } else if (!newListenerStatus.status().equals(currentListenerStatus.status())) {
                    // Deleting and then reinserting the same object at i reports the status change
                    // as a delete followed by an insert.
                    siteStatusList.remove(i);
                    fireTableRowsDeleted(i, i);
                    currentListenerStatus.setStatus(newListenerStatus.status());
                    siteStatusList.add(i, currentSiteListenerStatus);
                    fireTableRowsInserted(i, i);
                }
            }
        }

        // Still null when no row belongs to this site; then no listeners are appended.
        if (parentCurrentSiteStatus != null) {
            int oldEnd = siteStatusList.size();

            for (ListenerState newListenerState : parentNewSiteStatus) {
                // A listener is new when the held site has no state for its listen address;
                // registering it there keeps a later update from appending it again.
                if (null == parentCurrentSiteStatus.getListenerState(newListenerState.listenAddress())) {
                    SiteListenerStatus added = new SiteListenerStatus(parentCurrentSiteStatus, newListenerState);

                    siteStatusList.add(added);
                    parentCurrentSiteStatus.addListenerState(newListenerState);
                }
            }

            int newEnd = siteStatusList.size();

            if (oldEnd < newEnd) {
                fireTableRowsInserted(oldEnd, newEnd - 1);
            }
        }
    }

    @Override
    public int getColumnCount() {
        return columnIds.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnIds[column].columnName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIds[columnIndex].columnClass();
    }

    @Override
    public SiteListenerStatus stateEntryForRow(int rowIndex) {
        // Returns the row object itself, not a copy.
        return siteStatusList.get(rowIndex);
    }

    @Override
    public int getRowCount() {
        return siteStatusList.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        SiteListenerStatus siteListenerStatusEntry = siteStatusList.get(row);
        SiteStatus siteStatus = siteListenerStatusEntry.siteStatus();
        Object value = "";

        // Indexing through columnIds makes view column 0 mean PROFILE in a global model and
        // PNC_ADDRESS otherwise.
        switch (columnIds[column]) {
            case PROFILE:
                value = siteStatus.associatedProfile().getProfileName();
                break;
            case PNC_ADDRESS:
                value = siteStatus.pncAddress();
                break;
            case LISTENER_IP:
                value = siteListenerStatusEntry.listenIpAddress();
                break;
            case LISTENER_PORT:
                value = siteListenerStatusEntry.listenPort();
                break;
            case SERVER_HOSTNAME:
                value = siteStatus.serverHostName();
                break;
            case SERVER_IP_ADDRESS:
                value = siteStatus.serverAddress();
                break;
            case SERVER_TYPE:
                value = siteStatus.serverType();
                break;
            case SERVER_SITE:
                value = siteStatus.siteName();
                break;
            case STATUS:
                value = getStatus(siteListenerStatusEntry);
                break;
            case STATUS_MESSAGE:
                value = getStatusMessage(siteListenerStatusEntry);
                break;
        }

        return value;
    }

    /**
     * A ListenerState copy that also records the site it came from. indexOf in removals and in
     * asRows depends on its equality rule.
     */
    public static class SiteListenerStatus extends ListenerState {
        private final SiteStatus siteStatus;

        public SiteListenerStatus(SiteStatus parent, ListenerState listenerState) {
            super(listenerState);
            this.siteStatus = parent;
        }

        public SiteStatus siteStatus() {
            return siteStatus;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof SiteListenerStatus)) {
                return false;
            }

            SiteListenerStatus that = (SiteListenerStatus) obj;

            // Two rows are equal only when both their sites are equal and their listener states
            // compare equal.
            return siteStatus().equals(that.siteStatus()) && super.equals(that);
        }

        @Override
        public final int hashCode() {
            // The hash uses the site and the status, so rows that are equal also get equal hashes
            // as long as ListenerState equality takes status into account.
            return new HashCodeBuilder().append(siteStatus()).append(status()).toHashCode();
        }
    }

    /**
     * Keeps the row objects selected when the set was created, so that after insertions or
     * deletions the selection can be turned back into current row indices.
     */
    private class SiteListenerStatusEntrySet implements TableEntrySet {
        private final List<SiteListenerStatus> siteListenerStatusList = new LinkedList<SiteListenerStatus>();

        public SiteListenerStatusEntrySet(int[] selectedRows) {
            int rowCount = getRowCount();

            for (int row : selectedRows) {
                // Indices outside the current row range are skipped instead of failing.
                if (row >= 0 && row < rowCount) {
                    siteListenerStatusList.add(siteStatusList.get(row));
                }
            }
        }

        /**
         * Each held row is looked up again; rows that are no longer in the model are left out, and
         * the order follows the original selection.
         */
        public Collection<Integer> asRows() {
            List<Integer> rows = new LinkedList<Integer>();

            for (SiteListenerStatus siteStatus : siteListenerStatusList) {
                int location = siteStatusList.indexOf(siteStatus);

                if (location != -1) {
                    rows.add(location);
                }
            }

            return rows;
        }

        public void profileRenamed(Profile oldProfile, String newName) {
            Profile newProfile = new Profile();
            newProfile.getProfileConfig().setProfileName(newName);

            for (SiteListenerStatus siteListenerStatus : siteListenerStatusList) {
                SiteStatus siteStatus = siteListenerStatus.siteStatus();

                // Only sites tied to the old profile are moved to a new Profile that carries the
                // new name.
                if (siteStatus.associatedProfile().equals(oldProfile)) {
                    siteStatus.setProfile(newProfile);
                }
            }
        }
    }

    /**
     * A selection captured from the table that can report which rows it occupies now.
     */
    public interface TableEntrySet {
        public Collection<Integer> asRows();
    }
}
