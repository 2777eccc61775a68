/*
 * Lets callers get the access policy from either manual configuration field without knowing its
 * filter encoding.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.net.RuleBasedNetworkAccessPolicy;

public interface IPAccessManualConfigurationIfc {

    RuleBasedNetworkAccessPolicy accessPolicy();

    public abstract boolean equals(Object o);

    public abstract int hashCode();

}
