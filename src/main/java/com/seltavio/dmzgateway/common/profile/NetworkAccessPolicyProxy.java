package com.seltavio.dmzgateway.common.profile;

import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.util.Collection;

/**
 * Editable copy of a NetworkAccessPolicy. The overridden mutators emit a change notification only
 * when they actually alter the copy. commitChanges writes the copy back to the real policy, and
 * undoChanges reloads it from there.
 */
public class NetworkAccessPolicyProxy extends NetworkAccessPolicy {
    private final NetworkAccessPolicy realAccessPolicy;
    private final ProxyChangeNotifier changeNotifier;

    public NetworkAccessPolicyProxy(NetworkAccessPolicy realAccessPolicy, ProxyChangeNotifier changeNotifier) {
        this.realAccessPolicy = realAccessPolicy;
        this.changeNotifier = changeNotifier;

        // The proxy starts with the real policy's state. undoChanges works through super, so
        // building the proxy emits no notification.
        undoChanges();
    }

    @Override
    public void setActiveAccessPolicyType(AccessPolicyTypeEnum apte) {
        // Setting the type it already has stays silent, so listeners hear only real changes.
        if (apte != getActiveAccessPolicyType()) {
            super.setActiveAccessPolicyType(apte);
            changeNotifier.emitChangeNotification();
        }
    }

    @Override
    public boolean addActiveException(String resp) {
        // Notifies only when the base call returns true. A duplicate add returns false and emits
        // nothing.
        boolean result = super.addActiveException(resp);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean addActiveException(InetAddressFilterIfc resp) {
        boolean result = super.addActiveException(resp);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean addException(String resp, AccessPolicyTypeEnum policyTypeEnum) {
        boolean result = super.addException(resp, policyTypeEnum);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean addException(InetAddressFilterIfc inetAddressFilterIfc, AccessPolicyTypeEnum policyTypeEnum) {
        boolean result = super.addException(inetAddressFilterIfc, policyTypeEnum);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean removeActiveException(String resp) {
        // A remove of an exception that is not present returns false and emits no notification.
        boolean result = super.removeActiveException(resp);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean removeActiveException(InetAddressFilterIfc resp) {
        boolean result = super.removeActiveException(resp);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean removeException(String resp, AccessPolicyTypeEnum policyTypeEnum) {
        boolean result = super.removeException(resp, policyTypeEnum);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public boolean removeException(InetAddressFilterIfc inetAddressFilterIfc, AccessPolicyTypeEnum policyTypeEnum) {
        boolean result = super.removeException(inetAddressFilterIfc, policyTypeEnum);
        if (result) {
            changeNotifier.emitChangeNotification();
        }
        return result;
    }

    @Override
    public void removeAllExceptions(AccessPolicyTypeEnum policyTypeEnum) {
        if (getExceptionList(policyTypeEnum).size() > 0) {
            super.removeAllExceptions(policyTypeEnum);
            changeNotifier.emitChangeNotification();
        }
    }

    /**
     * The real policy's lists are emptied before the adds, so exceptions dropped in the proxy also
     * vanish from the real policy instead of lingering.
     */
    public void commitChanges() {
        // Copies the active policy type and all exceptions of this proxy
        // into the real access policy.

        realAccessPolicy.setActiveAccessPolicyType(
                this.getActiveAccessPolicyType());
        // Remove the old exceptions that we want to get rid of:
        realAccessPolicy.removeAllExceptions(
                AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        // Both lists are rebuilt, not just the active type's, because the proxy keeps exceptions
        // for both types.
        realAccessPolicy.removeAllExceptions(
                AccessPolicyTypeEnum.DENY_BY_DEFAULT);

        // Add our new exceptions to the real "access policy":
        for (InetAddressFilterIfc resp : (Collection<InetAddressFilterIfc>) (Collection)
                this.getExceptionList(AccessPolicyTypeEnum.GRANT_BY_DEFAULT))
            realAccessPolicy.addException(resp, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        // The double cast through raw Collection is unchecked. An entry of another type fails with
        // ClassCastException at this loop, after the real lists were already cleared.
        for (InetAddressFilterIfc resp : (Collection<InetAddressFilterIfc>) (Collection)
                this.getExceptionList(AccessPolicyTypeEnum.DENY_BY_DEFAULT))
            realAccessPolicy.addException(resp, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
    }

    /**
     * Every step goes through super, so the notifying overrides above are bypassed.
     */
    public void undoChanges() {
        // Restores the active policy type and all exceptions of this proxy
        // from the real access policy, without emitting change notifications.

        super.setActiveAccessPolicyType(
                realAccessPolicy.getActiveAccessPolicyType());
        // Remove the old exceptions that we want to get rid of:
        super.removeAllExceptions(
                AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        super.removeAllExceptions(
                AccessPolicyTypeEnum.DENY_BY_DEFAULT);

        // Replace our exceptions with those from the real "access policy"
        for (InetAddressFilterIfc resp : (Collection<InetAddressFilterIfc>) (Collection) realAccessPolicy
                .getExceptionList(AccessPolicyTypeEnum.GRANT_BY_DEFAULT))
            super.addException(resp, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        for (InetAddressFilterIfc resp : (Collection<InetAddressFilterIfc>) (Collection)
                realAccessPolicy.getExceptionList(AccessPolicyTypeEnum.DENY_BY_DEFAULT))
            super.addException(resp, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
    }

    public void assignFrom(NetworkAccessPolicy nap) {
        // Copies the state of the given policy into this proxy, without
        // emitting change notifications and without touching the real
        // access policy.

        super.setActiveAccessPolicyType(nap.getActiveAccessPolicyType());
        // Remove the old exceptions that we want to get rid of:
        super.removeAllExceptions(
                AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        super.removeAllExceptions(
                AccessPolicyTypeEnum.DENY_BY_DEFAULT);

        // Take over the exceptions of the given policy:
        for (InetAddressFilterIfc resp : (Collection<InetAddressFilterIfc>) (Collection)
                nap.getExceptionList(AccessPolicyTypeEnum.GRANT_BY_DEFAULT))
            super.addException(resp, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        for (InetAddressFilterIfc resp : (Collection<InetAddressFilterIfc>) (Collection)
                nap.getExceptionList(AccessPolicyTypeEnum.DENY_BY_DEFAULT))
            super.addException(resp, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
    }

    public boolean isModified() {
        // The proxy counts as modified as soon as it no longer equals
        // the real access policy.
        return !realAccessPolicy.equals(this);
    }

    /**
     * Equality comes from the base comparison, and the proxy's two extra fields take no part in
     * it. isModified depends on this when it compares with the real policy.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
