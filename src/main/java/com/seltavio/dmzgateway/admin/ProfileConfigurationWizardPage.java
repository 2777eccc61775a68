package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.WizardDialog;
import com.seltavio.common.gui.WizardPage;
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.profile.ProfileProxy;

import java.awt.Component;
import java.awt.Frame;
import java.net.InetAddress;
import java.util.Collection;

/**
 * Wizard page for Profile configuration
 */
public class ProfileConfigurationWizardPage extends ProfileConfigPanel implements WizardPage {

	/** Serialization id */
	private static final long serialVersionUID = 1L;
	/** Loader */
	private static final ResourceLoader RESOURCELOADER = new ResourceLoader(ProfileConfigurationWizardPage.class);

	/** Wizard page title */
	private static final String TITLE_STRING = RESOURCELOADER.getString("PageTitle");
	/** Wizard page outline */
	private static final String OUTLINE_TEXT = RESOURCELOADER.getString("OutlineText");

	/** Constructor
	 * 
	 * @param owner parent {@link Frame window}
	 * @param profileChangeManager  profileChangeManager
	 * @param ips list of IP addresses to add to the combo boxes
	 */
	public ProfileConfigurationWizardPage(final Frame owner, final ProfileChangeManager profileChangeManager, 
			final Collection<InetAddress> ips) {
		// Uses the two-argument constructor, so this page has no server proxy or status.
		super(owner, profileChangeManager);
		//needs to set addresses and port
		//ui elements will be manipulated here during NEW profile
		setServerIPAddresses(ips);
		// Runs before any profile is set, so no listener writes the port anywhere.
		setPNCPort(generateUniquePncPortNumber(profileChangeManager));// set a unique port number
	}

	@Override
    public void validate(ValidationResult vr) {
    	// Validation may show error or confirmation dialogs before returning.
    	vr.setValid(performValidationCheck());	
    }

    @Override
    public Component getPageComponent() {
    	return this;
    }

    @Override
    public void init(WizardDialog wizardDialog) {
    }

    @Override
    public String getTitle() {
    	return TITLE_STRING;
    }

    @Override
    public String getOutlineText() {
    	return OUTLINE_TEXT;
    }

    @Override
    public boolean canFinish() {
		// Finishing is always allowed from this page.
		return true;
	}

	@Override
	public String getHelpTopicString() {
		return "New_Profile_Wizard_Configuration";
	}

	@Override
	public boolean isHelpEnabled() {
		return true;
	}


	/**
	 * Retrieves list of profiles from profileChangeManager and finds the first unique port number from the top range. 
	 * @param profileChangeManager profile management class
	 * @return new port number
	 */
	protected final int generateUniquePncPortNumber(final ProfileChangeManager profileChangeManager) {

		// Normally one above the highest existing port, e.g. ports 44500 and 44502 give 44503.
		// With no profiles the result is 1.
		int newPortNumber;
		int numOfAttempts = 0;
		int maxPortExisting = 0;

		// determine the maximum port number already set
		for (ProfileProxy profileProxy : profileChangeManager.profiles()) {
			int profilePort = profileProxy.getProfileConfig().getPNCPort();	            	
			// derive a port number up from the highest number
			if (profilePort > maxPortExisting) {
				maxPortExisting = profilePort;
			}
		}
		newPortNumber = maxPortExisting + 1;
		// Only when 65535 is already taken is the range scanned from 1 for the first unused port,
		// e.g. ports {65535, 1, 2} give 3.
		if (newPortNumber > MAX_PORT_NUMBER) {
            /* no ports are available in range for 
               derive port numbers from start range and find first one not in use */
			newPortNumber = 0;
			boolean portInUse;
			do {
				portInUse = false;
				// wrap around and start again
				newPortNumber++;
				for (ProfileProxy profileProxy : profileChangeManager.profiles()) {
					if (newPortNumber == profileProxy.getProfileConfig().getPNCPort()) {
						portInUse = true;
						break; //for
					}
				}
			} while (portInUse && newPortNumber < MAX_PORT_NUMBER);
			// Still in use means every port up to 65535 was taken; 44500 is returned even though
			// it conflicts.
			if (portInUse) {
				/* no ports are available -
				   pick an arbitrary number for port so that the configuration panel can proceed;
				   the user will need to change port number if there is a conflict */
				return ProfileConfig.DEFAULT_PNC_PORT;
			}
		}
		return newPortNumber;
	}

}
