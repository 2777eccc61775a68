package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.util.InetAddressUtils;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.profile.ProfileChangeType;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.profile.ProfileProxy;
import com.seltavio.dmzgateway.common.profile.ProfileProxyChangeListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration panel, used in Wizard and Dialog, for Profile configuration
 */
public class ProfileConfigPanel extends JPanel implements ProfileProxyChangeListener {

    /** Serialization id */
    private static final long serialVersionUID = 1L;
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileConfigPanel.class);
    /** Loader */
    private static final ResourceLoader RESOURCELOADER = new ResourceLoader(ProfileConfigPanel.class);

    /**
     * Status icons are loaded once per class and shared by every panel; setStatus picks among them
     * by status ordinal.
     */
    private static final Icon DMZNORMALICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/dmz.png");
    private static final Icon CLIENTINACTIVEICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/client_inactive.png");
    private static final Icon CLIENTNORMALICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/client.png");
    private static final Icon CLIENTWARNINGICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/client_warning.png");
    private static final Icon CLIENTERRORICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/client_error.png");
    private static final Icon SERVERINACTIVEICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/eft_inactive.png");
    private static final Icon SERVERNORMALICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/eft.png");
    private static final Icon SERVERWARNINGICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/eft_warning.png");
    private static final Icon SERVERERRORICON = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/eft_error.png");

    /** Text for item in combo boxes that represents all available IP addresses */
    private static final String ALL_AVAILABLE_ENTRY_TEXT = RESOURCELOADER.getString("AllIpsEntryText");
    /**
     * Localized display texts for the wildcard entries. convertEntryText and convertTag map them
     * to and from the stored tags, so each must differ from the others and from any real address
     * string.
     */
    private static final String ALL_AVAILABLE_IP4_ENTRY_TEXT = RESOURCELOADER.getString("AllIp4EntryText");
    private static final String ALL_AVAILABLE_IP6_ENTRY_TEXT = RESOURCELOADER.getString("AllIp6EntryText");

    /** Minimum acceptable port number. */
    protected static final int MIN_PORT_NUMBER = 1;
    /** Maximum acceptable port number. */
    protected static final int MAX_PORT_NUMBER = 65535;

    /** Spinner control to set the Profile Port number */
    private JSpinner pncPortSpinner;
    /** Host IP address combo box for the Profile */
    private JComboBox pncIPAddressCombo;
    /** Combo box for the client side IP */
    private JComboBox clientSideIPAddressCombo;

    /** The Profile being manipulated */
    private transient Profile profile;
    /** Profile change manager responsible for keeping track of which section are changed */
    private final transient ProfileChangeManager profileChangeManager;
    /** server config */
    private transient ServerProxy serverConfig;

    /** Change listener for PNC IP address combo box */
    private final transient PNCIPAddressChangeHandler pncIPAddressChangeHandler = new PNCIPAddressChangeHandler();
    /** Change listener for Internal IP address combo box */
    private final transient ClientSideIPAddressChangeHandler clientIPAddressChangeHandler = new ClientSideIPAddressChangeHandler();
    /** Change listener for Port spinner */
    private final transient PncPortSpinnerChangeListener pncPortSpinnerChangeListener = new PncPortSpinnerChangeListener();

    /**
     * Format arguments are the PNC IP address and then the port.
     */
    private static final String PNC_LISTEN_ADDRESS_IN_USE_FORMAT_STRING = RESOURCELOADER.getString("AddressInUseMessageFormatString");

    /** site panel label */
    private JLabel clientLabel;
    /** server panel label */
    private JLabel serverLabel;
    /** status of the items */
    private transient ServerStatus serverStatus = null;
    /** Parent window */
    private final Frame owner;

    /**
     * Constructor
     *
     * @param owner parent {@link java.awt.Frame window}
     * @param profileChangeManager  profileChangeManager
     * @param server                server interface
     * @param serverStatus          status of the items
     */
    public ProfileConfigPanel(final Frame owner, final ProfileChangeManager profileChangeManager,
                              final ServerProxy server, final ServerStatus serverStatus) {

        // The two-argument constructor builds the whole UI. serverConfig and serverStatus are set
        // only here, and setStatus with a profile and comitProxyChangesRequested dereference them.
        this(owner, profileChangeManager);

        this.serverConfig = server;
        this.serverStatus = serverStatus;
    }

    /**
     * Constructor
     *
     * @param frame parent {@link java.awt.Frame window}
     * @param profileChangeManager profileChangeManager
     */
    public ProfileConfigPanel(Frame frame, ProfileChangeManager profileChangeManager) {

        owner = frame;

        this.profileChangeManager = profileChangeManager;

        // Row 1 holds icons and input controls, row 2 their captions. Columns run client, arrow,
        // client IP, gateway, PNC IP, port, arrow, server.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.PAGE_END;
        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.gridx = 0;
        gbc.gridy = 1;
        clientLabel = new JLabel(CLIENTNORMALICON);
        add(clientLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 2;
        add(new JLabel(RESOURCELOADER.getString("ClientLabelText")), gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridheight = 2;
        add(new JLabel(ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/arrow_right_green.png")), gbc);

        // gbc is reused for every component, so the two-row span of the arrow must be reset before
        // the next add.
        gbc.gridheight = 1;

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 2;
        gbc.gridy = 1;
        JPanel columnPanel = new JPanel();
        columnPanel.setLayout(new BorderLayout());
        JLabel columnLabel = new JLabel(RESOURCELOADER.getString("ClientSideListenIPLabelText"));
        columnPanel.add(columnLabel, BorderLayout.NORTH);
        clientSideIPAddressCombo = new JComboBox();
        columnLabel.setLabelFor(clientSideIPAddressCombo);
        columnPanel.add(clientSideIPAddressCombo, BorderLayout.SOUTH);
        add(columnPanel, gbc);

        gbc.gridx = 4;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        add(new JLabel(DMZNORMALICON), gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 4;
        gbc.gridy = 2;
        add(new JLabel(RESOURCELOADER.getString("GatewayLabelText")), gbc);

        gbc.gridx = 5;
        gbc.gridy = 1;
        columnPanel = new JPanel();
        columnPanel.setLayout(new BorderLayout());
        columnLabel = new JLabel(RESOURCELOADER.getString("ServerSideListenIPLabelText"));
        columnPanel.add(columnLabel, BorderLayout.NORTH);
        pncIPAddressCombo = new JComboBox();
        columnLabel.setLabelFor(pncIPAddressCombo);
        columnPanel.add(pncIPAddressCombo, BorderLayout.SOUTH);
        add(columnPanel, gbc);

        // From here on components keep their preferred size instead of stretching into their
        // cells.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 7;
        gbc.gridy = 1;
        columnPanel = new JPanel();
        columnPanel.setLayout(new BorderLayout());
        columnPanel.add(new JLabel(RESOURCELOADER.getString("ServerSideListenPortLabelText")), BorderLayout.NORTH);
        // Initial port 44500, limited to 1..65535 with step 1.
        SpinnerNumberModel pncPortNumberModel = new SpinnerNumberModel(
            ProfileConfig.DEFAULT_PNC_PORT,
            MIN_PORT_NUMBER,
            MAX_PORT_NUMBER,
            1);
        pncPortSpinner = new JSpinner(pncPortNumberModel);
        // The "#" pattern shows the port without grouping separators, e.g. 44500 rather than
        // "44,500".
        pncPortSpinner.setEditor(new JSpinner.NumberEditor(pncPortSpinner, "#"));
        // Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the spinner
        // when space is short.
        pncPortSpinner.setMinimumSize(pncPortSpinner.getPreferredSize());

        JFormattedTextField tf = ((JSpinner.DefaultEditor) pncPortSpinner.getEditor()).getTextField();

        // The cast relies on the number editor's formatter being a DefaultFormatter subclass.
        // Committing on every valid edit updates the value, and so the listener, while typing, not
        // only on Enter or focus loss.
        DefaultFormatter formatter = (DefaultFormatter) tf.getFormatter();
        // This will enable us to get valid values when using up down arrows
        formatter.setCommitsOnValidEdit(true);

        columnPanel.add(pncPortSpinner, BorderLayout.SOUTH);
        add(columnPanel, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 8;
        gbc.gridy = 1;
        gbc.gridheight = 2;
        add(new JLabel(ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/arrow_left_green.png")), gbc);

        gbc.gridheight = 1;

        gbc.gridx = 9;
        gbc.gridy = 1;
        serverLabel = new JLabel(SERVERNORMALICON);
        add(serverLabel, gbc);

        gbc.gridx = 9;
        gbc.gridy = 2;
        add(new JLabel(RESOURCELOADER.getString("ServerLabelText")), gbc);

        clientSideIPAddressCombo.requestFocus();
    }

    /** Sets combo box content with the given list of addresses
     *
     * @param ips list of IP addresses to add to the combo box
     */
    public final void setServerIPAddresses(final Collection<InetAddress> ips) {

        // Both combos are cleared first, so repeated calls replace the entries instead of
        // appending duplicates.
        clientSideIPAddressCombo.removeAllItems();
        pncIPAddressCombo.removeAllItems();

        boolean ipv4available = false, ipv6available = false;

        for (InetAddress ia : ips) {
            if (InetAddressUtils.isIPv4Address(ia) && !ipv4available) {
                ipv4available = true;
                clientSideIPAddressCombo.addItem(ALL_AVAILABLE_IP4_ENTRY_TEXT);
                pncIPAddressCombo.addItem(ALL_AVAILABLE_IP4_ENTRY_TEXT);
            } else if (InetAddressUtils.isIPv6Address(ia) && !ipv6available) {
                ipv6available = true;
                clientSideIPAddressCombo.addItem(ALL_AVAILABLE_IP6_ENTRY_TEXT);
                pncIPAddressCombo.addItem(ALL_AVAILABLE_IP6_ENTRY_TEXT);
            }

            // The combined entry is added once both families have appeared; nothing more can be
            // added, so the scan stops.
            if (ipv4available && ipv6available) {
                clientSideIPAddressCombo.addItem(ALL_AVAILABLE_ENTRY_TEXT);
                pncIPAddressCombo.addItem(ALL_AVAILABLE_ENTRY_TEXT);
                break;
            }
        }

        // Both combos always get identical items in identical order.
        for (InetAddress ia : ips) {
            String hostAddress = ia.getHostAddress();
            clientSideIPAddressCombo.addItem(hostAddress);
            pncIPAddressCombo.addItem(hostAddress);
        }
    }

    /** Sets PNC Port value
     *
     * @param port the port value
     */
    public void setPNCPort(final int port) {
        // If the spinner listener is attached (a profile is set), this also writes the port into
        // that profile.
        pncPortSpinner.setValue(port);
    }

    /** Switches all the controls into read only mode */
    public void setReadOnly(boolean ro) {
        clientSideIPAddressCombo.setEnabled(!ro);
        pncIPAddressCombo.setEnabled(!ro);
        pncPortSpinner.setEnabled(!ro);
    }

    @Override
    public void proxyChanged(ProfileProxy p) {
    }

    /**
     * Updates the client and server icons according to the status of the current profile
     */
    public void setStatus() {
        // Arrays are indexed by ServerStatus.Status ordinal, so their order must match the
        // declaration order of that enum's constants.
        Icon[] clientIcons = {CLIENTINACTIVEICON, CLIENTNORMALICON, CLIENTWARNINGICON, CLIENTERRORICON};
        Icon[] serverIcons = {SERVERINACTIVEICON, SERVERNORMALICON, SERVERWARNINGICON,  SERVERERRORICON};

        if (profile != null) {
            ServerStatus.Status siteStatus = serverStatus.getProfileSiteStatus(profile);
            ServerStatus.Status pncStatus = serverStatus.getProfilePncStatus(profile);
            clientLabel.setIcon(clientIcons[siteStatus.ordinal()]);
            serverLabel.setIcon(serverIcons[pncStatus.ordinal()]);
        }
    }

    @Override
    public boolean comitProxyChangesRequested(ProfileProxy profileProxy) {

        boolean result = true;

        // Uniqueness of the server listener is checked only when the IP address or the port
        // changed. If both changed, focus goes to the IP combo.
        boolean pncIPChanged = profileProxy.hasChanged(ProfileChangeType.PncIPAddress);
        boolean portChanged = profileProxy.hasChanged(ProfileChangeType.PncPort);
        // A duplicate server IP address and port is a hard error. A duplicate client address is
        // only a warning the user may accept.
        if ((pncIPChanged || portChanged) && !profileChangeManager.isServerListenerDefinitionUnique(profileProxy)) {
            // changes to a server endpoint don't appear to be valid
            ProfileConfig config = profileProxy.getProfileConfig();
            showError(String.format(PNC_LISTEN_ADDRESS_IN_USE_FORMAT_STRING, config.getPNCIPAddress(), config.getPNCPort()));
            if (pncIPChanged) {
                pncIPAddressCombo.requestFocus();
            } else {
                pncPortSpinner.requestFocus();
            }
            result = false;
        } else {
            // server listener details OK. Check the site listener details for a potential conflict if the address has changed
            if (profileProxy.hasChanged(ProfileChangeType.ClientIPAddress) &&
                !profileChangeManager.isClientListenerAddressUnique(profileProxy))
            {
                // Anything but Yes, including No, Cancel or closing the dialog, rejects the
                // change.
                if (JOptionPane.showConfirmDialog(owner, RESOURCELOADER.getString("ClientIPAddressInUseConfirmationMessage"),
                        RESOURCELOADER.getString("ClientIPAddressInUseMessageBoxTitle"), JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                    result = false;
                    clientSideIPAddressCombo.requestFocus();
                }
            }
        }

        // The update is sent only after validation passes. An IOException turns the result into
        // false and is both logged and shown to the user.
        if (result) { // site change details are OK
            try {
                serverConfig.updateProfile(profileProxy);
            } catch (IOException e) {
                result = false;
                LOGGER.error("Profile update failed", e);
                showError(String.format(RESOURCELOADER.getString("UpdateProfileFailureErrorMessage"), e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Performs any test required for validation check
     *
     * @return true if validation was passed, false otherwise
     */
    public boolean performValidationCheck() {

        boolean result;

        // The assignments inside the conditions keep each check's outcome in result, which is
        // returned as is.
        if (result = profileChangeManager.isServerListenerDefinitionUnique(getPNCIPAddress(), getPNCPort())) {
            if (result = profileChangeManager.isClientListenerAddressUnique(getClientSideIPAddress())) {

            } else {
                if (JOptionPane.showConfirmDialog(owner, RESOURCELOADER.getString("ClientIPAddressInUseConfirmationMessage"),
                        RESOURCELOADER.getString("ClientIPAddressInUseMessageBoxTitle"), JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
                    result = true;
                } else {
                    result = false;
                    clientSideIPAddressCombo.requestFocus();
                }
            }
        } else {
            // On a server listener conflict, focus always goes to the IP combo, even if only the
            // port collides.
            showError(String.format(PNC_LISTEN_ADDRESS_IN_USE_FORMAT_STRING, getPNCIPAddress(), getPNCPort()));
            pncIPAddressCombo.requestFocus();
        }

        return result;
    }

    /**
     * Displays an error to the user.
     *
     * @param text error text.
     */
    protected void showError(final String text) {
        JOptionPane.showMessageDialog(owner, text,
                RESOURCELOADER.getString("ErrorMessageBoxTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /** Get the IP address from the PNC IP address combo control
     *
     * @return the value from the PNC IP Address
     */
    public String getPNCIPAddress() {
        // Requires a selected item; an empty combo has none.
        return convertEntryText(pncIPAddressCombo.getSelectedItem().toString());
    }

    /** Get the IP address from the Site IP address combo control
     *
     * @return the value from the Site IP address
     */
    public String getClientSideIPAddress() {
        return convertEntryText(clientSideIPAddressCombo.getSelectedItem().toString());
    }

    /** Assistant function for getXXXIPAddress functions above. */
    private String convertEntryText(final String aText) {

        // Inverse of convertTag: localized wildcard texts become the stored tags, e.g. the
        // all-IPv4 text becomes "AllIPv4". Plain addresses pass through unchanged.
        if (aText.equals(ALL_AVAILABLE_IP4_ENTRY_TEXT)) {
            return "AllIPv4";
        } else if (aText.equals(ALL_AVAILABLE_IP6_ENTRY_TEXT)) {
            return "AllIPv6";
        } else if (aText.equals(ALL_AVAILABLE_ENTRY_TEXT)) {
            return "All";
        }
        return aText;
    }

    /** Get the Port value from the PNC Port spinner control
     *
     * @return the value from the Port spinner
     */
    public int getPNCPort() {
        // The model was built from int values, so the value is an Integer.
        return (Integer) pncPortSpinner.getValue();
    }

    /** Changes active Profile attached to the dialog
     *
     * @param p new active Profile
     */
    public void setProfile(Profile p) {
        // The field is assigned before the listeners change, so the listeners never see the
        // previous profile.
        profile = p;
        if (p == null) {
            // Listeners are detached before resetting the selection, because they would otherwise
            // write into profile, which is now null.
            pncIPAddressCombo.removeItemListener(pncIPAddressChangeHandler);
            pncIPAddressCombo.setSelectedItem(ALL_AVAILABLE_IP4_ENTRY_TEXT);

            clientSideIPAddressCombo.removeItemListener(clientIPAddressChangeHandler);
            clientSideIPAddressCombo.setSelectedItem(ALL_AVAILABLE_IP4_ENTRY_TEXT);

            pncPortSpinner.removeChangeListener(pncPortSpinnerChangeListener);

            profileChangeManager.removeProxyChangeListener(this);
        } else {
            // Values are loaded while listeners are detached, so loading does not write back into
            // the config. Listeners are added on every non-null call and removed only on a null
            // call, so passing null between profiles keeps one registration of each.
            ProfileConfig config = p.getProfileConfig();

            pncPortSpinner.setValue(config.getPNCPort());
            String pncIP = config.getPNCIPAddress();
            // An uneditable JComboBox ignores an item that is not in its list, so a stored address
            // missing from the current addresses leaves the previous selection in place.
            pncIPAddressCombo.setSelectedItem(convertTag(pncIP));
            String clientIP = config.getClientIPAddress();
            clientSideIPAddressCombo.setSelectedItem(convertTag(clientIP));
            pncIPAddressCombo.addItemListener(pncIPAddressChangeHandler);
            clientSideIPAddressCombo.addItemListener(clientIPAddressChangeHandler);
            pncPortSpinner.addChangeListener(pncPortSpinnerChangeListener);
            profileChangeManager.addProxyChangeListener(this);
            // Needs serverStatus from the four-argument constructor.
            setStatus();
        }
    }

    /**
     * Some IP Address related control values have to be manipulated according to their type.
     * This method simply converts a tag to the appropriate item text.
     *
     * @param text the tag to be converted
     * @return the converted string
     */
    private String convertTag(String text) {
        // text must be non-null. Stored tags "AllIPv4", "AllIPv6" and "All" become the localized
        // entry texts; anything else is treated as a literal address.
        String result;
        if (text.equals("AllIPv4")) {
            result = ALL_AVAILABLE_IP4_ENTRY_TEXT;
        } else if (text.equals("AllIPv6")) {
            result = ALL_AVAILABLE_IP6_ENTRY_TEXT;
        } else if (text.equals("All")) {
            result = ALL_AVAILABLE_ENTRY_TEXT;
        } else {
            result = text;
        }
        return result;
    }

    /** Internal ChangeListener for PNC IP address combo box */
    private class PNCIPAddressChangeHandler implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent stateChangeEvent) {
            // A selection change also fires DESELECTED for the old item; only SELECTED is handled,
            // so each change is written once.
            if (stateChangeEvent.getStateChange() == ItemEvent.SELECTED) {
                profile.getProfileConfig().setPNCIPAddress(getPNCIPAddress());
            }
        }
    }

    /** Internal ChangeListener for Internal IP address combo box */
    private class ClientSideIPAddressChangeHandler implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent itemEvent) {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                profile.getProfileConfig().setClientIPAddress(getClientSideIPAddress());
            }
        }
    }

    /** Internal ChangeListener for Port spinner */
    private class PncPortSpinnerChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent changeEvent) {
            // Fires for every committed value, including each valid keystroke in the text field.
            profile.getProfileConfig().setPNCPort((Integer) pncPortSpinner.getValue());
        }
    }

}
