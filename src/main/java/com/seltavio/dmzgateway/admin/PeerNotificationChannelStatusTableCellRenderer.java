package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;

import javax.swing.Icon;

/**
 * PeerNotificationChannelStatusTableCellRenderer.java
 * 
 * Class for display of detailed site connection per profile
 */
public class PeerNotificationChannelStatusTableCellRenderer extends ListenerStateTableCellRenderer<PeerNotificationChannelStatus> {

  private static final long serialVersionUID = 1L;

  // A channel that is up but has no active sites is shown as inactive
  @Override
  protected Icon getIcon(PeerNotificationChannelStatus status) {
    Icon icon = super.getIcon(status);
    // Only the OK icon is swapped. Every other state keeps the icon chosen by the base class.
    if(icon.equals(OKICON) && status.activeSiteCount() == 0) icon = INACTIVEICON;
    return icon;
  }
}
