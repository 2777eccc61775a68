package com.seltavio.dmzgateway.common.profile;

/**
 * Each constant is routed to a callback by ProfileChangeManager's invoker table. A new constant
 * needs an entry there to be announced.
 */
public enum ProfileChangeType {
    Name, PncIPAddress, PncPort,
    ClientIPAddress,
    PNCKeepAlivePeriod,
    PNCKeepAlivePeriodSpecified,
    AccessPolicy
}
