package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.WizardDialog;
import com.seltavio.common.gui.WizardPage;
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

/**
 * Wizard page where the user enters a name for a new profile. Next is enabled only for a non-blank
 * name, and the page never offers Finish.
 */
public class ProfileNameWizardPage extends JPanel implements WizardPage
{
    //= CLASS VARIABLES ==========================================================

    private static final long serialVersionUID = 1L;

    //
    // default resource loader and resources
    //
    private static final ResourceLoader RESOURCELOADER = new ResourceLoader(ProfileNameWizardPage.class);

    private static final String TITLE_STRING = RESOURCELOADER.getString("PageTitle");
    private static final String OUTLINE_TEXT = RESOURCELOADER.getString("OutlineText");

    private static final String PROFILE_NAME_IN_USE_FORMAT_STRING = RESOURCELOADER.getString("ProfileNameInUseMessageFormatString");

    //
    // text field for entering profile names
    //
    private static final int PROFILE_NAME_FIELD_DEFAULT_LENGTH = 25;

    //
    // default padding values for GridBag layout
    //
    private static final int TOP_PADDING = 20;
    /**
     * HORZ_PADDING is the outer left margin before the label and the right margin after the field.
     * LEFT_PADDING is the smaller gap between the label and the field.
     */
    private static final int HORZ_PADDING = 10;
    private static final int LEFT_PADDING = 5;

    //= INSTANCE VARIABLES =======================================================


    private JTextField profileNameField;

    //
    // reference to the parent JDialog
    //
    private WizardDialog parentWizardDialog;

    //
    // used to check that the entered profile name is unique
    //
    private final transient ProfileChangeManager profileChangeManager;


    //= CONSTRUCTORS =============================================================

    public ProfileNameWizardPage(final ProfileChangeManager profileChangeManager)
    {
        super();

        this.profileChangeManager = profileChangeManager;

        init();
    }

    //= INSTANCE METHODS =========================================================
    protected final void init()
    {
        GridBagConstraints constraints;
        JLabel profileNameLabel;

        //
        // layout the GUI components
        //
        setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(TOP_PADDING, HORZ_PADDING, 0, 0);

        profileNameLabel = new JLabel(RESOURCELOADER.getString("ProfileNameLabel.Title"));
        // JLabel takes the mnemonic as a char, so the key stroke's key char is used here.
        profileNameLabel.setDisplayedMnemonic(
            RESOURCELOADER.getKeyStroke("ProfileNameLabel.Mnemonic").getKeyChar());
        add(profileNameLabel, constraints);

        // REMAINDER makes the text field the last cell in the label's row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(TOP_PADDING, LEFT_PADDING, 0, HORZ_PADDING);
        this.profileNameField = new JTextField(
            RESOURCELOADER.getInteger("ProfileNameFieldLengthInChars", PROFILE_NAME_FIELD_DEFAULT_LENGTH));

        // prevent typing of invalid filesystem characters
        ((AbstractDocument) this.profileNameField.getDocument()).setDocumentFilter(new ProfileNameDocumentFilter(ProfileConfig.MAX_PROFILE_NAME_LENGTH));

        // listen for any edits to the profile name
        this.profileNameField.getDocument().addDocumentListener(new TextFieldChangeHandler());

        add(this.profileNameField, constraints);

        profileNameLabel.setLabelFor(this.profileNameField);
    }

    /** convenience method for getting the profile name */
    public String getProfileName()
    {
        // The name is always trimmed, so "  abc " gives "abc" and an all-blank entry gives "",
        // which keeps Next disabled.
        return this.profileNameField.getText() == null ? "" : this.profileNameField.getText().trim();
    }


    //= INTERFACE IMPLEMENTATIONS ================================================

    public Component getPageComponent()
    {
        return this;
    }

    public String getTitle()
    {
        return TITLE_STRING;
    }

    public String getOutlineText()
    {
        return OUTLINE_TEXT;
    }

    /**
     * Finishing is never allowed from this page, so the user must move on with Next.
     */
    public boolean canFinish()
    {
        return false;
    }

    /**
     * Uniqueness is checked against the trimmed name. On a duplicate, the error names the entered
     * text and focus returns to the field so it can be corrected.
     */
    public void validate(WizardPage.ValidationResult result)
    {
        final boolean profileNameUnique =
                this.profileChangeManager.isProfileNameUnique(this.getProfileName());

        // set the error message and move the focus to the
        // profile name field if a duplicate profile name has been entered
        if (! profileNameUnique)
        {
            result.setErrorMessage(String.format(PROFILE_NAME_IN_USE_FORMAT_STRING, this.getProfileName()));
            this.profileNameField.requestFocus();
        }

        result.setValid(profileNameUnique);

        if( profileNameUnique )
        {
            // Writes the trimmed name back so the field shows exactly the name that was checked.
            // This edit fires the document listener, which runs enableButtons again.
            profileNameField.setText( getProfileName() );
        }
    }

    public void init(WizardDialog wizardDialog)
    {
        // remember the parent dialog
        this.parentWizardDialog = wizardDialog;

        // Sets Next from any text already in the field, for example when the page is shown again.
        this.enableButtons();

        // put the focus in the profile name field
        this.profileNameField.requestFocus();
    }

    /** enables the buttons on the dialog when the user enters some text
     * into the text field */
    protected void enableButtons()
    {
        // Every document edit calls this method, so the field must not be edited before
        // init(WizardDialog) has set the parent dialog.
        final boolean enableNext =
                getProfileName().length() >= 1;

        this.parentWizardDialog.enableNextButton(enableNext);
        this.parentWizardDialog.enableFinishButton(false);
    }

    //= INNER CLASSES ============================================================

    /** listener/handler class */
    private class TextFieldChangeHandler implements DocumentListener
    {
        public void changedUpdate(final DocumentEvent event)
        {
            ProfileNameWizardPage.this.enableButtons();
        }

        public void insertUpdate(final DocumentEvent event)
        {
            ProfileNameWizardPage.this.enableButtons();
        }

        public void removeUpdate(final DocumentEvent event)
        {
            ProfileNameWizardPage.this.enableButtons();
        }
    }

    public String getHelpTopicString()
    {
        return "New_Profile_Wizard_Profile_name";
    }

    public boolean isHelpEnabled()
    {
        return true;
    }
}
