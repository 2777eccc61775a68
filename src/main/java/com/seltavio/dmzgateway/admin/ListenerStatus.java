package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;

/**
 * Possible overall states for a listener.
 */
public enum ListenerStatus {
    /**
     * Inactive status.
     */
    INACTIVE("InactiveStatusText"), //$NON-NLS-1$

    /**
     * Active status.
     */
    ACTIVE("ActiveStatusText"), //$NON-NLS-1$

    /**
     * Warning status.
     */
    WARNING_ERROR("WarningStatusText"), //$NON-NLS-1$

    /**
     * Error status.
     */
    ERROR("ErrorStatusText"); //$NON-NLS-1$

    /**
     * The status text.
     */
    private final String statusText;

    /**
     * Constructor. This takes a resource key used for a localized string
     * lookup of the display text.
     *
     * @param pDisplayTextProperty the status text property.
     */
    private ListenerStatus(final String pDisplayTextProperty) {
        // The text is looked up once per constant when the enum class initializes. toString
        // returns that stored string, so a later locale change is not reflected.
        final ResourceLoader resourceLoader = new ResourceLoader(getClass());

        statusText = resourceLoader.getString(pDisplayTextProperty);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return statusText;
    }
}
