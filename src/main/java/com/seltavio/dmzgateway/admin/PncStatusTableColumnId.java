/*
 * Lists the columns of the peer notification channel status table in display order, each with a
 * localized header and the class of its values. The table model takes this order as it is, or
 * drops the first entry, so PROFILE must stay first.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;

import java.net.InetAddress;

/**
 * PncStatusTableColumnId.java
 */
public enum PncStatusTableColumnId {
  PROFILE             ("ProfileColumnTitle",            String.class),
  IP_ADDRESS          ("IpAddressColumnTitle",          InetAddress.class),
  PORT                ("PortColumnTitle",               Integer.class),
  SITE_COUNT          ("ActiveSiteCountColumnTitle",    Integer.class),
  STATUS              ("StatusColumnTitle",             ListenerStatus.class),
  STATUS_MESSAGE      ("StatusMessageColumnTitle",      String.class),
  ;

  /**
   * Resolved once, when the enum class is initialized.
   */
  private final String COLUMN_NAME;
  private final Class<?> COLUMN_CLASS;

  private PncStatusTableColumnId(Class<?> columnClass) {
    COLUMN_CLASS = columnClass;
    COLUMN_NAME = "";
  }

  private PncStatusTableColumnId(String columnNameKey, Class<?> columnClass) {
    // The key is looked up in the resources of PncStatusTableColumnId. For a constant without a
    // body, this.getClass() is the enum class itself.
    COLUMN_NAME = new ResourceLoader(this.getClass()).getString(columnNameKey);
    COLUMN_CLASS = columnClass;
  }

  public String columnName() {
    return COLUMN_NAME;
  }

  public Class<?> columnClass() {
    return COLUMN_CLASS;
  }
}
