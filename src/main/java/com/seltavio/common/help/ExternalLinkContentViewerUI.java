/*
 * Routes link clicks in a JavaHelp content viewer. URLs with the http, https or mailto protocol go
 * to the desktop's default handler through Desktop.browse, and any other protocol goes to the base
 * class, which shows the target in the viewer. createUI is the static factory that Swing calls
 * when this class is installed as the viewer's UI delegate.
 */
package com.seltavio.common.help;

import java.awt.Desktop;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help content viewer UI that opens external (http, https, mailto) links in the desktop browser
 * and shows every other link in the help viewer.
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalLinkContentViewerUI.class);

	public ExternalLinkContentViewerUI(JHelpContentViewer pViewer) {
		super(pViewer);
	}

	public static ComponentUI createUI(JComponent pComponent) {
		return new ExternalLinkContentViewerUI((JHelpContentViewer) pComponent);
	}

	@Override
	protected void linkActivated(URL pUrl) {
		String protocol = pUrl.getProtocol();
		if ("http".equals(protocol) || "https".equals(protocol) || "mailto".equals(protocol)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				Desktop.getDesktop().browse(pUrl.toURI());
			} catch (Exception e) {
				// A failure to start the browser is only logged, so the viewer stays on its
				// current page and no error reaches the user.
				LOGGER.error("Failed to open \"" + pUrl + "\" in the browser", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			super.linkActivated(pUrl);
		}
	}
}
