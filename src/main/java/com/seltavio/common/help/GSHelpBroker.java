/*
 * Subclasses the JavaHelp default broker so that the help window gets a given icon. The help set
 * can be supplied directly, or loaded by name through HelpSet.findHelpSet. Both constructors then
 * run the same window setup.
 */
package com.seltavio.common.help;

import java.awt.Image;
import java.awt.Window;
import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JFrame;

public class GSHelpBroker extends DefaultHelpBroker {

	public GSHelpBroker(HelpSet hs, Image icon) {
		super(hs);
		initialize(icon);
	}

	public GSHelpBroker(String hsFileName, Image icon) throws HelpSetException {
		URL url = HelpSet.findHelpSet(null, hsFileName);
		setHelpSet(new HelpSet(null, url));
		initialize(icon);
	}

	/**
	 * The presentation is initialised first so that it has a help window to fetch. A window that
	 * is not a JFrame, such as a dialog or null, keeps its default icon.
	 */
	private void initialize(Image icon) {
		initPresentation();
        Window helpWindow = getWindowPresentation().getHelpWindow();
        if (helpWindow instanceof JFrame) {
            ((JFrame) helpWindow).setIconImage(icon);
        }
	}
}
