/*
 * Defines connection states and localizes each by using its constant name as a key in a bundle
 * named after this enum.
 */
package com.seltavio.mailexpress.common.protocolhandler;

import com.seltavio.mailexpress.common.EnumLocalizer;

import java.util.Locale;
import java.util.ResourceBundle;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTED,
    CONNECTING;

    public String getStateAsString(final Locale locale, final ClassLoader classLoader) {
        final ResourceBundle bundle = EnumLocalizer.getBundle(ConnectionState.class.getName(), locale, classLoader);

        // Throws MissingResourceException when the bundle lacks this constant's name.
        return bundle.getString(name());
    }
}
