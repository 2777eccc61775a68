/*
 * Drives AccessEntryDialog's OK handling without a person at the screen. A subclass records the
 * error-message keys instead of showing them, and its ok helper types text into the entry field
 * and presses OK. The static setup installs a proxy admin instance that answers only
 * getHelpBroker. Each test builds a dialog over a NetworkAccessPolicy and checks the returned key,
 * the accepted mask or the parsed filter.
 */
package com.seltavio.dmzgateway.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltavio.common.net.NetworkAccessPolicy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.help.DefaultHelpBroker;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The check OK runs in the Access tab's New/Edit exception dialog: blank, malformed and duplicate
 * entries are refused with their message; a shortened IPv4 entry is padded; editing an entry may
 * keep its own value. Needs a display (the tests run under Xvfb).
 */
public class AccessEntryDialogTest
{
    /** The dialog with its error box replaced by a record of the message keys. */
    private static class CheckedDialog extends AccessEntryDialog
    {
        private static final long serialVersionUID = 1L;
        /**
         * Message keys from the last ok call, in the order the dialog reported them.
         */
        private final List<String> messages = new ArrayList<String>();

        CheckedDialog(final NetworkAccessPolicy pPolicy, final String pMask)
        {
            super(null, pPolicy, pMask);
            // init builds the dialog's components; ok below needs the entry field in place before
            // it can look it up.
            init();
        }

        /**
         * Writes pText into the text field, which is the second component of the first panel in
         * the content panel, then runs onOk. Returns the first message key, or null when the entry
         * was accepted.
         */
        String ok(final String pText)
        {
            ((JTextField) ((JPanel) getContentPanel().getComponent(0)).getComponent(1)).setText(pText);
            // Cleared first, so a key from an earlier call cannot be mistaken for this call's
            // result.
            messages.clear();
            onOk();
            return messages.isEmpty() ? null : messages.get(0);
        }

        @Override
        protected void showMessage(final String pResourceName)
        {
            messages.add(pResourceName);
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * policy.
     */
    private final NetworkAccessPolicy policy = new NetworkAccessPolicy();

    @BeforeClass
    public static void registerHelp()
    {
        // Any other call on the proxy admin instance returns null, so the dialog may only reach
        // the help broker through it during these tests.
        DMZGatewayAdminInstance.setInstance((DMZGatewayAdminIfc) Proxy.newProxyInstance(
                DMZGatewayAdminIfc.class.getClassLoader(), new Class<?>[] {DMZGatewayAdminIfc.class},
                (pProxy, pMethod, pArgs) -> "getHelpBroker".equals(pMethod.getName()) ? new DefaultHelpBroker() : null));
    }

    @Test
    public void badEntriesAreRefusedWithTheirMessage()
    {
        policy.addActiveException("10.1.2.*");
        final CheckedDialog dialog = new CheckedDialog(policy, null);
        assertEquals("BlankEntryErrorMessage", dialog.ok("  "));
        assertEquals("InvalidEntryErrorMessage", dialog.ok("10.1.2.300"));
        assertEquals("EntryAlreadyExistsErrorMessage", dialog.ok("10.1.2.*"));
        // After three refusals the dialog holds no mask.
        assertNull(dialog.mask());
        dialog.dispose();
    }

    @Test
    public void goodEntriesAreAcceptedAndShortIPv4Padded()
    {
        final CheckedDialog dialog = new CheckedDialog(policy, null);
        assertNull(dialog.ok("192.168.1.*"));
        assertEquals("192.168.1.*", dialog.mask());
        assertNull(dialog.ok("1.2"));
        assertEquals("0.0.1.2", dialog.filter().toString());
        dialog.dispose();
    }

    @Test
    public void editingMayKeepTheEntryItself()
    {
        policy.addActiveException("10.1.2.*");
        // Passing the existing mask opens the dialog as an edit of that entry. Keeping the same
        // text is then not counted as a duplicate, unlike the new-entry case above.
        final CheckedDialog dialog = new CheckedDialog(policy, "10.1.2.*");
        assertNull(dialog.ok("10.1.2.*"));
        dialog.dispose();
    }
}
