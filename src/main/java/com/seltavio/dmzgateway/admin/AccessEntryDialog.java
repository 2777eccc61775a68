/*
 * Dialog in which the administrator types one IP address, range or mask for an access policy. The
 * two-argument constructor adds a new entry and the three-argument one edits an existing entry.
 * init builds the field and help button and pre-fills the field when editing; onOk validates the
 * text and only then stores it and hands on to the base dialog's OK handling. After OK, mask
 * returns the trimmed text as typed and filter returns the parsed filter, which for short IPv4
 * input is padded with leading zero parts.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.AbstractDialog;
import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.net.InetAddressFilter;
import com.seltavio.common.net.InetAddressFilterFactory;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/**
 * Dialog for allowing the administrator to enter or edit IP address, IP address range or IP address
 * mask.
 */
public class AccessEntryDialog extends AbstractDialog {
  private static final long serialVersionUID = 1L;
  private static final int DEFAULT_MASK_FIELD_LENGTH = 39;
  private static ResourceLoader resourceLoader = new ResourceLoader(AccessEntryDialog.class);
  private final transient NetworkAccessPolicy accessPolicy;
  private JTextField maskField; // IP Address Mask
  /**
   * The entry being edited, null for a new entry; after OK it holds the accepted trimmed text.
   */
  private String mask;
  /**
   * Set only when validation passes. It can hold the padded form of the address while mask keeps
   * the typed text.
   */
  private transient InetAddressFilterIfc filter;

  public AccessEntryDialog(Frame pParent, NetworkAccessPolicy pAccessPolicy) {
    super(pParent, resourceLoader.getString("NewEntryTitle"), VERTICAL_BUTTON_PLACEMENT);
    accessPolicy = pAccessPolicy;
  }

  public AccessEntryDialog(Frame pParent, NetworkAccessPolicy pAccessPolicy, String pMask) {
    super(pParent, resourceLoader.getString("EditEntryTitle"), VERTICAL_BUTTON_PLACEMENT);
    accessPolicy = pAccessPolicy;
    mask = pMask;
  }

  public String mask() {
    return mask;
  }

  public InetAddressFilterIfc filter() {
    return filter;
  }

  protected void onOk() {
    if (validateMask()) {
      // The field is read again only after validation succeeds, so a failed OK leaves mask at its
      // previous value.
      mask = maskField.getText().trim();
      super.onOk();
    }
  }

  protected boolean validateMask() {
    boolean result = true;

    String maskFieldText = maskField.getText();

    String iPv4Mask = maskFieldText == null ? "" : maskFieldText.trim();

    if (iPv4Mask.length() == 0) {
      showMessage("BlankEntryErrorMessage");
      result = false;
    } else {
      // This parse only decides validity; a null result rejects the text. Text that parses to the
      // same filter as the entry being edited skips the duplicate check, so re-saving an unchanged
      // entry is not rejected as a duplicate of itself.
      InetAddressFilter ipFilter = InetAddressFilter.createFilter(iPv4Mask);
      if (ipFilter == null) {
        showMessage("InvalidEntryErrorMessage");
        maskField.selectAll();
        result = false;
      } else if ((ipFilter.compareTo(InetAddressFilter.createFilter(mask)) != 0) && accessPolicy
          .isDuplicateActiveException(iPv4Mask)) {
        showMessage("EntryAlreadyExistsErrorMessage");
        maskField.selectAll();
        result = false;
      } else {
        filter = InetAddressFilterFactory.createFilter(iPv4Mask);
        // Padding applies only to text with no colon and fewer than four dot-separated parts, so
        // IPv6 forms and full IPv4 forms are left unchanged.
        int subStrCount = filter.toString().split("\\.").length;
        if ((subStrCount < 4) && !filter.toString().contains(":")) {
          result = extendIPv4Address();
        }
      }
    }

    // Each failure path returns focus to the field so the entry can be corrected.
    if (!result) {
      maskField.requestFocus();
    }

    return result;
  }

  protected boolean extendIPv4Address() {
    StringBuffer buildAddress = new StringBuffer(filter.toString());

    int subStrCount = filter.toString().split("\\.").length;

    for (int i = subStrCount; i < 4; i++) {
      buildAddress.insert(0, "0.");
    }

    filter = InetAddressFilterFactory.createFilter(buildAddress.toString());

    // If the factory cannot parse the padded text, validation fails.
    return filter != null;
  }

  protected void showMessage(String pResourceName) {
    JOptionPane.showMessageDialog(this, resourceLoader.getString(pResourceName),
        resourceLoader.getString("ErrorMessageBoxTitle"), JOptionPane.ERROR_MESSAGE);
  }

  protected void init() {
    // Add the Help button.
    JButton helpButton = resourceLoader.createButton("HelpButton");
    addButton(helpButton);
    // CSH
    CSH.setHelpIDString(helpButton, "IP_Address_Mask");
    CSH.DisplayHelpFromSource actionHelp =
        new CSH.DisplayHelpFromSource(DMZGatewayAdminInstance.getInstance().getHelpBroker());
    helpButton.addActionListener(actionHelp);
    // end CSH

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.NORTH;

    JLabel ipLabel = new JLabel(resourceLoader.getString("IPMaskField.Title"));
    ipLabel.setDisplayedMnemonic(resourceLoader.getKeyStroke("IPMaskField.Mnemonic").getKeyCode());
    topPanel.add(ipLabel, constraints);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    maskField =
        new JTextField(resourceLoader.getInteger("IPMaskField.Length", DEFAULT_MASK_FIELD_LENGTH));
    ((AbstractDocument) maskField.getDocument())
        .setDocumentFilter(new InetAddressFilterDocumentFilter());
    constraints.insets = new Insets(0, 5, 0, 10);
    topPanel.add(maskField, constraints);
    ipLabel.setLabelFor(maskField);
    // The field is pre-filled only when editing, where mask was given to the constructor.
    if (mask != null) {
      maskField.setText(mask);
    }
    getContentPanel().add(topPanel, BorderLayout.NORTH);
  }

}
