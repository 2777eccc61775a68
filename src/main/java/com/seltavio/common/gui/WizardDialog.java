/*
 * A multi-step dialog that shows one page component at a time in a card layout, under a title
 * line, beside a step outline on the left and above a row of Back, Next, Finish, Cancel and Help
 * buttons. Pages are registered with addPage before showModal, which builds one outline row per
 * page and displays the first page. The button handlers move displayedPage, call setPage to
 * refresh the outline highlight, title and button states, then flip the card. Next and Finish act
 * only after the current page validates. The page list, stepList, displayedPage and lastPage are
 * shared state, indexed alike.
 */
package com.seltavio.common.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

/**
 * A wizard dialog.
 */
public class WizardDialog extends AbstractDialog {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the button labels and texts looked up by key, such as "BackButton" or
	 * "ErrorMessageBoxTitle".
	 */
	private final transient ResourceLoader resourceLoader = new ResourceLoader(WizardDialog.class);
	
	private final CardLayout cardLayout = new CardLayout();
	/**
	 * Fraction of the content panel's preferred width given to the outline panel, so 800 pixels of
	 * content gives a 200 pixel outline.
	 */
	private static final float OUTLINE_PANEL_SIZE_PERCENTAGE = 0.25f;
	private static final int OUTLINE_PANEL_BORDER_WIDTH = 4;
	
	private JPanel contentPanel;
	private JPanel buttonPanel;
	private JPanel outlinePanel;
    private JPanel outerButtonPanel;
	private JLabel subtitleLabel;
	private HorizontalDivider divider;
	
	private JButton backButton;
	private JButton nextButton;
	private JButton finishButton;
	private JButton helpButton;
	
	/**
	 * Index into both the page list and stepList of the page on screen; lastPage is the step
	 * highlighted before it, or -1 before the first setPage so that nothing is deselected.
	 */
	private int displayedPage;
	private int lastPage;
	private List<WizardPage> pages;
	private List<OutlineStepPanel> stepList;
	/**
	 * Counter for card names; it only grows, so a page removed and added again gets a new name.
	 */
	private long nextPageId;
	
	private static final Icon SELECTEDICON   = ResourceLoader.loadIcon("com/seltavio/common/gui/resultset_next.png");
	private static final Icon UNSELECTEDICON = ResourceLoader.loadIcon("com/seltavio/common/gui/empty.png");

    /**
     * Kept as fields because createOutlinePanel starts these groups and showModal appends one step
     * row per page before installing them.
     */
    private transient ParallelGroup horizontalGroup;
    private transient SequentialGroup verticalGroup;
    private transient GroupLayout groupLayout;

	/**
	 * Read by showModal to decide whether the help button is shown at all; each page can still
	 * disable it.
	 */
	private boolean helpEnabled;
	
	/**
	 * Construct the instance.
	 * @param parent the parent frame for the dialog
	 */
	public WizardDialog(Frame parent) {
		super(parent, NO_OK_AND_CANCEL_BUTTONS);
		this.setResizable(true);
		this.createPanels();
        this.pack();
	}
	
	@Override
    public void setBackground(Color color) {
        // The null check covers calls made before createPanels has built the panels.
        super.setBackground(color);
        if (buttonPanel != null) {
            buttonPanel.setBackground(color);
            contentPanel.setBackground(color);
            outerButtonPanel.setBackground(color);
            divider.setBackground(color);
        }
    }
	
	/**
	 * Final because the constructor calls it. The cancel button is not kept in a field, and the
	 * help button gets its listener only from setHelpBroker.
	 */
	protected final void createPanels() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        subtitleLabel = new JLabel();
        headerPanel.add(subtitleLabel, BorderLayout.CENTER);
        headerPanel.add(new HorizontalDivider(), BorderLayout.SOUTH);
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        
        this.contentPanel = new JPanel();
        // Cards are added in addPage order, so CardLayout's next and previous follow the order of
        // the page list.
        this.contentPanel.setLayout(this.cardLayout);
        this.getContentPane().setLayout(new BorderLayout());
        mainPanel.add(this.contentPanel, BorderLayout.CENTER);
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        this.buttonPanel = new JPanel();
        this.buttonPanel.setOpaque(false);       
        this.buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        this.backButton = this.resourceLoader.createButton("BackButton");
        this.buttonPanel.add(this.backButton);
        this.backButton.addActionListener(this.new PreviousButtonHandler());
        this.nextButton = this.resourceLoader.createButton("NextButton");
        this.buttonPanel.add(this.nextButton);
        this.nextButton.addActionListener(this.new NextButtonHandler());
        this.finishButton = this.resourceLoader.createButton("FinishButton");
        this.buttonPanel.add(this.finishButton);
        this.finishButton.addActionListener(this.new FinishButtonHandler());
        
        JButton cancelButton = this.resourceLoader.createButton("CancelButton");
        this.buttonPanel.add(cancelButton); 
        cancelButton.addActionListener(this.new CancelButtonHandler());
        
        this.helpButton = this.resourceLoader.createButton("HelpButton");
       	this.buttonPanel.add(this.helpButton);
        
        this.outerButtonPanel = new JPanel();
        this.outerButtonPanel.setOpaque(false);
        this.outerButtonPanel.setLayout(new BorderLayout());
        this.divider = new HorizontalDivider();
        this.outerButtonPanel.add(divider, BorderLayout.NORTH);
        this.outerButtonPanel.add(this.buttonPanel, BorderLayout.CENTER);
        this.getContentPane().add(this.outerButtonPanel, BorderLayout.SOUTH);
        // Pressing Enter triggers Next rather than Finish.
        this.getRootPane().setDefaultButton(this.nextButton);
    }
	
	/**
	 * Runs on every showModal, replacing stepList and the panel. The title label and divider
	 * become the first two rows; step rows are appended later.
	 */
	protected void createOutlinePanel() {
		this.stepList = new ArrayList<OutlineStepPanel>();
		this.outlinePanel = new JPanel();
		this.groupLayout = new GroupLayout(this.outlinePanel);
		this.outlinePanel.setLayout(this.groupLayout);
		
		this.verticalGroup = this.groupLayout.createSequentialGroup();
		this.horizontalGroup = this.groupLayout.createParallelGroup();
		
		JLabel label = new JLabel(this.resourceLoader.getString("StepsLabelText"));
		label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		HorizontalDivider divider = new HorizontalDivider();
		this.outlinePanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		this.outlinePanel.setBackground(UIManager.getColor("TextField.background"));
        this.outlinePanel.setOpaque(true);	
		
		this.horizontalGroup.addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.PREFERRED_SIZE);
		this.verticalGroup.addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE);
		// The divider's maximum of DEFAULT_SIZE lets it stretch across the outline while the label
		// keeps its preferred width.
		this.horizontalGroup.addComponent(divider, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.DEFAULT_SIZE);
		this.verticalGroup.addComponent(divider, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
             GroupLayout.PREFERRED_SIZE);
	}

	public void addPage(WizardPage page) {
		this.getPageList().add(page);
		// The first page added is named "0", the second "1", and so on.
		String pageIdentifier = String.valueOf(this.nextPageId++);
		this.contentPanel.add(pageIdentifier, page.getPageComponent());
	}
	
	/**
	 * Removal goes by component, so the generated card name is not needed.
	 */
	public void removePage(WizardPage page) {
		this.getPageList().remove(page);
		this.contentPanel.remove(page.getPageComponent());		
	}
	
	public boolean containsPage(WizardPage page) {
		return this.getPageList().contains(page);
	}
	
	public void enableNextButton(boolean enabled) {
		this.nextButton.setEnabled(enabled);
	}
	
	public void enableFinishButton(boolean enabled) {
		this.finishButton.setEnabled(enabled);
	}
	
	protected boolean isHelpEnabled() {
		return this.helpEnabled;
	}
	
	protected void enableHelp(boolean enabled) {
		this.helpEnabled = enabled;
	}
	
	/**
	 * Each call adds another listener to the help button.
	 */
	protected void setHelpBroker(HelpBroker helpBroker) {
		this.helpButton.addActionListener(new CSH.DisplayHelpFromSource(helpBroker));
	}
	
	/**
	 * Needs at least one page, because setPage reads index 0 of the page list and stepList. The
	 * outline width is measured from the content panel before the outline is added.
	 */
	@Override
	public int showModal() {
		this.helpButton.setVisible(this.isHelpEnabled());
		this.createOutlinePanel();
		Dimension outlinePanelSize = this.contentPanel.getPreferredSize();
		// A content panel 600 pixels wide gives 150.
		outlinePanelSize.width = (int)((float)outlinePanelSize.width * OUTLINE_PANEL_SIZE_PERCENTAGE);
		this.getContentPane().add(this.outlinePanel, BorderLayout.WEST);
		this.displayedPage = 0;
		this.lastPage = -1;
		this.backButton.setEnabled(false);
		// With a single page Next stays disabled from the start.
		this.nextButton.setEnabled(this.getPageList().size() > 1);
		for (WizardPage page : this.getPageList()) {
			OutlineStepPanel stepPanel = new OutlineStepPanel(page.getOutlineText());
			this.stepList.add(stepPanel);
			this.horizontalGroup.addComponent(stepPanel);
			this.verticalGroup.addComponent(stepPanel);
		}
		this.groupLayout.setHorizontalGroup(this.horizontalGroup);
		this.groupLayout.setVerticalGroup(this.verticalGroup);
		// Keeps the height the group layout computed and replaces only the width.
		Dimension oldSize = this.outlinePanel.getPreferredSize();
		oldSize.width = outlinePanelSize.width;
		this.outlinePanel.setPreferredSize(oldSize);
		this.setPage();
		return super.showModal();
		
	}
	
	/**
	 * Does not flip the card; the button handlers call the CardLayout afterwards. displayedPage
	 * must be a valid index in both lists.
	 */
	protected void setPage() {
		WizardPage page = this.getPageList().get(this.displayedPage);
		this.onDisplayPage(page);
		if (this.lastPage != -1) {
			// Only the previous row is cleared instead of all rows, relying on lastPage to track
			// the single highlighted step.
			this.stepList.get(this.lastPage).setSelected(false);
		}
		this.stepList.get(this.displayedPage).setSelected(true);
		this.subtitleLabel.setText(page.getTitle());
		this.lastPage = this.displayedPage;
	}
	
	/**
	 * Handler for the finish button.  Subclasses can override this.  The default implementation always returns true.
	 * @return true if the finish action should be completed, false otherwise.
	 */
	protected boolean onFinish() {
		return true;
	}
	
	/**
	 * Called on every display, so going Back to a page runs init on it again. Subclasses can
	 * override it to add work.
	 */
	protected void onDisplayPage(WizardPage page) {
		page.init(this);
		this.finishButton.setEnabled(page.canFinish());
		this.helpButton.setEnabled(page.isHelpEnabled());
		if (page.isHelpEnabled()) {
			// The help topic is bound to the button only while the page enables help.
			CSH.setHelpIDString(this.helpButton, page.getHelpTopicString());
		}
	}
	
	protected boolean validateCurrentPage() {
		WizardPage page = this.getPageList().get(this.displayedPage);
		// Each validation starts from a fresh result that is valid with an empty message; the page
		// marks it invalid.
		PageValidationResult validationResult = new PageValidationResult();
		page.validate(validationResult);
		if (!validationResult.isValid()) {
			// An invalid page with no message blocks navigation without showing a dialog.
			if (validationResult.getErrorMessage().length() > 0) {
				JOptionPane.showMessageDialog(WizardDialog.this, validationResult.getErrorMessage(), 
						this.resourceLoader.getString("ErrorMessageBoxTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
		return validationResult.isValid();
	}
	
	protected List<WizardPage> getPageList() {
		// Created lazily so pages can be added before any other list use.
		if (this.pages == null) {
			this.pages = new ArrayList<WizardPage>();
		}
		return this.pages;
	}
	
	protected class PreviousButtonHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			// The back button is disabled at page 0, which keeps the index from going negative.
			--WizardDialog.this.displayedPage;
			if (WizardDialog.this.displayedPage == 0) {
				WizardDialog.this.backButton.setEnabled(false);
			}
			// Leaving a page backward means the last page is no longer shown, so Next is always
			// usable again.
			if (!WizardDialog.this.nextButton.isEnabled()) {
				WizardDialog.this.nextButton.setEnabled(true);
			}
			WizardDialog.this.setPage();
			WizardDialog.this.cardLayout.previous(WizardDialog.this.contentPanel);
		}
	}
	
	protected class NextButtonHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (WizardDialog.this.validateCurrentPage()) {
				// With three pages, moving from 0 to 1 keeps Next on, and moving from 1 to 2
				// disables it.
				++WizardDialog.this.displayedPage;
				if (WizardDialog.this.displayedPage == WizardDialog.this.getPageList().size() - 1) {
					WizardDialog.this.nextButton.setEnabled(false);
				}
				if (!WizardDialog.this.backButton.isEnabled()) {
					WizardDialog.this.backButton.setEnabled(true);
				}
				WizardDialog.this.setPage();
				WizardDialog.this.cardLayout.next(WizardDialog.this.contentPanel);
			}
		}
	}
	
	protected class FinishButtonHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (WizardDialog.this.validateCurrentPage()) {
				// The dialog closes with RESULT_OK only when both the page validates and onFinish
				// agrees; otherwise it stays open on the same page.
				if (onFinish()) {
					WizardDialog.this.setResult(RESULT_OK);
					WizardDialog.this.dispose();
				}
			}
		}
	}
	
	protected class CancelButtonHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Closes without setting a result.
			WizardDialog.this.dispose();
		}
	}
	
	/**
	 * Starts valid with an empty message, and ignores a null message, so getErrorMessage never
	 * returns null and the length check in validateCurrentPage holds.
	 */
	private static class PageValidationResult implements WizardPage.ValidationResult {
		private boolean isValid = true;
		private String errorMessage = ""; //$NON-NLS-1$
		
		@Override
		public void setValid(boolean isValid) {
			this.isValid = isValid;
		}

		@Override
		public void setErrorMessage(String message) {
			if (message != null) {
				this.errorMessage = message;
			}
		}
		
		public boolean isValid() {
			return this.isValid;
		}
		
		public String getErrorMessage() {
			return this.errorMessage;
		}		
	}
	
	/**
	 * One outline row: an icon beside read-only word-wrapped text, shown bold with the arrow icon
	 * when selected.
	 */
	private static class OutlineStepPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		private final JLabel iconLabel = new JLabel();
		private final JTextArea stepTextArea;
		private final Font unselectedFont;
		private final Font selectedFont;

		public OutlineStepPanel(String stepText) {
			this.setBackground(UIManager.getColor("TextField.background"));
	        this.setOpaque(true);
			
			GroupLayout layout = new GroupLayout(this);
			this.setLayout(layout);
			SequentialGroup horizontalGroup = layout.createSequentialGroup();
			ParallelGroup verticalGroup = layout.createParallelGroup();
			
			this.iconLabel.setOpaque(false);			
			this.stepTextArea = new JTextArea(stepText);

			this.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
			this.stepTextArea.setLineWrap(true);
			this.stepTextArea.setEditable(false);
			this.stepTextArea.setWrapStyleWord(true);
			this.stepTextArea.setOpaque(false);
			this.stepTextArea.setFocusable(false);
			this.stepTextArea.setBorder(BorderFactory.createEmptyBorder());
			// A fully transparent colour, so the row's background shows through the text area.
			this.stepTextArea.setBackground(new Color(0, 0, 0, 0));
			
			// Both fonts come from the label's default font, the selected one only adding bold.
			this.unselectedFont = this.iconLabel.getFont();
			this.selectedFont = this.unselectedFont.deriveFont(Font.BOLD);
			
			horizontalGroup.addComponent(this.iconLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
				    GroupLayout.PREFERRED_SIZE).addComponent(stepTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.PREFERRED_SIZE);
			verticalGroup.addComponent(this.iconLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.PREFERRED_SIZE).addComponent(stepTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.PREFERRED_SIZE);
			
			layout.setHorizontalGroup(horizontalGroup);
			layout.setVerticalGroup(verticalGroup);
			
			// Measuring the preferred size while selected, with the bold font and arrow icon, and
			// then fixing it, keeps the row from resizing when the highlight moves.
			this.setSelected(true);
			this.setPreferredSize(this.getPreferredSize());
			this.setSelected(false);
		}
		
		/**
		 * Final because the constructor calls it.
		 */
		public final void setSelected(boolean selected) {
			if (selected) {
				this.stepTextArea.setFont(this.selectedFont);
				this.iconLabel.setIcon(SELECTEDICON);
			} else {
				this.stepTextArea.setFont(this.unselectedFont);
				this.iconLabel.setIcon(UNSELECTEDICON);
			}
		}
	}
}
