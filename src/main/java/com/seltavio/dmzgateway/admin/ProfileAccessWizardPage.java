package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.WizardDialog;
import com.seltavio.common.gui.WizardPage;

import java.awt.Component;
import java.awt.Frame;

/**
 * ProfileAccessWizardPage is the wizard page used for configuration
 * of the Peer Server access policy of a DMZ Gateway Profile.
 */
public class ProfileAccessWizardPage extends ProfileAccessPanel implements WizardPage {
    
    private static final long serialVersionUID = 1L;
    private static final ResourceLoader RESOURCELOADER = new ResourceLoader(ProfileAccessWizardPage.class);
    /**
     * Title and outline text are looked up once for the class.
     */
    private static final String TITLE_STRING = RESOURCELOADER.getString("PageTitle");
    private static final String OUTLINE_TEXT = RESOURCELOADER.getString("OutlineText");

    public ProfileAccessWizardPage(Frame owner) {
        super(owner);
    }
    
    /**
     * Called to do any validation on the page
     * to make sure the page has valid data
     * @param result the validation result
     */
    public void validate(ValidationResult result) {
        // Since these fields all have default values with should always be non-null, there
        // shouldn't be any problem with valid entries in this page.
    }

    /**
     * @param parent the wizard dialog containing this page
     */
    public void init(WizardDialog parent) {
    }
    
    /**
     * @return Component the Swing component to be used
     */
    public Component getPageComponent() {
        // The panel itself is the page, so the policy edited here is what the wizard reads through
        // getAccessPolicy.
        return this;
    }
    
    /**
     * @return String title of the page
     */
    public String getTitle() {
        return TITLE_STRING;
    }
    
    /**
     * @return String outline text of the page to be included
     * in a dialog outline frame
     */
    public String getOutlineText() {
        return OUTLINE_TEXT;
    }
    
    /**
     * @return boolean whether the wizard can be finished from this page
     */
    public boolean canFinish() {
        // The wizard can always finish from this page, whatever exceptions are entered. validate
        // adds nothing to the result.
        return true;
    }

    /* (non-Javadoc)
     * @see com.seltavio.common.gui.WizardPage#getHelpTopicString()
     */
    public String getHelpTopicString() {
        // This is a fixed topic id for this page's help. It must match an id known to the wizard's
        // help broker.
        return "New_Profile_Wizard_Peer_Server_Access";
    }

    /* (non-Javadoc)
     * @see com.seltavio.common.gui.WizardPage#isHelpEnabled()
     */
    public boolean isHelpEnabled() {
        return true;
    }
}
