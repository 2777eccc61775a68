/*
 * Contract each wizard page meets: its component, title, outline text, init, finish and help
 * state, and validation into a result object.
 */
package com.seltavio.common.gui;

import java.awt.Component;

public interface WizardPage {
	void validate(ValidationResult result);
	Component getPageComponent();
	String getTitle();
	String getOutlineText();
	void init(WizardDialog dialog);
	boolean canFinish();
	String getHelpTopicString();
	boolean isHelpEnabled();

	public static interface ValidationResult {
		void setValid(boolean isValid);
		void setErrorMessage(String message);
	}
}
