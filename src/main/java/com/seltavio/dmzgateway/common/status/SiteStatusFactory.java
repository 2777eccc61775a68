/*
 * Builds a SiteStatus for a given Site and its PNC address.
 */
package com.seltavio.dmzgateway.common.status;

import com.seltavio.dmzgateway.server.Site;

import java.net.InetSocketAddress;

public interface SiteStatusFactory {

    SiteStatus createStatus(final InetSocketAddress pncAddress, final Site site);

}
