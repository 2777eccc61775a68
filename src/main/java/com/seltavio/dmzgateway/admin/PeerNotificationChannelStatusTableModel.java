/*
 * Swing table model listing peer notification channel statuses, one row per status. At the GLOBAL
 * detail level it shows every channel from ServerStatus with all columns. At any other level it
 * drops the profile column and shows only the channels of the profile last passed to
 * filterOnProfile. The row list is replaced wholesale by populate and filterOnProfile, and it is
 * edited in place by the add, remove, update and rename methods. Each change fires the matching
 * table event so views stay in step.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PeerNotificationChannelStatusTableModel.java
 */
public class PeerNotificationChannelStatusTableModel extends AbstractListenerStateTableModel<PeerNotificationChannelStatus> {
  private static final long serialVersionUID = 1L;

  /**
   * The backing rows. Row index equals list index, and matching in indexOf relies on
   * PeerNotificationChannelStatus.equals.
   */
  private List<PeerNotificationChannelStatus> channelStatusList;

  /**
   * Maps each view column index to a column id. getValueAt, getColumnName and getColumnClass all
   * index into this array, never into PncStatusTableColumnId.values() directly.
   */
  private PncStatusTableColumnId[] columnIds;

  private final DetailLevel detailLevel;
  private final transient ServerStatus serverStatus;

  /**
   * The profile most recently filtered on. It is null until filterOnProfile is first called, and
   * populate reuses it outside GLOBAL mode.
   */
  private transient Profile lastProfile;

  public PeerNotificationChannelStatusTableModel(final DetailLevel detailLevel, final ServerStatus serverStatus) {
    super();
    
    this.detailLevel = detailLevel;
    this.serverStatus = serverStatus;

    if(this.detailLevel == DetailLevel.GLOBAL) {	// display all columns
    	columnIds = PncStatusTableColumnId.values();
    }
    else {	// PNC table but omit displaying the profile column
    	PncStatusTableColumnId[] columns = PncStatusTableColumnId.values();
    	// The PROFILE constant is declared first, so copying from index 1 drops it. With 6
    	// constants, column 0 becomes IP_ADDRESS and there are 5 columns in total.
    	columnIds = Arrays.copyOfRange(columns, 1, columns.length);
    }
  
    channelStatusList = new ArrayList<PeerNotificationChannelStatus>();
  }

  public void filterOnProfile(Profile profile) {
    // The list is reloaded only when the profile differs from the last one, so repeated calls with
    // an equal profile cause no reload or event.
    if(!profile.equals(lastProfile)) {
      channelStatusList = serverStatus.getPncList(profile);
      fireTableDataChanged();
      lastProfile = profile;
    }
  }

  public void populate() {
    if(detailLevel == DetailLevel.GLOBAL) {
      channelStatusList = serverStatus.getPncList();
      fireTableDataChanged();
    }
    else {
      // Before any profile has been chosen, a non-GLOBAL table has nothing to load, so the current
      // rows stay as they are.
      if(lastProfile != null) {
        channelStatusList = serverStatus.getPncList(lastProfile);
        fireTableDataChanged();
      }
    }
  }

  public void addChannelStatus(PeerNotificationChannelStatus channelStatus) {
	  
    // Duplicates, as judged by equals, are ignored. A new entry is appended, so the inserted row
    // is the last index, size minus 1.
    if (channelStatusList.indexOf(channelStatus) == -1) {
      channelStatusList.add(channelStatus);
      int index = channelStatusList.size() - 1;
      fireTableRowsInserted(index, index);
    }
  }

  public void removeChannelStatus(Profile profile, InetSocketAddress address) {
	  
    // The CLOSED status only serves to build a lookup key from the profile and address. A row is
    // removed only if equals treats this key as matching a stored entry.
    int index = channelStatusList.indexOf(new PeerNotificationChannelStatus(profile, address, ListenerState.Status.CLOSED));
    if(index != -1) {
      channelStatusList.remove(index);
      fireTableRowsDeleted(index, index);
    }
  }

  public void updateChannelStatus(PeerNotificationChannelStatus channel) {
	  
    int index = channelStatusList.indexOf(channel);
    if(index != -1) {
      // The stored object is updated in place with the new values. The delete and insert events at
      // the same index then make listeners redraw that row.
      channelStatusList.get(index).assignValues(channel);
      fireTableRowsDeleted(index, index);
      fireTableRowsInserted(index, index);
    }
  }

  public void renameProfile(Profile oldProfile, String name) {
    PeerNotificationChannelStatus status;
    int size = channelStatusList.size();
    Profile newProfile = new Profile();
    // A fresh Profile carrying only the new name is shared by every status that is moved over.
    newProfile.getProfileConfig().setProfileName(name);
    for(int i = 0; i < size; ++i) {
      status = channelStatusList.get(i);
      if(status.associatedProfile().equals(oldProfile)) {
        // Each matching row is removed and put back at the same index i, so the list size and the
        // loop bound stay valid while rows are swapped.
        channelStatusList.remove(i);
        fireTableRowsDeleted(i, i);
        status.setProfile(newProfile);
        channelStatusList.add(i, status);
        fireTableRowsInserted(i, i);
      }
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return columnIds.length;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int column) {
    return columnIds[column].columnName();
  }

  /* (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnIds[columnIndex].columnClass();
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return channelStatusList.size();
  }

  /* (non-Javadoc)
   * @see com.seltavio.dmzgateway.admin.AbstractListenerStateTableModel#stateEntryForRow(int)
   */
  @Override
  public PeerNotificationChannelStatus stateEntryForRow(int row) {
    return channelStatusList.get(row);
  }

  public int indexOf(PeerNotificationChannelStatus channelStatus) {
    return channelStatusList.indexOf(channelStatus);
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Object value = "";
    PeerNotificationChannelStatus channelStatus = channelStatusList.get(rowIndex);
    // The switch runs on the id at this view column, not on the raw index, so it works with or
    // without the profile column. Any id with no case yields the empty string.
    switch(columnIds[columnIndex]) {
    case IP_ADDRESS:
      value = channelStatus.listenIpAddress();
      break;
    case PORT:
      value = channelStatus.listenPort();
      break;
    case PROFILE:
      value = channelStatus.associatedProfile().getProfileName();
      break;
    case SITE_COUNT:
      value = channelStatus.activeSiteCount();
      break;
    case STATUS:
      value = getStatus(channelStatus);
      break;
    case STATUS_MESSAGE:
      value = getStatusMessage(channelStatus);
      break;
    default:
      break;
    }
    return value;
  }
}
