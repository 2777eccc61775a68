/*
 * Maps a listener's state to the display status and message text that a listener table shows;
 * subclasses call getStatus and getStatusMessage and supply the rest of the table model.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.dmzgateway.common.status.ListenerState;

import javax.swing.table.AbstractTableModel;

/**
 * ListenerStateTableModel implementation. Used to get corresponding  icons and status message texts by
 * {@link com.seltavio.dmzgateway.common.status.ListenerState.Status}.
 */
public abstract class AbstractListenerStateTableModel<T extends ListenerState> extends AbstractTableModel
    implements ListenerStateTableModel<T> {
  private static final long serialVersionUID = 1L;
  private static final ResourceLoader RESOURCELOADER = new ResourceLoader(AbstractListenerStateTableModel.class);
  /**
   * Indexed by the status enum's ordinal, so these six texts must stay in the same order as the
   * enum constants; an ordinal of six or more would throw ArrayIndexOutOfBoundsException.
   */
  private static final String[] STATUSMESSAGETEXTS = new String[]{RESOURCELOADER.getString("ActiveStatusMessageText"),
      RESOURCELOADER.getString("AddressAlreadyAssignedStatusMessageText"),
      RESOURCELOADER.getString("BindFailureStatusMessageText"), RESOURCELOADER.getString("InactiveStatusMessageText"),
      RESOURCELOADER.getString("ClosedStatusMessageText"),
      RESOURCELOADER.getString("ListenerCreationFailureStatusMessageText")};

  protected ListenerStatus getStatus(ListenerState pState) {
    // Any status not named in the switch keeps this INACTIVE default.
    ListenerStatus status = ListenerStatus.INACTIVE;

    // An already-assigned address counts only as a warning, while creation and bind failures count
    // as errors.
    switch (pState.status()) {
      case ACTIVE:
        status = ListenerStatus.ACTIVE;
        break;
      case LISTEN_ADDRESS_ALREADY_ASSIGNED:
        status = ListenerStatus.WARNING_ERROR;
        break;
      case CREATION_FAILURE:
      case LISTEN_ADDRESS_BIND_FAILURE:
        status = ListenerStatus.ERROR;
        break;
      default:
    }

    return status;
  }

  protected String getStatusMessage(ListenerState pState) {
    return STATUSMESSAGETEXTS[pState.status().ordinal()];
  }

}
