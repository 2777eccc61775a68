package com.seltavio.common.progress;

import com.seltavio.common.gui.GUIUtils;
import com.seltavio.common.gui.SelfCenteringJDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Generic progress meter dialog class to communicate end-user feedback for data transfer 
 * progress, or other progress feedback.
 * 
 * Shows a global progress meter and, optionally, a progress meter for the current subsection:
 *  ____________________________________________
 * |                                            |
 * |            File1.abc                       |
 * |            . . .                           |
 * |    [###########]                           |
 * |            File2.abc                       |  
 * |    [######]                                |
 * |                                           |
 * |           TOTAL DIALOG PROGRESS           |
 * |       [##################]                |
 * |                                           |   
 * |  <cancel>  <pause> <resume>   <background>|  
 * '--------------------------------------------'
 * 
 */
public class ProgressMeterJDialog extends SelfCenteringJDialog implements IProgressMeter
{

	/** Strings loaded from properties file */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.seltavio.common.progress.ProgressMeterJDialog");

	/** Preferred width of the dialog */
	private static final int DIALOG_WIDTH = 300;

	/** Base value, representing 100%, to scale progress meter ranges */
	private static final int ONE_HUNDRED_PERCENT = 100;

	/** There are two aspects of progress: current subsection, and total. 
	 * The current subsection (or "current branch") represents units which may be of arbitrary
	 * bounds set by the module implementing the progress dialog. 
	 * */
	private int subsectionProgress = 0;
	private int subsectionMinimum = 0;
	private int subsectionMaximum = 0;
	/**
	 * Both are fractions of the whole bar (0.0 to 1.0), since the total value is 100 times their
	 * sum. For example, 0.25 done plus a 0.5 share at 30 of 0..100 gives 100 * (0.25 + 0.3 * 0.5)
	 * = 40.
	 */
	private double currentSubsectionPercent = 0.0;  // h/w much of the total progress bar we use
	private double totalProgress = 0.0; // point where we've completed the previous subsections

	private ProgressState progressState = ProgressState.ACTIVE;

	/** Global progress bar */
	private JProgressBar globalProgressBar = null;
	/** Current subsection progress bar */
	private JProgressBar subsectionProgressBar = null;
	/** Global progress message label */
	private JLabel globalProgressMessageLabel = null;
	/** Subsection progress message label  */
	private JLabel subsectionProgressMessageLabel = null;
	/** Cancel button. If cancel button is pressed, we set the current progress state to canceled */
	private JButton cancelButton = null;

	/** Class to be notified when the progress dialog's state changes */
	private final IProgressStateListener progressStateListener; 
	/** Flag denoting whether we use split progress meters */
	private final boolean useSplitProgress;
	
	/** Flag to auto-close dialog if user cancels */
	private boolean autoCloseOnCancel = false;


	/**
	 * Constructor. Uses the specified component to locate the JFrame that owns the dialog.
	 * 
	 * @param component AWT component to locate owning frame
	 * @param useSplitProgress flag indicating whether to show an aggregate progress meter
	 * @param progressStateListener object to be notified when the progress state changes
	 */
	public ProgressMeterJDialog(
			Component component, 
			boolean useSplitProgress, 
			IProgressStateListener progressStateListener)
	{
		super(JOptionPane.getFrameForComponent(component));
		this.useSplitProgress = useSplitProgress;
		this.progressStateListener = progressStateListener;
		// buildGUI reads useSplitProgress and progressStateListener, so both must be assigned
		// before it runs.
		buildGUI();
	}

	/**
	 * Constructor. Uses the specified dialog as a parent for this dialog.
	 * 
	 * @param dialog AWT dialog to be the owning dialog for this progress meter dialog
	 * @param useSplitProgress flag indicating whether to show an aggregate progress meter
	 * @param progressStateListener object to be notified when the progress state changes
	 */
	public ProgressMeterJDialog(
			Dialog dialog, 
			boolean useSplitProgress, 
			IProgressStateListener progressStateListener)
	{
		super(dialog);
		this.useSplitProgress = useSplitProgress;
		this.progressStateListener = progressStateListener;
		buildGUI();
	}


	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#getMinimumProgress()
	 */
	@Override
	public int getMinimumProgress()
	{
		return subsectionMinimum;
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#getMaximumProgress()
	 */
	@Override
	public int getMaximumProgress()
	{
		return subsectionMaximum;
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#getCurrentProgress()
	 */
	@Override
	public int getCurrentProgress()
	{
		return subsectionProgress;
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#getProgressState()
	 */
	@Override
	public ProgressState getProgressState()
	{
		return progressState;
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#setMinimumProgress(int)
	 */
	@Override
	public void setMinimumProgress(int minimumProgress)
	{
		// Neither bound setter repaints; the new range takes effect on the next progress update.
		this.subsectionMinimum = minimumProgress;
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#setMaximumProgress(int)
	 */
	@Override
	public void setMaximumProgress(int maximumProgress)
	{
		this.subsectionMaximum = maximumProgress;
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#setCurrentProgress(int)
	 */
	@Override
	public void setCurrentProgress(int currentProgress)
	{
		this.subsectionProgress = currentProgress;
		updateProgressMeter(subsectionProgress);
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#setProgressState(com.seltavio.common.progress.ProgressState)
	 */
	@Override
	public void setProgressState(ProgressState progressState)
	{
		// Ignore null and unchanged states
		if (progressState == null || progressState.equals(this.progressState))
		{
			// The listener fires only on a real transition, so repeated CANCELED or COMPLETE calls
			// notify once.
			return;
		}

		// Set new state, and notify listener - only if something was changed
		ProgressState previousState = this.progressState;
		this.progressState = progressState;
		if (progressStateListener != null)
		{
			// The listener runs on the caller's thread. From the cancel button that is the event
			// dispatch thread.
			ProgressStateChangeEvent event = new ProgressStateChangeEvent(previousState, this.progressState);
			progressStateListener.progressStateChanged(event);
		}

		// The cancel button only exists when there is a progress state listener
		if (ProgressState.CANCELED.equals(this.progressState) && cancelButton != null)
		{
			// Disable the cancel request button
			cancelButton.setEnabled(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#setMessage(java.lang.String)
	 */
	@Override
	public void setMessage(final String progressMessage)
	{
		// invokeAndWait makes the caller wait until the label has been changed on the GUI thread.
		GUIUtils.invokeAndWait(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Set the label text
					subsectionProgressMessageLabel.setText(progressMessage);
				}
			});	
	}

	/**
	 * Sets whether or not to automatically close the dialog when the 'Cancel' button is pressed.
	 * @param autoCloseOnCancel TRUE to auto-close the dialog, FALSE to leave it open. 
	 */
	public void setAutoCloseOnCancel(boolean autoCloseOnCancel)
	{
		this.autoCloseOnCancel = autoCloseOnCancel;
	}
	
	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#finish()
	 */
	@Override
	public void finish()
	{
		// Stop any indeterminate animation
		if (this.globalProgressBar != null && this.globalProgressBar.isIndeterminate())
		{
			this.globalProgressBar.setIndeterminate(false);
		}

		if (this.subsectionProgressBar != null && this.subsectionProgressBar.isIndeterminate())
		{
			this.subsectionProgressBar.setIndeterminate(false);
		}

		// Because finish goes through setProgressState, finishing after a cancel fires a CANCELED
		// to COMPLETE event.
		this.dispose();

		// Update the progress state after disposing, so 
		// that any listener will run after this is gone ...
		setProgressState(ProgressState.COMPLETE);
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#increment()
	 */
	@Override
	public void increment()
	{
		// Increment the current progress
		subsectionProgress++;
		updateProgressMeter(subsectionProgress);
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#initialize(int, int)
	 */
	@Override
	public void initialize(int minimumProgress, int maximumProgress)
	{
		// Set the minimum and maximum ranges for the current section.
		setMinimumProgress(minimumProgress);
		setMaximumProgress(maximumProgress);

		// Reset the range for display only if the progress meters are separated
		if (this.useSplitProgress)
		{
			// Only the subsection bar takes the caller's units; the global bar always stays
			// 0..100.
			subsectionProgressBar.setMinimum(minimumProgress);
			subsectionProgressBar.setMaximum(maximumProgress);
		}
	}

	/* (non-Javadoc)
	 * @see com.seltavio.common.progress.IProgressMeter#initializeNextSubsection(double, java.lang.String)
	 */
	@Override
	public void initializeNextSubsection(final double percentageOfWhole, final String message)
	{
		GUIUtils.invokeAndWait(
		    new Runnable()
		    {
		        @Override
		        public void run()
		        {
		    		// Before we start managing the subsection, add the previous subsection's
		    		// share to the completed total.
		    		totalProgress += currentSubsectionPercent;
		    		
		    		// Update the global progress message
		    		if (useSplitProgress)
		    		{
		    			globalProgressMessageLabel.setText(message);
		    		}
		    		
		    		// Always update the subsection message
		    		subsectionProgressMessageLabel.setText(message);
		    		
		    		// Reveal the dialog if we haven't already and conditions allow ...
		    		if (isVisible() == false && 
		    				// Make sure we don't reveal if canceled/complete
		    				ProgressState.CANCELED.equals(getProgressState()) == false &&
		    				ProgressState.COMPLETE.equals(getProgressState()) == false)
		    		{
		    			// The dialog is hidden until the first subsection starts. A cancel or
		    			// finish before then keeps it from ever appearing.
		    			setVisible(true);
		    		}

		    		// Update the percentage recently used, we need it
		    		currentSubsectionPercent = percentageOfWhole;
		    		
		    		// Reset the subsection range to 100% ... 
		    		subsectionMinimum = 0;
		    		// Each subsection starts at 0..100. Callers using other units must call
		    		// initialize after this.
		    		subsectionMaximum = ONE_HUNDRED_PERCENT;
		    		subsectionProgress = 0;
		    		
		    		// Progress 0 on the new subsection draws the global bar at exactly the
		    		// completed total.
		    		updateProgressMeter(subsectionMinimum);
		        }
			});
	}

	/**
	 * Updates the subsection progress bar and the total progress bar.
	 * 
	 * @param subsectionProgressValue int value that the subsection's current progress
	 * should denote. 
	 */
	private void updateProgressMeter(final int subsectionProgressValue)
	{
		GUIUtils.invokeAndWait(
	    new Runnable()
	    {
	        @Override
	        public void run()
	        {
		    		int subsectionRange = subsectionMaximum - subsectionMinimum;
		    		// Before any range is set, minimum and maximum are both 0, so progress updates
		    		// are dropped until initialize or initializeNextSubsection runs.
		    		if (subsectionRange <= 0.0)
		    		{
		    			// Skip the update, the range would cause a division by zero
		    			return;
		    		}
		    		else
		    		{
		    			// The cast truncates. 39.9% shows as 39.
		    			int totalProgressValue = 
		    				(int) (ONE_HUNDRED_PERCENT * (totalProgress + ((double)(subsectionProgressValue - subsectionMinimum) / (subsectionRange)) * (currentSubsectionPercent)));
	
		    			// Update the subsection progress bar with raw values -- only if using split prog.
		    			if (useSplitProgress)
		    			{
		    				subsectionProgressBar.setValue(subsectionProgressValue);
		    				subsectionProgressBar.invalidate();
		    			}
	
		    			// Update the total progress bar with the mathematical ratio produced above
		    			globalProgressBar.setValue(totalProgressValue);
		    			globalProgressBar.invalidate();
	
		    			// Revalidates the dialog so the invalidated bars are laid out again.
		    			validate();
		    		}
	        }
	    });
	}

	/**
	 * Set up the progress meter dialog.
	 */
	private void buildGUI()
	{
		// Initialize components
		subsectionProgressMessageLabel = new JLabel("");

		// Set up content pane components ...
		Container panel = this.getContentPane();
		panel.setLayout(new java.awt.GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		// Constraints for progress meter messages
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gbc.insets = new java.awt.Insets(5, 5, 0, 5);

		// In split mode the top label carries the global message and the subsection label moves
		// below the global bar. Otherwise the subsection label sits alone at the top.
		if (useSplitProgress)
		{
			globalProgressMessageLabel = new JLabel("");
			panel.add(globalProgressMessageLabel, gbc);
		}
		else
		{
			panel.add(subsectionProgressMessageLabel, gbc);
		}

		// Constraints for progress meters
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = java.awt.GridBagConstraints.NORTH;
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gbc.insets = new java.awt.Insets(5, 5, 0, 5);

		// Create the global progress meter. This is always displayed
		globalProgressBar = new JProgressBar(0, ONE_HUNDRED_PERCENT);
		panel.add(globalProgressBar, gbc);
		// The base height fits one label and one bar. Split mode adds 40 and the cancel button
		// adds 30, so 155 with both.
		int dialogHeight = 85;

		if (useSplitProgress)
		{
			// Set constraints for sub-section messages
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.insets = new java.awt.Insets(5, 5, 0, 5);
			panel.add(subsectionProgressMessageLabel, gbc);

			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.anchor = java.awt.GridBagConstraints.NORTH;
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.insets = new java.awt.Insets(5, 5, 0, 5);
			subsectionProgressBar = new JProgressBar(0, ONE_HUNDRED_PERCENT);
			panel.add(subsectionProgressBar, gbc);
			dialogHeight += 40;
		}

		// Build and add buttons ...
		if (progressStateListener == null)
		{
			// Add empty space if no progress state listener; no buttons are added.
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.anchor = java.awt.GridBagConstraints.NORTH;
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.insets = new java.awt.Insets(0, 0, 0, 0);
			// The glue takes up the spare space so the rows stay packed at the top.
			panel.add(Box.createGlue(), gbc);
		}
		else
		{
			// Initialize the cancel button
			cancelButton = new JButton(RESOURCE_BUNDLE.getString("Cancel"));
			cancelButton.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						handleCancel();
					}
				});
	
			// Add the button that lets the user cancel
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.anchor = java.awt.GridBagConstraints.NORTH;
			gbc.fill = java.awt.GridBagConstraints.NONE;
			gbc.insets = new java.awt.Insets(5, 5, 5, 5);
			panel.add(cancelButton, gbc);
			dialogHeight += 30;
		}

		// Set up the dialog
		setSize(DIALOG_WIDTH, dialogHeight);
		// The window close control does nothing; the dialog goes away only through finish, or
		// through cancel when autoCloseOnCancel is set.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Event handler for cancel button clicks.
	 */
	private void handleCancel()
	{
		// The state changes before any dispose, so the listener sees the cancel while the dialog
		// still exists.
		setProgressState(ProgressState.CANCELED);
		
		// Autoclose the dialog
		if (autoCloseOnCancel)
		{
			// Disposing here leaves the state at CANCELED; COMPLETE is set only by finish.
			this.dispose();
		}

	}
}
