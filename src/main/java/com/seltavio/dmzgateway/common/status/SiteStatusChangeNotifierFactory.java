/*
 * Supplies a Site's notifier for start, stop and change notifications.
 */
package com.seltavio.dmzgateway.common.status;

import com.seltavio.dmzgateway.server.Site;

public interface SiteStatusChangeNotifierFactory {

    SiteStatusChangeNotifier getNotifier(final Site site);

}
