/*
 * Builds the three-page wizard that creates a new profile: a name page, a configuration page and
 * an access page, added in that order. When the user finishes, onFinish reads the values from all
 * three pages into one ProfileConfig, wraps it in a Profile and sends it through the ServerProxy.
 * If that call throws an IOException, the failure is logged and shown to the user in an error box,
 * and the method returns false.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.WizardDialog;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>NewProfileWizard</code> class implements the UI for
 * adding a new profile to the configuration.
 */
public class NewProfileWizard extends WizardDialog {


	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(NewProfileWizard.class);

	/**
	 * Transient and built again per instance. It supplies the title and the error box texts from
	 * the resources tied to this class.
	 */
	private final transient ResourceLoader resourceLoader = new ResourceLoader(NewProfileWizard.class);

	private final ProfileNameWizardPage generalPropertyPage;

	private final ProfileConfigurationWizardPage configPropertyPage;

	private final ProfileAccessWizardPage accessPropertyPage;

	/**
	 * The target of addProfile in onFinish. It is marked transient, so it is not part of the
	 * dialog's serialized state.
	 */
	private final transient ServerProxy serverConfig;

	/**
	 * Constructs a new <code>NewProfileWizard</code> object.
	 * 
	 * @param owner the <code>Frame</code> which owns this dialog.
	 * @param changeManager the Profile change Manager.
	 * @param serverConfig the server configuration for this wizard
	 * @param hostAddresses addresses of the associated DMZ GW host
	 */
	public NewProfileWizard(
			final Frame owner, 
			final ProfileChangeManager changeManager, 
			final ServerProxy serverConfig,
			final Collection<InetAddress> hostAddresses) 
	{
		super(owner);
		this.serverConfig = serverConfig;
		setTitle(resourceLoader.getString("Title"));
		// The pages are kept in fields as well as added to the wizard, because onFinish reads
		// their values directly once the user finishes.
		generalPropertyPage = new ProfileNameWizardPage(changeManager);
		addPage(generalPropertyPage);
		// The configuration page gets the owner frame, the change manager and the host addresses.
		// The access page only needs the owner frame for the dialogs it opens.
		configPropertyPage = new ProfileConfigurationWizardPage(owner, changeManager, hostAddresses);
		addPage(configPropertyPage);
		accessPropertyPage = new ProfileAccessWizardPage(owner);
		addPage(accessPropertyPage);

		// Help comes from the shared admin instance's help broker, and is then switched on for the
		// whole dialog.
		setHelpBroker(DMZGatewayAdminInstance.getInstance().getHelpBroker());
		enableHelp(true);
	}


	@Override
	protected boolean onFinish() {
		boolean success = true;

		// Every setting is read at finish time, so the config reflects whatever each page holds at
		// that moment.
		final ProfileConfig config = new ProfileConfig();
		config.setProfileName(generalPropertyPage.getProfileName());
		config.setPNCIPAddress(configPropertyPage.getPNCIPAddress());
		config.setPNCPort(configPropertyPage.getPNCPort());
		config.setClientIPAddress(configPropertyPage.getClientSideIPAddress());
		config.setPNCAccessPolicy(accessPropertyPage.getAccessPolicy());

		final Profile profile = new Profile();
		profile.setProfileConfig(config);
		try {
			// This is the only step that can fail. Until it succeeds, success stays true.
			serverConfig.addProfile(profile);
		}
		catch (IOException e) {
			success = false;
			LOGGER.error("Add profile failure", e);
			final String errorMessage = resourceLoader.getString("AddProfileFailureErrorMessage");
			final String errorBoxTitle = resourceLoader.getString("AddProfileFailureErrorMessageBoxTitle");
			// The resource message is used as a format string, and the exception text fills its
			// placeholder.
			JOptionPane.showMessageDialog(this,
					String.format(errorMessage, e.getMessage()), 
					errorBoxTitle, 
					JOptionPane.ERROR_MESSAGE);
		}

		// Returns false only when addProfile threw an IOException, so the wizard can tell that the
		// profile was not added.
		return success;
	}


}
