package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.SiteStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * The upper half of the split holds the general config and network access tabs, the lower half
 * holds the profile status panel, and a bold label bar sits above both.
 */
public class ProfilePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    //= CLASS VARIABLES  =========================================================
    private final transient ResourceLoader resourceLoader = new ResourceLoader(ProfilePanel.class);

    //= INSTANCE VARIABLES  ======================================================
    private final JSplitPane rsplit;
    private final ProfileStatusPanel statusPanel;
    private final ProfileConfigPanel configPanel;
    private final ProfileAccessPanel accessPanel;

    private transient Profile profile;

    //= CONSTRUCTORS  ====================================================================

    public ProfilePanel(final Frame frame,
                        final ProfileChangeManager profileChangeManager,
                        final ServerProxy serverProxy,
                        final StatisticsUpdater statisticsUpdater,
                        final ServerStatus serverStatus)
    {
        super();

        // set up the components so that users can manually adjust
        // the relative sizes of the panels
        this.rsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // Panels are re-laid out while the divider is dragged, not only when it is released.
        this.rsplit.setContinuousLayout(true);

        //
        // upper half
        //

        // set up tab pane for general config and access config panels
        JTabbedPane tabPane = new JTabbedPane();

        this.configPanel = new ProfileConfigPanel(frame, profileChangeManager, serverProxy, serverStatus);
        tabPane.addTab(resourceLoader.getString("GeneralConfigTab.Title"), this.configPanel);
        // Mnemonic indexes follow addTab order: 0 is the general config tab and 1 is network
        // access. setMnemonicAt takes a key code, not a char, hence getKeyCode.
        tabPane.setMnemonicAt(0, resourceLoader.getKeyStroke("GeneralConfigTab.Mnemonic").getKeyCode());

        this.accessPanel = new ProfileAccessPanel(frame);
        tabPane.addTab(resourceLoader.getString("NetworkAccessConfigTab.Title"), this.accessPanel);
        tabPane.setMnemonicAt(1, resourceLoader.getKeyStroke("NetworkAccessConfigTab.Mnemonic").getKeyCode());

        this.rsplit.setTopComponent(tabPane);

        //
        // lower half
        //

        // profile status panel
        this.statusPanel = new ProfileStatusPanel(DetailLevel.PROFILE, statisticsUpdater, serverStatus);

        this.rsplit.setBottomComponent(this.statusPanel);// see ancestor listener for the divider location

        //
        // monitor display to ensure that top component gets its optimal/desired size
        //
        this.rsplit.addAncestorListener(new SplitPaneComponentEventHandler());

        //
        // add the split pane to the panel
        //
        this.setLayout(new BorderLayout());
        this.add(this.rsplit, BorderLayout.CENTER);

        //
        // set the label area
        //

        final JPanel labelBar = new JPanel();
        labelBar.setLayout(new BorderLayout());

        final JLabel labelArea = new JLabel(
            this.resourceLoader.getString("ConfigurationPaneLabelText"));

        // set the font to bold
        labelArea.setFont(labelArea.getFont().deriveFont(Font.BOLD));
        labelArea.setBorder(BorderFactory.createEtchedBorder());

        labelBar.add(labelArea, BorderLayout.CENTER);

        this.add(labelBar, BorderLayout.NORTH);

        // put the splitter at its preferred heights
        this.rsplit.resetToPreferredSizes();
    }

    //= INSTANCE PROPERTY METHODS  ===============================================

    public ProfileStatusPanel getStatusPanel()
    {
        return this.statusPanel;
    }

    //= INSTANCE METHODS  ========================================================
    public void setReadOnly(final boolean readOnly)
    {
        // Only the config and access tabs change. The status panel is unaffected.
        this.configPanel.setReadOnly(readOnly);
        this.accessPanel.setReadOnly(readOnly);
    }

    //=========================================================================
    //=                METHODS THAT CORRELATE TO SERVER EVENTS                =
    //=========================================================================
    // peer notification channels
    public void addPncStatusEntry(final PeerNotificationChannelStatus pncStatus)
    {
        this.statusPanel.addPncStatusEntry(pncStatus);
        // Each PNC and site change updates the status panel first, then re-runs
        // configPanel.setStatus().
        this.configPanel.setStatus();
    }
    
    public void updatePncStatusEntry(final PeerNotificationChannelStatus pncStatus)
    {
        this.statusPanel.updatePncStatusEntry(pncStatus);
        this.configPanel.setStatus();
    }
    
    public void removePncStatusEntry(final Profile profile, final InetSocketAddress pncLastKnownAddress)
    {
        this.statusPanel.removePncStatusEntry(profile, pncLastKnownAddress);
        this.configPanel.setStatus();
    }
    
    // sites
    public void addSiteStatusEntry(final SiteStatus siteStatus)
    {
        this.statusPanel.addSiteStatusEntry(siteStatus);
        this.configPanel.setStatus();
    }
    
    public void updateSiteStatusEntry(final SiteStatus siteStatus)
    {
        this.statusPanel.updateSiteStatusEntry(siteStatus);
        this.configPanel.setStatus();
    }
    
    public void removeSiteStatusEntry(final SiteStatus siteStatus)
    {
        this.statusPanel.removeSiteStatusEntry(siteStatus);
        this.configPanel.setStatus();
    }

    // profile
    public void setProfile(Profile profile)
    {
        // The profile must not be null, because its config is dereferenced below. The field is
        // assigned last, so if a panel throws, getProfile() still returns the previous profile.
        this.statusPanel.showProfile(profile);
        this.configPanel.setProfile(profile);
        this.accessPanel.setAccessPolicy(profile.getProfileConfig().getPNCAccessPolicy());
        this.profile = profile;
    }

    public void setServerIPAddresses(Collection<InetAddress> ips)
    {
        this.configPanel.setServerIPAddresses(ips);
    }

    public Profile getProfile()
    {
        // Returns null until setProfile has been called.
        return this.profile;
    }

    //= INNER CLASSES ============================================================

    /** listens to ancestor events (show, hide, move) for the split pane
     * so that it can set the minimum size of the top component and
     * place the divider below it when the split pane is added. */
    private class SplitPaneComponentEventHandler implements AncestorListener
    {
        public void ancestorAdded(final AncestorEvent event)
        {
            // Runs each time the split pane is added to a displayed hierarchy, so the divider is
            // placed again on every re-add. For example, a tab pane with a preferred height of 300
            // puts the divider at 300.
            final Dimension topComponentOptimalSize =
                ProfilePanel.this.rsplit.getTopComponent().getPreferredSize();

            // the top component never shrinks below its preferred size
            ProfilePanel.this.rsplit.getTopComponent().setMinimumSize(topComponentOptimalSize);

            // now we know the height of the top component, reset the split based upon that
            ProfilePanel.this.rsplit.setDividerLocation(topComponentOptimalSize.height);
        }

        public void ancestorMoved(final AncestorEvent event) { }
        public void ancestorRemoved(final AncestorEvent event) { }
    }
}
