package com.seltavio.dmzgateway.admin;

import com.seltavio.common.application.ApplicationIfc;

import javax.help.HelpBroker;
import javax.swing.ImageIcon;

/**
 * Primary application interface.
 */
public interface DMZGatewayAdminIfc
        extends ApplicationIfc {
    /**
     * Get the online help broker.
     *
     * @return the help broker, or <code>null</code> if online help is not available.
     */
    public HelpBroker getHelpBroker();

    /**
     * Get the logo icon.
     *
     * @return the icon.
     */
    public ImageIcon getLogoIcon();
}
