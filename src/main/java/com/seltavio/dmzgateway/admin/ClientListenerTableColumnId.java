/*
 * Defines every column a client listener table can show, each with a localized title looked up by
 * resource key and the class its values have.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Declaration order sets the column order. ClientListenerTableModel drops index 0 for non-global
 * views, so PROFILE must stay first; for example, the ten columns become nine, starting at
 * PNC_ADDRESS.
 */
public enum ClientListenerTableColumnId {
    PROFILE("ProfileColumnTitle", String.class),
    PNC_ADDRESS("PncAddressColumnTitle", InetSocketAddress.class),
    SERVER_IP_ADDRESS("ServerIPAddressColumnTitle", InetAddress.class),
    SERVER_HOSTNAME("ServerHostNameColumnTitle", String.class),
    SERVER_TYPE("ServerTypeColumnTitle", String.class),
    SERVER_SITE("SiteNameColumnTitle", String.class),
    LISTENER_IP("ListenerIPAddressColumnTitle", InetAddress.class),
    LISTENER_PORT("ListenerPortColumnTitle", Integer.class),
    STATUS("StatusColumnTitle", ListenerStatus.class),
    STATUS_MESSAGE("StatusMessageColumnTitle", String.class),
    ;
    private final String columnName;
    /**
     * Returned by getColumnClass, so renderers and the row sorter can handle each column by type
     * instead of as plain text.
     */
    private final Class<?> columnClass;

    /**
     * Builds a column with an empty title and no resource lookup.
     */
    private ClientListenerTableColumnId(Class<?> columnClass) {
        this.columnClass = columnClass;
        this.columnName = "";
    }

    private ClientListenerTableColumnId(String titleKey, Class<?> columnClass) {
        // getClass() inside the enum constructor is this enum's class, so titles come from the
        // resources bound to ClientListenerTableColumnId.
        ResourceLoader resources = new ResourceLoader(getClass());

        this.columnName = resources.getString(titleKey);
        this.columnClass = columnClass;
    }

    public String columnName() { return columnName; }

    public Class<?> columnClass() { return columnClass; }
}
