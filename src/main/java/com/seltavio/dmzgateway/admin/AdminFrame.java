/*
 * Builds and runs the main administration window for a gateway service. The window has a profile
 * tree on the left and, on the right, a card panel that shows either a global status view or the
 * editor for one profile, plus a toolbar, menus and a status bar. loadPreferences creates the
 * statistics updater and restores table sort keys and tabs; init then builds the UI, starts
 * polling the service controller and tries to connect. Connecting, service start/stop/restart and
 * statistics fetches run on worker threads and hand their results back to the event thread through
 * SwingUtilities.invokeLater. Server callbacks for profiles, channel and site status, connection
 * loss and read-only mode update the shared ServerStatus, the tree model and the panels. The flags
 * connectedToServer, isReadOnly and ignoreServiceStateChangedEvents are shared by all these paths
 * and decide which actions are enabled.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.AboutDialog;
import com.seltavio.common.gui.AbstractFrame;
import com.seltavio.common.gui.DecoratedTree;
import com.seltavio.common.gui.DecoratedTreeCellEditor;
import com.seltavio.common.gui.DecoratedTreeCellRenderer;
import com.seltavio.common.gui.DecoratedTreeNode;
import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.StatusPopup;
import com.seltavio.common.util.GlobalTimer;
import com.seltavio.dmzgateway.admin.mx.ClientOption;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileChangeListenerAdapter;
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.profile.ProfileProxy;
import com.seltavio.dmzgateway.common.profile.ProfileProxyChangeListener;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeListener;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeListener;
import com.seltavio.dmzgateway.server.service.AbstractDMZGatewayServerController;
import com.seltavio.dmzgateway.server.service.ServiceStateChangeEvent;
import com.seltavio.dmzgateway.server.service.ServiceStateChangeListener;
import com.seltavio.dmzgateway.server.service.ServiceStateEnum;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives three kinds of server proxy callbacks: connection loss, configuration changes (the
 * profile and activity-logging callbacks below) and read-only state changes. populateUI registers
 * the frame for all three.
 */
public class AdminFrame extends AbstractFrame implements ServerProxy.ConnectionStatusChangeListener,
                                                         ServerProxy.ConfigurationChangeListener,
                                                         ServerProxy.ReadOnlyStatusChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminFrame.class);

    private static final long serialVersionUID = 1L;

    // the base name used for the resource definitions specific to this class.
    private final transient ResourceLoader resourceLoader =
            new ResourceLoader(AdminFrame.class);

    /**
     * Card names passed to contentPanel.add in init and to cardLayout.show in the selection
     * handler. The two uses must match, or show has no card to switch to.
     */
    private static final String GLOBAL_PROFILE_STATUS_PANEL_NAME = "global";
    private static final String PROFILE_PANEL_NAME = "profile";

    /**
     * Auto-refresh period in seconds. It is used when the resource file gives none, and again when
     * a stored preference is zero or negative.
     */
    private static final int DEFAULT_STATISTICS_REFRESH_INTERVAL =
            15;

    /**
     * Total time in milliseconds that ConnectToServerTask keeps retrying, measured from its first
     * attempt.
     */
    private static final long DEFAULT_CONNECTION_ATTEMPT_PERIOD =
            10000;

    /**
     * Pixels added to the tree panel's preferred width when the horizontal divider is placed, so
     * the tree is not clipped at its edge.
     */
    private static final int TREE_PANE_WIDTH_PADDING = 20;

    private static final boolean ENABLE_STATISTICS_AUTO_REFRESH_DEFAULT = true;

    /**
     * Preference key for the display text of the last selected tree node. The tree is matched by
     * text, so a renamed profile is not found again.
     */
    private static final String LAST_SELECTED_TREE_ITEM_KEY = "lastSelectedTreeItem";
    private static final String STATISTICS_AUTO_REFRESH_INTERVAL_KEY =
            "statisticsAutoRefreshInterval";
    private static final String ENABLE_STATISTICS_AUTO_REFRESH_KEY =
            "enableStatisticsAutoRefresh";

    private static final String GLOBAL_STATISTICS_TABLE_BASE_KEY =
            "globalStatisticsTable";
    private static final String GLOBAL_PNC_STATUS_TABLE_BASE_KEY =
            "globalPncStatusTable";
    private static final String GLOBAL_SITE_STATUS_TABLE_BASE_KEY =
            "globalSiteStatusTable";
    private static final String PROFILE_STATISTICS_TABLE_BASE_KEY =
            "profileStatisticsTable";
    private static final String PROFILE_PNC_STATUS_TABLE_BASE_KEY =
            "profilePncStatusTable";
    private static final String PROFILE_SITE_STATUS_TABLE_BASE_KEY =
            "profileSiteStatusTable";

    private static final String GLOBAL_STATUS_PANEL_SELECTED_TAB_KEY =
            "globalStatusPanelSelectedTab";
    private static final String PROFILE_STATUS_PANEL_SELECTED_TAB_KEY =
            "profileStatusPanelSelectedTab";

    /**
     * Suffixes appended to a table base key to form two preference keys. For example
     * "globalStatisticsTable" becomes "globalStatisticsTable_column" and
     * "globalStatisticsTable_sortOrder".
     */
    private static final String TABLE_SORT_COLUMN_KEY_SUFFIX = "_column";
    private static final String TABLE_SORT_ORDER_KEY_SUFFIX = "_sortOrder";

    /**
     * Application object that supplies the window title, version and logo icon.
     */
    private final transient DMZGatewayAdminIfc application;
    /**
     * Proxy to the running server. It handles connect and disconnect, profile operations and
     * status notifications.
     */
    private final transient ServerProxy serverConfig;

    private JTree profileTree;
    private AbstractProfileTreeNode rootTreeNode;
    /**
     * Holds one ProfileProxy per server profile. The tree nodes wrap these proxies, and the change
     * listeners registered in init react to what this manager reports.
     */
    private transient ProfileChangeManager profileChangeManager;

    private DefaultTreeModel treeModel;

    private ProfilePanel profilePanel;
    private JPanel treePanel;
    private JSplitPane horzSplitPane;

    private final Action newProfileAction = new NewProfileAction();
    private final Action deleteProfileAction = new DeleteProfileAction();
    private final Action renameProfileAction = new RenameProfileAction();
    private final Action applyChangesAction = new ApplyChangesAction();
    private final Action revertChangesAction = new RevertChangesAction();
    private final TreeSelectionListener treeSelectionListener = new TreeSelectionChangeHandler();
    private final EnableActivityLoggingAction enableActivityLoggingAction = new EnableActivityLoggingAction();
    private final StartAction startAction = new StartAction();
    private final Action stopAction = new StopAction();
    private final Action restartAction = new ReStartAction();
    private final Action connectToServerAction = new ConnectToServerAction();
    private final Action disconnectFromServerAction = new DisconnectFromServerAction();

    /**
     * Display text of the selected node. It is loaded from preferences, updated by the selection
     * handler only while connected, matched by populateProfileTree and saved on exit.
     */
    private String selectedTreeItemText;

    private JPanel contentPanel;
    private CardLayout cardLayout;

    private ProfileStatusPanel globalStatusPanel;
    private ProfileStatusPanel profileLevelStatusPanel;

    /**
     * Created in loadPreferences, not in init, because its auto-refresh flag and interval come
     * from preferences.
     */
    private transient ServerStatusUpdater statusUpdater;
    /**
     * Shared status model. The status tasks write to it, and the tree nodes and both status panels
     * read from it.
     */
    private transient ServerStatus serverStats;

    /**
     * Sort keys read from preferences and handed to the two status panels in init. On exit the
     * current keys are read back from the panels, not from these fields.
     */
    private transient RowSorter.SortKey globalStatisticsTableSortKey;
    private transient RowSorter.SortKey globalPncStatusTableSortKey;
    private transient RowSorter.SortKey globalSiteStatusTableSortKey;
    private transient RowSorter.SortKey profileStatisticsTableSortKey;
    private transient RowSorter.SortKey profilePncStatusTableSortKey;
    private transient RowSorter.SortKey profileSiteStatusTableSortKey;

    /**
     * Tab indices restored into the status panels; the default is 0 when no preference exists.
     */
    private int globalPanelSelectedTab;
    private int profilePanelSelectedTab;

    private JLabel statusLabel;
    private StatusPopup statusPopup;

    /**
     * Kept as fields so that the same listener instances are registered with the server proxy in
     * populateUI.
     */
    private final transient PncStatusChangeHandler pncStatusChangeHandler =
            new PncStatusChangeHandler();
    private final transient SiteStatusChangeHandler siteStatusChangeHandler =
            new SiteStatusChangeHandler();

    /**
     * Set to true by ConnectToServerTask before populateUI runs and set back to false by
     * setDisconnectedState. It decides whether selections are remembered and which status bar text
     * appears for a started service.
     */
    private boolean connectedToServer = false;
    /**
     * Server-reported read-only mode. It is written by the connect task and by
     * readOnlyStatusChanged, and it gates editing, the new-profile action, rename, delete and
     * activity logging.
     */
    private boolean isReadOnly;

    /**
     * Resource bundle passed to the About dialog.
     */
    private static ResourceBundle aboutDialogResourceBundle = ResourceBundle.getBundle("com.seltavio.dmzgateway.admin.DMZAboutDialog");

    /**
     * Relative path, so it resolves against the process's working directory.
     */
    private static final String NOTICE_FILENAME = "NOTICE.txt";

    /**
     * Action name that ties the tree's DELETE key binding in the input map to deleteProfileAction
     * in the action map.
     */
    private static final String DELETE_PROFILE_ACTION_KEY = "deleteProfile";

    private final transient AbstractDMZGatewayServerController serviceController;

    /**
     * True while a start, stop, resume or restart runs on its worker thread. Polled service-state
     * events are dropped until that worker's completion runnable clears it on the event thread.
     */
    private boolean ignoreServiceStateChangedEvents;

    /**
     * Only stores the collaborators. The UI is not built until init runs.
     */
    public AdminFrame(final DMZGatewayAdminIfc pApp, final ServerProxy pServerConfig,
                        final AbstractDMZGatewayServerController pServiceController) {
        this.application = pApp;
        this.serverConfig = pServerConfig;
        this.serviceController = pServiceController;
    }

    /**
     * Builds the window. It reads statusUpdater, the six sort keys and the two tab indices, all of
     * which loadPreferences sets; with statusUpdater still null, building the panels and calling
     * setDisconnectedState would fail. createProfileTree must run before setDisconnectedState,
     * which empties the tree and selects its root.
     */
    protected void init() {

        // Configures every action from resources before any menu item or toolbar button is built
        // from it.
        initializeActions();

        setTitle(MessageFormat.format(resourceLoader.getString("Title"),
                                        application.getApplicationNameExternal(),
                                        application.getVersionNumber()));
        setIconImage(application.getLogoIcon().getImage());

        contentPanel = new JPanel();
        cardLayout = new CardLayout();
        contentPanel.setLayout(cardLayout);

        // Apply and revert start disabled. Only a selected, modified profile enables them, through
        // the selection handler or the proxy change handler.
        applyChangesAction.setEnabled(false);
        revertChangesAction.setEnabled(false);
        createMenuBar();

        profileChangeManager = new ProfileChangeManager();
        serverStats = new ServerStatus(serverConfig);

        horzSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        horzSplitPane.setOneTouchExpandable(true);

        final JLabel treePanelLabel = new JLabel(resourceLoader.getString("TreePaneTitle"));

        treePanelLabel.setFont(treePanelLabel.getFont().deriveFont(Font.BOLD));
        // The profile panel gets the shared updater and stats model. Its embedded status panel is
        // reused as profileLevelStatusPanel, which receives the profile-level sort keys and tab
        // and is refreshed by RefreshTask.
        profilePanel =
                new ProfilePanel(this, profileChangeManager, serverConfig, statusUpdater, serverStats);
        profileLevelStatusPanel = profilePanel.getStatusPanel();
        contentPanel.add(PROFILE_PANEL_NAME, profilePanel);

        // Global card showing every profile's status, fed by the same ServerStatus instance as the
        // tree.
        globalStatusPanel = new ProfileStatusPanel(DetailLevel.GLOBAL, statusUpdater, serverStats);
        // loadSortKey never returns null, so each panel always receives a definite column and
        // order.
        globalStatusPanel.setStatisticsTableSortKey(globalStatisticsTableSortKey);
        globalStatusPanel.setPncStatusTableSortKey(globalPncStatusTableSortKey);
        globalStatusPanel.setSiteStatusTableSortKey(globalSiteStatusTableSortKey);
        globalStatusPanel.setSelectedTab(globalPanelSelectedTab);

        profileLevelStatusPanel.setStatisticsTableSortKey(profileStatisticsTableSortKey);
        profileLevelStatusPanel.setPncStatusTableSortKey(profilePncStatusTableSortKey);
        profileLevelStatusPanel.setSiteStatusTableSortKey(profileSiteStatusTableSortKey);
        profileLevelStatusPanel.setSelectedTab(profilePanelSelectedTab);

        contentPanel.add(GLOBAL_PROFILE_STATUS_PANEL_NAME, globalStatusPanel);

        horzSplitPane.setRightComponent(contentPanel);

        treePanelLabel.setBorder(BorderFactory.createEtchedBorder());
        treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        createProfileTree();
        treePanel.add(new JScrollPane(profileTree), BorderLayout.CENTER);
        treePanel.add(treePanelLabel, BorderLayout.NORTH);

        horzSplitPane.setLeftComponent(treePanel);

        statusLabel = new JLabel();
        statusLabel.setBorder(BorderFactory.createEtchedBorder());

        final JSplitPane vertSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);

        getContentPane().add(createToolbar(), BorderLayout.NORTH);
        getContentPane().add(horzSplitPane, BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        // Placed after the tree panel is filled so that its preferred width reflects the tree.
        // populateUI repeats this once profiles are loaded.
        horzSplitPane.setDividerLocation(treePanel.getPreferredSize().width + TREE_PANE_WIDTH_PADDING);
        vertSplitPane.resetToPreferredSizes();

        // ProfileChangeHandler keeps the tree in step with profiles that are added or deleted.
        // ProfileProxyChangeHandler tracks edits to a proxy for the apply and revert actions.
        profileChangeManager.addChangeListener(new ProfileChangeHandler());
        profileChangeManager.addProxyChangeListener(new ProfileProxyChangeHandler());

        // Binds the help key on the whole root pane to the main help topic.
        final HelpBroker helpBroker = DMZGatewayAdminInstance.getInstance().getHelpBroker();
        helpBroker.enableHelpKey(getRootPane(), resourceLoader.getString("MainHelpTopicName"), helpBroker.getHelpSet());

        // Establish a listener for the service status and start polling

        updateServerServiceState();   // update initial state before creating the listener.

        serviceController.addServiceStateChangeListener(new ServiceStateChangeListener() {
            @Override
            public void serviceStateChanged(final ServiceStateChangeEvent pEvent) {

                // Events are sent from a polling thread.  While a service action is running the
                // flag is set and the events it generates are ignored.

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the queued runnable runs on the event thread, not
                        // when the polling thread raised the event, so events queued just before a
                        // service action starts are also dropped.
                        if (!ignoreServiceStateChangedEvents) {
                            updateServerServiceState();
                        }

                    }
                });
            }
        });

        // Cleared before polling starts so that the first polled events update the buttons.
        ignoreServiceStateChangedEvents = false;
        serviceController.startPollingServiceState();

        // Now disable all the actions until we connect

        setDisconnectedState();

        // Created after setDisconnectedState and before the connect attempt, since connectToServer
        // and the service actions show and dismiss this popup.
        statusPopup = new StatusPopup(this);
        // Either connects at once when the service is running, or asks whether to start or resume
        // it first.
        validateAndConnectToServer();

     }

    /**
     * Make all the actions the user can perform and set their initial state.
     */

    protected void initializeActions() {

        // Actions
        resourceLoader.initializeAction("RenameProfileAction", renameProfileAction);
        resourceLoader.initializeAction("ApplyChangesAction", applyChangesAction);
        resourceLoader.initializeAction("RevertChangesAction", revertChangesAction);
        resourceLoader.initializeAction("EnableActivityLoggingAction", enableActivityLoggingAction);
        resourceLoader.initializeAction("StartAction", startAction);
        resourceLoader.initializeAction("StopAction", stopAction);
        resourceLoader.initializeAction("ReStartAction", restartAction);

        resourceLoader.initializeAction("NewProfileAction", newProfileAction);
        resourceLoader.initializeAction("DeleteProfileAction", deleteProfileAction);

        resourceLoader.initializeAction("ConnectToServerAction", connectToServerAction);
        resourceLoader.initializeAction("DisconnectFromServerAction", disconnectFromServerAction);

    }
    /**
     * Populate the UI from the server.
     * This is called when we connect.
     */

    protected void populateUI() {

        // Runs on the event thread after ConnectToServerTask has connected and set isReadOnly and
        // connectedToServer. Loading the profiles first lets populateProfileTree build nodes from
        // the manager's proxies.
        profileChangeManager.setProfiles(serverConfig.profiles());
        serverConfig.addPeerNotificationChannelStatusChangeListener(pncStatusChangeHandler);
        serverConfig.addSiteStatusChangeListener(siteStatusChangeHandler);
        serverConfig.addConfigurationChangeListener(this);

        // Discards status kept from an earlier connection before the first fetch.
        serverStats.reset();
        enableActivityLoggingAction.setSelected(serverConfig.isActivityLoggingEnabled());
        // updateNow fetches once right away on its own thread. start schedules repeated fetches
        // only when auto-refresh is enabled, and does nothing if already started.
        statusUpdater.updateNow();
        statusUpdater.start();

        profilePanel.setServerIPAddresses(serverConfig.serverIPs());
        // Builds the nodes and reselects the remembered profile, which also switches the
        // right-hand card.
        populateProfileTree();

        // disable the ability to edit the profile tree if in read-only mode
        profileTree.setEditable(!isReadOnly);

        // The global panel is made editable whatever the read-only mode. The profile panel follows
        // isReadOnly.
        globalStatusPanel.updateStatus();
        globalStatusPanel.setReadOnly(false);
        profilePanel.getStatusPanel().updateStatus();
        profilePanel.setReadOnly(isReadOnly);
        // Refreshes the service buttons and status bar text now that connectedToServer is true.
        updateServerServiceState();

        newProfileAction.setEnabled(!isReadOnly);
        enableActivityLoggingAction.setEnabled(!isReadOnly);
        horzSplitPane.setDividerLocation(treePanel.getPreferredSize().width + TREE_PANE_WIDTH_PADDING);

        // Registered after the UI is filled. setDisconnectedState removes the connection listener
        // again, so a deliberate disconnect shows no lost-connection error.
        serverConfig.addConnectionStatusChangeListener(this);
        serverConfig.addReadOnlyStatusChangeListener(this);
        disconnectFromServerAction.setEnabled(true);
        connectToServerAction.setEnabled(false);

        // Read-only mode is announced once per connect. Later changes are reported by
        // readOnlyStatusChanged.
        if (isReadOnly) {
            JOptionPane.showMessageDialog(this, resourceLoader.getString("ReadOnlyModeActiveMessage"),
                   resourceLoader.getString("ReadOnlyModeActiveMessageBoxTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Put up the UI in a disconnected state.
     */

    protected void setDisconnectedState() {

        // Cleared first so that selecting the root below is not stored in selectedTreeItemText.
        // The preference keeps the last profile chosen while connected.
        connectedToServer = false;
        // Cancels any scheduled refresh so that no fetch runs against a closed connection.
        statusUpdater.stop();
        serverConfig.removeConnectionStatusChangeListener(this);
        serverStats.clear();
        globalStatusPanel.updateStatus();
        globalStatusPanel.updateStatistics();
        globalStatusPanel.setReadOnly(true);
        // The nodes are removed directly from the root, and nodeStructureChanged then tells the
        // tree to rebuild below it.
        rootTreeNode.removeAllChildren();
        treeModel.nodeStructureChanged(rootTreeNode);
        updateServerServiceState();
        // Selecting the root runs the selection handler, which shows the global card and disables
        // rename, delete, apply and revert.
        profileTree.setSelectionPath(new TreePath(rootTreeNode.getPath()));

        // Only connecting is left enabled; populateUI reverses these four settings.
        newProfileAction.setEnabled(false);
        enableActivityLoggingAction.setEnabled(false);
        disconnectFromServerAction.setEnabled(false);
        connectToServerAction.setEnabled(true);
    }

    /**
     * Validate that the service is started and attempt to connect the UI to it.
     * <p/>
     * Note that this is called when we are NOT connected to the server.  Therefore we cannot
     * call a server method. Instead, we ask the service controller, which polls the
     * service state.
     */

    protected void validateAndConnectToServer() {

        // Asks the controller for a fresh state; the same call is used by
        // updateServerServiceState.
        final ServiceStateEnum state = serviceController.getServiceState(true);
        if (state == ServiceStateEnum.SERVICE_STARTED) {
            connectToServer();
        } else {
            String message = null;

            // Starting the service and connecting are done on other threads by the start
            // action, so the GUI stays visible in the meantime.

            if (state == ServiceStateEnum.SERVICE_STOPPED || state == ServiceStateEnum.SERVICE_STOP_PENDING
                    || state == ServiceStateEnum.SERVICE_START_PENDING ) {
                // Stopped, stop pending and start pending share the stopped-service prompt. Any
                // other state except started, such as paused, gets the paused-service prompt.
                message =  resourceLoader.getString("StartStoppedServiceToConnectConfirmationMessage");
            } else {
                message =  resourceLoader.getString("StartPausedServiceToConnectConfirmationMessage");
            }

            int choice = JOptionPane.showConfirmDialog(AdminFrame.this, message,
                    resourceLoader.getString("StartServiceToConnectConfirmationMessageBoxTitle"),
                    JOptionPane.YES_NO_OPTION);

            if (choice == JOptionPane.YES_OPTION) {
                 // Passing true makes the service action connect once the start or resume
                 // succeeds. Answering No leaves the window disconnected.
                 startAction.startService(true);
            }
        }
    }
    /**
     * Starts connecting to the server engine on a separate thread while a status popup is shown.
     * <p/>
     * Once a connection to the server is made, the service's configuration, status,
     * and event notification data is loaded into the application.
     */

    protected void connectToServer() {

        // By putting the popup on the main window, it prevents user actions in the main window.

        this.statusPopup.setStatusText("Connecting...");
        // Shown before the worker starts. The popup is dismissed only in the runnables that
        // ConnectToServerTask queues when it finishes.
        statusPopup.display();
        setStatusBarText(resourceLoader.getString("ConnectingToServerStatusMessage"));
        // Connecting can take up to DEFAULT_CONNECTION_ATTEMPT_PERIOD plus a final attempt, so it
        // runs off the event thread.
        Thread t = new Thread(new ConnectToServerTask());
        t.start();
    }

    /**
     * Called on the event thread after setDisconnectedState, once all retries have failed.
     */
    protected void connectFailed() {
        showError(resourceLoader.getString("ConnectFailureErrorMessage"),
                  resourceLoader.getString("ConnectFailureErrorMessageBoxTitle"));
    }

    /**
     * Class used to connect to the DMZ Gateway Service asynchronously.
     */

    private class ConnectToServerTask implements Runnable {

        /**
         * Retries until one attempt succeeds or the window elapses. When every attempt fails at
         * once, attempts begin at roughly 0, 1, 2 … 10 seconds, about eleven in all, because the
         * loop test still passes at exactly 10000 ms. The UI work is queued back to the event
         * thread in both outcomes.
         */
        @Override
        public void run() {
            int ii = 1;
            boolean connected = false;
            Exception capturedException = null;
            final long startTime = System.currentTimeMillis();

            while (System.currentTimeMillis() - startTime <= DEFAULT_CONNECTION_ATTEMPT_PERIOD) {
                // Connection attempts can take longer than 1 second, so log each attempt in hopes
                // that we log that problem.
                LOGGER.debug("Performing connection attempt " + ii);

                try {
                    // Asks for the three notification kinds that the channel, site and
                    // configuration listeners registered in populateUI consume.
                    serverConfig.connectTo(EnumSet.of(
                            ClientOption.IncludeChannelStatusChangeNotifications,
                            ClientOption.IncludeSiteStatusChangeNotifications,
                            ClientOption.IncludeConfigurationChangeNotifications));
                    // Read right after connecting so that populateUI, which runs later on the
                    // event thread, sees the server's mode.
                    isReadOnly = serverConfig.isReadOnly();
                    connected = true;
                    // The break comes before the increment, so ii equals the number of the attempt
                    // that succeeded.
                    break;
                } catch (Exception e) {
                    LOGGER.debug("Failed to connect to server on attempt " + ii, e);
                    capturedException = e;

                    // wait 1 second before reconnecting
                    try {
                        // The pause lies outside the timed check. A sleep that starts near the end
                        // of the window still runs, and one more attempt follows if the elapsed
                        // time is still within the limit.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } catch (InterruptedException pE) {
                        // ignored
                    }
                }
                ++ii;
            }

            if (connected) {
                LOGGER.info("Successfully connected to server on attempt " + ii);
                // Set on this worker thread before populateUI is queued, so populateUI and the
                // selection events it causes see the connected state.
                connectedToServer = true;

                // Dismissed before populateUI, which may show a read-only message dialog.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        statusPopup.dismiss();
                        populateUI();
                    }
                });

            } else {
                // capturedException holds only the last failure; earlier ones are logged at debug
                // level.
                LOGGER.error("Failed to connect to server after " + ii + " attempts.",
                             capturedException);
                AdminFrame.this.connectedToServer = false;
                // setDisconnectedState runs before the error dialog so the buttons are already
                // reset while the message shows.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run(){
                        statusPopup.dismiss();
                        setDisconnectedState();
                        connectFailed();
                    }
                });
            }
        }
    }

    /**
     * May be called off the event thread, so all UI work is queued. Stopping the updater first
     * prevents further fetches before setDisconnectedState runs behind the modal error dialog.
     */
    @Override
    public void connectionLost(ServerProxy.ConnectionStatusChangeListener.Reason pReason) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run(){
                statusUpdater.stop();
                showError(resourceLoader.getString("ConnectionLostErrorMessage"),
                          resourceLoader.getString("ConnectionLostErrorMessageBoxTitle"));

                setDisconnectedState();
            }
        });
    }

    /**
     * Sets the bottom status label. Callers are on the event thread.
     */
    protected void setStatusBarText(final String pText) {
        statusLabel.setText(pText);
    }

    /**
     * Builds the tree once. The root wraps the shared status model, and profile nodes are added
     * and removed later without replacing the model.
     */
    protected void createProfileTree() {
        rootTreeNode = new AllProfilesNode(resourceLoader.getString("ProfileTreeRootNodeText"),
                                           serverStats);
        treeModel = new DefaultTreeModel(rootTreeNode);
        profileTree = new DecoratedTree(treeModel);
        profileTree.addTreeSelectionListener(treeSelectionListener);

        DecoratedTreeCellRenderer profileTreeCellRenderer = new DecoratedTreeCellRenderer();
        // The editor and the tree share one renderer instance.
        TreeCellEditor cellEditor = new ProfileTreeCellEditor(profileTree, profileTreeCellRenderer);
        // The handler is given the editor so it can read the edited text when editing ends.
        cellEditor.addCellEditorListener(new ProfileTreeCellEditorHandler(cellEditor));
        profileTree.setCellEditor(cellEditor);
        profileTree.addMouseListener(new ProfileTreeMouseHandler());
        profileTree.setCellRenderer(profileTreeCellRenderer);
        // Single selection is required, because rename, delete, apply and revert all act on
        // getLastSelectedPathComponent.
        profileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Binds the DELETE key to the delete action, which refuses to remove the last profile.
        profileTree.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), DELETE_PROFILE_ACTION_KEY);
        profileTree.getActionMap().put(DELETE_PROFILE_ACTION_KEY, deleteProfileAction);
    }

    protected void populateProfileTree() {
        // Removed while nodes are inserted so the selection handler runs only once, after the
        // final selection is set.
        profileTree.removeTreeSelectionListener(treeSelectionListener);
        ProfileNode profileNode;
        for (final ProfileProxy profile : profileChangeManager.profiles()) {
            profileNode = new ProfileNode(serverStats, profile);
            // orderedInsert places each node in the root's ordering rather than in the manager's
            // iteration order.
            rootTreeNode.orderedInsert(profileNode);
        }

        treeModel.nodeStructureChanged(rootTreeNode);

        // Falls back to the root, and so to the global card, when no child's text matches. An
        // empty or stale preference always ends there.
        AbstractProfileTreeNode selectedTreeItemNode = rootTreeNode;
        final int childCount = rootTreeNode.getChildCount();
        for (int ii = 0; ii < childCount; ++ii) {
            final AbstractProfileTreeNode childNode =
                    (AbstractProfileTreeNode) rootTreeNode.getChildAt(ii);
            // Matching is by exact display text, so the first child whose text equals the stored
            // string wins.
            if (childNode.displayText().equals(selectedTreeItemText)) {
                selectedTreeItemNode = childNode;
                break;
            }
        }
        // Re-added before the selection is set so that the handler switches the card and the
        // action states for the chosen node.
        profileTree.addTreeSelectionListener(treeSelectionListener);
        profileTree.setSelectionPath(new TreePath(selectedTreeItemNode.getPath()));
        // Assigned directly because selecting the path that is already selected fires no selection
        // event.
        selectedTreeItemText = selectedTreeItemNode.displayText();
    }

    protected JComponent createToolbar() {
        // Fixed toolbar whose buttons share the actions, so their enabled state follows the action
        // states.
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        toolBar.add(new JButton(connectToServerAction));
        toolBar.add(new JButton(disconnectFromServerAction));
        toolBar.addSeparator();
        toolBar.add(new JButton(startAction));
        toolBar.add(new JButton(stopAction));
        toolBar.add(new JButton(restartAction));
        toolBar.addSeparator();
        toolBar.add(new JButton(newProfileAction));
        toolBar.add(new JButton(deleteProfileAction));
        toolBar.add(new JButton(renameProfileAction));
        toolBar.add(new JButton(applyChangesAction));
        toolBar.add(new JButton(revertChangesAction));

        return toolBar;
    }

    protected void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // The same action objects back the menu items, the toolbar and the popup menu, so
        // setEnabled on an action updates all of them.
        JMenu profileMenu = resourceLoader.createMenu("ProfileMenu", new Action[] {
            newProfileAction,
            renameProfileAction,
            deleteProfileAction,
            null,
            applyChangesAction,
            revertChangesAction,
            null,
        });
        // Closes through close() rather than disposing the frame directly.
        JMenuItem exitMenuItem = resourceLoader.createMenuItem("ExitMenuItem");
        exitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pEvent) {
                close();
            }
        });
        profileMenu.add(exitMenuItem);
        menuBar.add(profileMenu);

        JMenu serverMenu = resourceLoader.createMenu("ServerMenu", new Action[] {
                connectToServerAction,
                disconnectFromServerAction,
                null,
                startAction,
                stopAction,
                restartAction,
        });
        serverMenu.addSeparator();
        serverMenu.add(new JCheckBoxMenuItem(enableActivityLoggingAction));
        menuBar.add(serverMenu);

        JMenu helpMenu = resourceLoader.createMenu("HelpMenu");
        JMenuItem helpContentsMenuItem = resourceLoader.createMenuItem("HelpContentsMenuItem");
        // Help contents opens the topic named by the HelpIdString resource through the shared help
        // broker.
        CSH.setHelpIDString(helpContentsMenuItem, resourceLoader.getString("HelpIdString"));
        HelpBroker helpBroker = DMZGatewayAdminInstance.getInstance().getHelpBroker();
        ActionListener listener = new CSH.DisplayHelpFromSource(helpBroker);
        helpContentsMenuItem.addActionListener(listener);
        helpMenu.add(helpContentsMenuItem);
        helpMenu.addSeparator();

        JMenuItem aboutMenuItem = resourceLoader.createMenuItem("AboutMenuItem");
        aboutMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pEvent) {
                // Resolved against the current working directory each time the About item is
                // chosen.
                File noticeFile = new File(NOTICE_FILENAME);
                AboutDialog dialog = new AboutDialog(AdminFrame.this, aboutDialogResourceBundle,
                                                     noticeFile, application.getVersionNumber());
                dialog.setVisible(true);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Load prefs
     * @param pPrefs the user prefs
     */
    @Override
    protected void loadPreferences(final Preferences pPrefs) {
        // Lets the base frame restore its own settings first.
        super.loadPreferences(pPrefs);

        // An empty default means no profile is matched, so the first connect selects the root.
        selectedTreeItemText = pPrefs.get(LAST_SELECTED_TREE_ITEM_KEY, "");

        final int defaultRefreshInterval = resourceLoader.getInteger(
                "DefaultStatisticsRefreshIntervalInSeconds", DEFAULT_STATISTICS_REFRESH_INTERVAL);
        // A stored value overrides the resource default.
        int statisticsRefreshInterval = pPrefs.getInt(STATISTICS_AUTO_REFRESH_INTERVAL_KEY, defaultRefreshInterval);

        // Example: a stored 0 or -5 is replaced by the resource value, or by 15 when the resource
        // gives none.
        if (statisticsRefreshInterval <= 0) {
            statisticsRefreshInterval = defaultRefreshInterval;
        }

        boolean enableAutoRefresh = resourceLoader.getBoolean("EnableStatisticsAutoRefresh", ENABLE_STATISTICS_AUTO_REFRESH_DEFAULT);
        // Same layering as the interval: the constant default is overridden by the resource value,
        // and both are overridden by the stored preference.
        enableAutoRefresh = pPrefs.getBoolean(ENABLE_STATISTICS_AUTO_REFRESH_KEY, enableAutoRefresh);
        // Created here rather than in init, so init must run after this method, since it passes
        // statusUpdater to the panels.
        statusUpdater = new ServerStatusUpdater(enableAutoRefresh, statisticsRefreshInterval);

        // Each key falls back to column 0 ascending when nothing usable is stored.
        globalStatisticsTableSortKey = loadSortKey(pPrefs, GLOBAL_STATISTICS_TABLE_BASE_KEY);
        globalPncStatusTableSortKey = loadSortKey(pPrefs, GLOBAL_PNC_STATUS_TABLE_BASE_KEY);
        globalSiteStatusTableSortKey = loadSortKey(pPrefs, GLOBAL_SITE_STATUS_TABLE_BASE_KEY);
        profileStatisticsTableSortKey = loadSortKey(pPrefs, PROFILE_STATISTICS_TABLE_BASE_KEY);
        profilePncStatusTableSortKey = loadSortKey(pPrefs, PROFILE_PNC_STATUS_TABLE_BASE_KEY);
        profileSiteStatusTableSortKey = loadSortKey(pPrefs, PROFILE_SITE_STATUS_TABLE_BASE_KEY);

        // Defaults to the first tab.
        globalPanelSelectedTab = pPrefs.getInt(GLOBAL_STATUS_PANEL_SELECTED_TAB_KEY, 0);
        profilePanelSelectedTab = pPrefs.getInt(PROFILE_STATUS_PANEL_SELECTED_TAB_KEY, 0);
    }

    /**
     * Closing goes ahead only when saveChanges reports that it may.
     */
    protected boolean canClose() {
        return saveChanges();
    }

    /**
     * Asks the user whether to save each modified profile.
     *
     * @return true if it is ok to continue; false if the user cancelled
     *         or a profile could not be saved.
     */
    protected boolean saveChanges() {
        // The loop stops at the first profile whose save fails or whose prompt is cancelled.
        // Profiles after it are not prompted.
        boolean saved = true;
        final int profileCount = rootTreeNode.getChildCount();
        for (int ii = 0; saved && ii < profileCount; ++ii) {
            // Every child of the root is taken to be a ProfileNode.
            final ProfileNode node = (ProfileNode) rootTreeNode.getChildAt(ii);
            final ProfileProxy proxy = node.profile();
            if (proxy.isModified()) {
                // The modified profile is selected before the prompt, which also switches the
                // right-hand card to it.
                profileTree.setSelectionPath(new TreePath(node.getPath()));
                String promptFormat =
                        resourceLoader.getString("SaveChangesConfirmationMessageFormatString");
                String prompt =  String.format(promptFormat, proxy.getProfileName());
                int status = JOptionPane.showConfirmDialog(AdminFrame.this, prompt,
                        resourceLoader.getString("SaveChangesConfirmationMessageBoxTitle"),
                        JOptionPane.YES_NO_CANCEL_OPTION);

                // Yes saves through the manager, and its result becomes the outcome. No leaves
                // saved true and moves on.
                if (status == JOptionPane.YES_OPTION) {
                    saved = profileChangeManager.updateProfile(proxy);
                } else {
                    // Only Cancel stops. Closing the dialog returns CLOSED_OPTION, which is not
                    // CANCEL_OPTION, so it counts as No.
                    saved = status != JOptionPane.CANCEL_OPTION;
                }
            }
        }
        return saved;
    }

    /**
     * Carry out any pre-shutdown actions after canClose has returned true and before
     * connections are broken and the VM terminated.
     */

    protected void shutdown() {
         // Disconnects before stopping the updater.
         serverConfig.disconnectFrom();
         statusUpdater.stop();
    }

    /**
     * Save user prefs
     * @param pPrefs the user prefs
     */
    @Override
    protected void savePreferences(final Preferences pPrefs) {
        super.savePreferences(pPrefs);

        // Stores the last text recorded while connected, not the current selection, so the root
        // selected after a disconnect does not overwrite it.
        pPrefs.put(LAST_SELECTED_TREE_ITEM_KEY, selectedTreeItemText);
        // The interval and enabled flag come from the live updater, so changes made through the
        // status panels are kept.
        pPrefs.putInt(STATISTICS_AUTO_REFRESH_INTERVAL_KEY,
                      statusUpdater.getAutoUpdateInterval());
        pPrefs.putBoolean(ENABLE_STATISTICS_AUTO_REFRESH_KEY,
                          statusUpdater.isAutoUpdateEnabled());

        // Sort keys are read back from the panels, and a null key is skipped by saveSortKey.
        saveSortKey(pPrefs, GLOBAL_STATISTICS_TABLE_BASE_KEY,
                    globalStatusPanel.getStatisticsTableSortKey());
        saveSortKey(pPrefs, GLOBAL_PNC_STATUS_TABLE_BASE_KEY,
                    globalStatusPanel.getPncStatusTableSortKey());
        saveSortKey(pPrefs, GLOBAL_SITE_STATUS_TABLE_BASE_KEY,
                    globalStatusPanel.getSiteStatusTableSortKey());

        saveSortKey(pPrefs, PROFILE_STATISTICS_TABLE_BASE_KEY,
                    profileLevelStatusPanel.getStatisticsTableSortKey());
        saveSortKey(pPrefs, PROFILE_PNC_STATUS_TABLE_BASE_KEY,
                    profileLevelStatusPanel.getPncStatusTableSortKey());
        saveSortKey(pPrefs, PROFILE_SITE_STATUS_TABLE_BASE_KEY,
                    profileLevelStatusPanel.getSiteStatusTableSortKey());

        pPrefs.putInt(GLOBAL_STATUS_PANEL_SELECTED_TAB_KEY, globalStatusPanel.getSelectedTab());
        pPrefs.putInt(PROFILE_STATUS_PANEL_SELECTED_TAB_KEY, profileLevelStatusPanel.getSelectedTab());
    }

    /**
     * A null key writes nothing, so the values stored last time stay in place. The order is stored
     * as its SortOrder ordinal.
     */
    protected void saveSortKey(final Preferences pPrefs,
                               final String pBaseKey,
                               final RowSorter.SortKey pSortKey) {
        if (pSortKey != null) {
            pPrefs.putInt(pBaseKey + TABLE_SORT_COLUMN_KEY_SUFFIX, pSortKey.getColumn());
            pPrefs.putInt(pBaseKey + TABLE_SORT_ORDER_KEY_SUFFIX, pSortKey.getSortOrder().ordinal());
        }
    }

    /**
     * Never returns null. Example: stored column 3 with order 1 (DESCENDING) gives SortKey(3,
     * DESCENDING). A stored order of 2 (UNSORTED) or a negative column gives SortKey(0,
     * ASCENDING), and missing keys also give column 0 ascending.
     */
    protected RowSorter.SortKey loadSortKey(final Preferences pPrefs,
                                            final String pBaseKey) {
        RowSorter.SortKey sortKey = null;
        final int column = pPrefs.getInt(pBaseKey + TABLE_SORT_COLUMN_KEY_SUFFIX, 0);
        final int sortOrdinal = pPrefs.getInt(pBaseKey + TABLE_SORT_ORDER_KEY_SUFFIX, SortOrder.ASCENDING.ordinal());

        if (column >= 0 && (sortOrdinal == SortOrder.ASCENDING.ordinal() ||
                            sortOrdinal == SortOrder.DESCENDING.ordinal())) {
            final SortOrder sortOrder = sortOrdinal == SortOrder.ASCENDING.ordinal() ?
                    SortOrder.ASCENDING : SortOrder.DESCENDING;
            sortKey = new RowSorter.SortKey(column, sortOrder);
        } else {
            sortKey = new RowSorter.SortKey(0, SortOrder.ASCENDING);
        }

        return sortKey;
    }

    /**
     * Modal error dialog centred on the frame; it must be called on the event thread.
     */
    protected void showError(final String pMessage, final String pTitle) {
        JOptionPane.showMessageDialog(this, pMessage, pTitle, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Applies the result of an in-place rename once the tree's cell editor stops or cancels.
     */
    private class ProfileTreeCellEditorHandler implements CellEditorListener {

        private final TreeCellEditor treeCellEditor;

        public ProfileTreeCellEditorHandler(final TreeCellEditor pTreeCellEditor) {
            treeCellEditor = pTreeCellEditor;
        }

        /**
         * Acts on the selected node. Single selection makes that the node being edited. The text
         * is trimmed and compared with the current name; an unchanged name sends nothing. This
         * method does not touch the tree, which profileRenamed updates. A failed rename is logged
         * and reported with the exception message.
         */
        private void changeProfileName() {
            ProfileNode node =
                    (ProfileNode) profileTree.getLastSelectedPathComponent();
            if (node != null) {
                ProfileProxy profile = node.profile();
                String newName =
                        treeCellEditor.getCellEditorValue().toString().trim();
                if (!newName.equals(profile.getProfileName())) {
                    try {
                        serverConfig.renameProfile(profile, newName);
                    }  catch (IOException e) {
                        LOGGER.error("Profile rename failed", e);
                        String errorFormat =
                                resourceLoader.getString("RenameFailureErrorMessage");
                        String errorMessage = String.format(errorFormat, e.getMessage());
                        showError(errorMessage, resourceLoader.getString("RenameFailureErrorMessageBoxTitle"));
                    }
                }
            }
        }
        /**
         * A cancelled edit also applies the typed name, because ProfileTreeCellEditor cancels only
         * after the name has passed validation.
         */
        @Override
        public void editingCanceled(ChangeEvent pEvent) {
            changeProfileName();
            renameProfileAction.setEnabled(true);
        }

        /**
         * Rename is re-enabled here only outside read-only mode.
         */
        @Override
        public void editingStopped(ChangeEvent pEvent) {
            changeProfileName();
            renameProfileAction.setEnabled(!isReadOnly);
        }
    }

    /**
     * The server's notice is handed to the manager. ProfileChangeHandler, registered with that
     * manager in init, then adds the tree node on the event thread.
     */
    @Override
    public void profileAdded(final Profile pProfile) {
        profileChangeManager.createProfile(pProfile.getProfileConfig());
    }

    /**
     * Looks the proxy up by name, since only the name is given. An unknown name is logged and
     * ignored.
     */
    @Override
    public void profileDeleted(final String pProfileName) {
        final ProfileProxy proxy =  profileChangeManager.getProxy(pProfileName);
        if (proxy == null) {
            LOGGER.error("Failed to find proxy for profile \"" + pProfileName + "\"");
        } else {
            profileChangeManager.deleteProfile(proxy);
        }
    }

    /**
     * Queued to the event thread. In read-only mode the proxy copies the server's configuration
     * and the panel reloads it if it shows that profile; otherwise the node is only repainted.
     */
    @Override
    public void profileUpdated(final Profile pProfile) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                if (isReadOnly) {
                    ProfileProxy proxy = profileChangeManager.getProxy(pProfile);
                    if (proxy != null) {
                        // in "read-only" mode, sync the ProfileConfig property of the proxy with
                        // the server's data so it can be displayed in the ProfilePanel.
                        proxy.setProfileConfig(pProfile.getProfileConfig());
                        if (pProfile.equals(profilePanel.getProfile())) {
                            profilePanel.setProfile(pProfile);
                        }
                    } else {
                        LOGGER.error("Failed to find proxy for profile \"" + pProfile + "\"");
                    }
                } else {
                    // findNode returns null for a profile with no node, and then nothing is
                    // repainted.
                    ProfileNode nodeChanged = findNode(pProfile);
                    if (nodeChanged != null) {
                        treeModel.nodeChanged(nodeChanged);
                    }
                }
            }
        });
    }

    /**
     * Queued to the event thread. The proxy is found under the old name, status tables and names
     * are updated, and the node is moved to keep the tree ordered.
     */
    @Override
    public void profileRenamed(final String pOldProfileName,
                               final String pNewProfileName) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("START profileRenamed.run(): profileRenamed(" + pOldProfileName + "," + pNewProfileName + ")");
                // Looked up by the old name, since the proxy's name has not changed yet at this
                // point.
                final ProfileProxy proxy =  profileChangeManager.getProxy(pOldProfileName);
                if (proxy == null) {
                    LOGGER.error("Failed to find proxy for profile \"" + pOldProfileName + "\"");
                } else {
                    // The old name no longer exists, so we don't have a way to find it in the
                    // status panels short of searching each time for one with the same profile
                    // instance.

                    final ProfileNode node = findNode(proxy);
                    // A proxy with no tree node is logged and nothing else changes.
                    if (node == null) {
                        LOGGER.error("Unable to find tree node for profile \"" + pOldProfileName + "\"");
                    } else {
                        // The status tables are renamed before the proxy's name changes, while
                        // they can still match the profile under its old name. The per-profile
                        // panel is renamed only when it shows this profile.
                        serverStats.renameProfile(proxy, pNewProfileName);
                        // The global panel is always renamed, because it lists every profile.
                        globalStatusPanel.renameProfile(proxy, pNewProfileName);
                        if (proxy.equals(profilePanel.getProfile())) {
                            profilePanel.getStatusPanel().renameProfile(proxy, pNewProfileName);
                        }

                        // now for a funny business.  The proxy's profile instance
                        // will be replaced by the profile changed manager, but at
                        // this point in time two snapshot instances of the original
                        // profile exist.  To get both of these in sync with the new
                        // profile name instance, we cheat, setting their profile
                        // name to the desired one.
                        proxy.getProfile().getProfileConfig().setProfileName(pNewProfileName);
                        // The proxy's own configuration is renamed after the snapshot inside it,
                        // so both carry the new name before the node is reordered.
                        LOGGER.debug("BEFORE setProfileName(pNewName)");
                        proxy.getProfileConfig().setProfileName(pNewProfileName);

                        LOGGER.debug("AFTER setProfileName(pNewName)");

                        // if the profile is selected, then we be sure to fix up
                        // the selected node and reset the selection path to it.
                        final boolean isSelected = isProfileSelected(proxy);

                        // remove the node from the tree and resort it back into
                        // the tree again.
                        treeModel.removeNodeFromParent(node);
                        // Selection is read before the node is removed, because JTree drops the
                        // selection of a removed node. The node is then reinserted at its ordered
                        // position, and that index is reported to the model.
                        final int nodeIndex = rootTreeNode.orderedInsert(node);
                        treeModel.nodesWereInserted(rootTreeNode, new int[] { nodeIndex });
                        // Restores the selection that the removal dropped, so the selection
                        // handler shows the renamed profile again.
                        if (isSelected) {
                            profileTree.setSelectionPath(new TreePath(node.getPath()));
                        }
                    }
                }
                LOGGER.debug("END profileRenamed.run(): profileRenamed(" + pOldProfileName + "," + pNewProfileName + ")");
            }
        });
    }

    /**
     * Setting SELECTED_KEY updates the checkbox item without calling actionPerformed, so no
     * request goes back to the server.
     */
    @Override
    public void activityLoggingStatusChanged(final boolean pEnabled) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                enableActivityLoggingAction.setSelected(pEnabled);
            }
        });
    }

    @Override
    public void readOnlyStatusChanged(final boolean isInReadOnlyState) {
        // Assigned on the calling thread before the UI work is queued, so code that runs before
        // that work already sees the new mode.
        isReadOnly = isInReadOnlyState;

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (!isReadOnly) {
                    // Only leaving read-only mode is announced here. Entering it is announced by
                    // populateUI on the next connect.
                    JOptionPane.showMessageDialog(AdminFrame.this, resourceLoader.getString("ReadOnlyModeInactiveMessage"),
                            resourceLoader.getString("ReadOnlyModeInactiveMessageBoxTitle"), JOptionPane.INFORMATION_MESSAGE);
                }

                // Adjust the actions and such in the UI to match the read-only state.
                //
                // 1) Disable the ability to edit the profile tree
                // 2) Disable the ability to add profiles
                // 3) Disable the ability enable activity logging
                // 4) Disable the profile panel items if not already disabled

                profileTree.setEditable(!isReadOnly);
                // The panel's fields follow the new mode at once, while the tree's editable flag
                // is set just above.
                profilePanel.setReadOnly(isReadOnly);
                newProfileAction.setEnabled(!isReadOnly);
                enableActivityLoggingAction.setEnabled(!isReadOnly);

                // Re-select the current tree path to update the UI correctly
                TreePath currentSelectionPath = profileTree.getSelectionPath();
                // Selecting the same path again fires no event. Clearing first forces the
                // selection handler to re-run and recompute rename, delete, apply and revert for
                // the new mode. A null path means nothing is selected, so nothing is redone.
                if (currentSelectionPath != null) {
                    profileTree.clearSelection();
                    profileTree.setSelectionPath(currentSelectionPath);
                }
            }
        });
    }


    /**
     * Mirrors the manager's profile additions and deletions in the tree, always on the event
     * thread.
     */
    private class ProfileChangeHandler extends ProfileChangeListenerAdapter {

        @Override
        public void profileAdded(final Profile pProfile) {

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The node wraps the manager's proxy for the profile, not the Profile object
                    // that arrived.
                    final ProfileNode node =
                            new ProfileNode(serverStats, profileChangeManager.getProxy(pProfile));
                    // Inserted at its ordered position, and only that index is reported, so the
                    // rest of the tree keeps its state.
                    final int nodeIndex = rootTreeNode.orderedInsert(node);
                    treeModel.nodesWereInserted(rootTreeNode, new int[] { nodeIndex });

                    // select it if ui is NOT in read-only mode
                    if (!isReadOnly) {
                        profileTree.setSelectionPath(new TreePath(node.getPath()));
                    }
                }
            });
        }

        /**
         * The selection moves before removal so the right-hand card shows a neighbour rather than
         * a deleted profile.
         */
        @Override
        public void profileDeleted(final Profile pProfile) {

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {

                    // A profile with no node is ignored.
                    final ProfileNode node = findNode(pProfile);
                    if (node != null) {
                        if (isProfileSelected(pProfile)) {
                            selectNextChild(node);
                        }

                        // Removal through the model notifies the tree directly.
                        treeModel.removeNodeFromParent(node);
                    }
                }
            });
        }
    }

    /**
     * Tracks edits to a proxy: keeps apply and revert in step with the proxy's modified flag and
     * repaints its node.
     */
    private class ProfileProxyChangeHandler implements ProfileProxyChangeListener {

        /**
         * Approves every commit request unconditionally.
         */
        @Override
        public boolean comitProxyChangesRequested(final ProfileProxy pProxy) {
            return true;
        }

        @Override
        public void proxyChanged(final ProfileProxy pProxy) {

            // Apply and revert are set from this proxy's flag whether or not it is the selected
            // profile.
            boolean results = pProxy.isModified();
            applyChangesAction.setEnabled(results);
            revertChangesAction.setEnabled(results);
            // findNode is given the proxy, so matching uses the proxy's equals against each node's
            // profile.
            ProfileNode node = findNode(pProxy);
            treeModel.nodeChanged(node);
        }
    }

    /**
     * Chooses the right-hand card and the profile action states from the node that was just
     * selected.
     */
    private class TreeSelectionChangeHandler  implements TreeSelectionListener, Serializable {
        @Override
        public void valueChanged(final TreeSelectionEvent pEvent) {
            final TreePath newLeadSelectionPath = pEvent.getNewLeadSelectionPath();

            // A null lead path, such as after clearSelection, changes nothing.
            if (newLeadSelectionPath != null) {
                final DecoratedTreeNode selectedNode =
                        (DecoratedTreeNode) newLeadSelectionPath.getLastPathComponent();
                if (connectedToServer) {
                    // the first time, the selection path is bogus since this action will
                    // be enabled once the state is restored from preferences.  Ignore it!
                    selectedTreeItemText = selectedNode.displayText();
                }

                // Profile nodes show the editor card. Rename and delete depend on read-only mode,
                // and apply and revert depend on unsaved edits.
                if (selectedNode instanceof ProfileNode) {
                    ProfileNode profileNode = (ProfileNode) selectedNode;
                    profilePanel.setProfile(profileNode.profile());
                    cardLayout.show(contentPanel, PROFILE_PANEL_NAME);
                    renameProfileAction.setEnabled(!isReadOnly);
                    deleteProfileAction.setEnabled(!isReadOnly);
                    boolean isModified = profileNode.profile().isModified();
                    applyChangesAction.setEnabled(isModified);
                    revertChangesAction.setEnabled(isModified);
                } else {
                    // The root, or any other node type, shows the global card and disables every
                    // per-profile action.
                    cardLayout.show(contentPanel, GLOBAL_PROFILE_STATUS_PANEL_NAME);
                    deleteProfileAction.setEnabled(false);
                    renameProfileAction.setEnabled(false);
                    applyChangesAction.setEnabled(false);
                    revertChangesAction.setEnabled(false);
                }
            }
        }
    }

    /**
     * Builds a context menu on the tree.
     */
    private class ProfileTreeMouseHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent pE) {
            // All three mouse events are routed here because the popup trigger arrives on press on
            // some platforms and on release on others.
            showContextMenu(pE);
        }

        @Override
        public void mousePressed(MouseEvent pE) {
            showContextMenu(pE);
        }

        @Override
        public void mouseReleased(MouseEvent pE) {
            showContextMenu(pE);
        }

        /**
         * The node under the pointer is selected first. The selection handler runs synchronously,
         * so the enabled checks below already reflect the clicked node.
         */
        private void showContextMenu(MouseEvent pEvent) {
            AdminFrame frame = AdminFrame.this;
            final TreePath clickedPath = frame.profileTree.getPathForLocation(pEvent.getX(), pEvent.getY());

            // A click on empty space leaves the selection as it was.
            if (clickedPath != null) {
                frame.profileTree.setSelectionPath(clickedPath);
            }

            if (pEvent.isPopupTrigger()) {
                final JPopupMenu popupMenu = new JPopupMenu();
                popupMenu.add(new JMenuItem(AdminFrame.this.newProfileAction));

                // Rename being enabled stands for a profile being selected outside read-only mode,
                // so rename and delete are offered together. Apply and revert are added only when
                // the profile has unsaved edits.
                if (AdminFrame.this.renameProfileAction.isEnabled()) {
                    popupMenu.add(new JMenuItem(AdminFrame.this.renameProfileAction));
                    popupMenu.add(new JMenuItem(AdminFrame.this.deleteProfileAction));

                    if (AdminFrame.this.applyChangesAction.isEnabled()) {
                        popupMenu.addSeparator();
                        popupMenu.add(new JMenuItem(AdminFrame.this.applyChangesAction));
                        popupMenu.add(new JMenuItem(AdminFrame.this.revertChangesAction));
                    }
                }

                popupMenu.show(pEvent.getComponent(), pEvent.getX(), pEvent.getY());
            }
        }
    };

    /**
     * True only when a ProfileNode is selected and its profile equals the argument under equals. A
     * root selection or no selection gives false.
     */
    protected boolean isProfileSelected(final Profile pProfile) {
        boolean results = false;
        final TreePath nodePath = profileTree.getSelectionPath();

        if ((nodePath != null) && (nodePath.getLastPathComponent() instanceof ProfileNode)) {
            final ProfileNode selectedNode =
                    (ProfileNode) nodePath.getLastPathComponent();
            results = selectedNode.profile().equals(pProfile);
        }

        return results;
    }

    /**
     * Linear scan of the root's children by equals. It returns the first match, or null when none
     * matches, and treats every child as a ProfileNode.
     */
    protected ProfileNode findNode(final Profile pProfile) {
        ProfileNode results = null;

        final int profileCount = rootTreeNode.getChildCount();
        for (int ii = 0; ii < profileCount; ++ii) {
            final ProfileNode profileNode =
                    (ProfileNode) rootTreeNode.getChildAt(ii);
            if (profileNode.profile().equals(pProfile)) {
                results = profileNode;
                break;
            }
        }
        return results;
    }

    /**
     * Picks the next sibling, or else the previous one, or else the parent. Example: with children
     * A, B and C, removing B selects C, removing C selects B, and removing a sole child selects
     * the root.
     */
    protected void selectNextChild(final DefaultMutableTreeNode pNode) {
        final DefaultMutableTreeNode parent =
                (DefaultMutableTreeNode) pNode.getParent();
        DefaultMutableTreeNode newSelection = null;

        final int myIndex = parent.getIndex(pNode);

        if (myIndex < (parent.getChildCount() - 1)) {
            newSelection =
                    (DefaultMutableTreeNode) parent.getChildAt(myIndex + 1);
        } else if (myIndex > 0) {
            newSelection =
                    (DefaultMutableTreeNode) parent.getChildAt(myIndex - 1);
        }

        if (newSelection == null) {
            newSelection = parent;
        }

        profileTree.setSelectionPath(new TreePath(newSelection.getPath()));
    }

    /**
     * In-place editor for profile names. The document filter limits typing to
     * MAX_PROFILE_NAME_LENGTH characters, and both ways of ending an edit check the name first.
     */
    private class ProfileTreeCellEditor extends DecoratedTreeCellEditor {

        public ProfileTreeCellEditor(final JTree pTree,
                                     final DefaultTreeCellRenderer pRenderer) {
            super(pTree, pRenderer, new ProfileNameDocumentFilter(ProfileConfig.MAX_PROFILE_NAME_LENGTH));
        }

        /**
         * Runs the ProfileConfig format rules first, then uniqueness. A name equal to the current
         * one skips the uniqueness check, so keeping the same name passes. Each failure shows its
         * own error dialog.
         */
        private boolean validateProfileName() {
            final ProfileNode profileNode =
                    (ProfileNode) profileTree.getLastSelectedPathComponent();
            final String oldName = profileNode.profile().getProfileName();
            final String newName = getCellEditorValue().toString() == null ? "" :  getCellEditorValue().toString().trim();
            final StringBuilder errorMessage = new StringBuilder();
            boolean results = ProfileConfig.validateProfileName(newName, errorMessage);

            if (!results) {
                showError(errorMessage.toString(), resourceLoader.getString("InvalidProfileNameMessageBoxTitle"));
            } else if (!oldName.equals(newName) && (!profileChangeManager.isProfileNameUnique(newName))) {
                String errorFormat =
                        resourceLoader.getString("ProfileNameInUseFormatString");
                String errorMessageString = String.format(errorFormat, newName);
                showError(errorMessageString, resourceLoader.getString("ProfileNameInUseMessageBoxTitle"));
                results = false;
            }
            return results;
        }

        @Override
        public void cancelCellEditing() {
            // An invalid name keeps the editor open instead of discarding the edit; only the
            // rename action is re-enabled.
            if (validateProfileName()) {
                super.cancelCellEditing();
            } else {
                // cancel validation edit and enable action
                renameProfileAction.setEnabled(true);
            }
        }

        @Override
        public boolean stopCellEditing() {
            boolean results = false;
            // Returning false tells the tree to keep editing, so an invalid name stays in the
            // field.
            if (validateProfileName()) {
                results = super.stopCellEditing();
            }
            return results;
        }
    }

    /**
     * Opens the new-profile wizard unless the server's profile limit has been reached.
     */
    private class NewProfileAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {

            int profileCountLimit = serverConfig.getProfileLimit();

            // Example: with a limit of 5 and 5 profiles, 5 >= 5 shows the limit error and no
            // wizard.
            if ((profileChangeManager.profileCount() >= profileCountLimit)) {
                String message = String.format(resourceLoader.getString("ProfileLimitReachedFormatString"), profileCountLimit);
                showError(message, resourceLoader.getString("ProfileLimitReachedMessageBoxTitle"));
            } else {
                // The wizard works through the manager and the server proxy, and the new node
                // arrives through ProfileChangeHandler.
                NewProfileWizard wizard = new NewProfileWizard(AdminFrame.this,
                        profileChangeManager, serverConfig, serverConfig.serverIPs());
                wizard.showModal();
            }
        }
    }

    /**
     * Deletes the selected profile on the server after confirmation. The last remaining profile
     * cannot be deleted.
     */
    private class DeleteProfileAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Example: with 2 profiles deletion is allowed; with 1 the error is shown.
            if (profileChangeManager.profileCount() > 1) {
                ProfileNode node =
                        (ProfileNode) profileTree.getLastSelectedPathComponent();
                String message = String.format(
                        resourceLoader.getString("DeleteProfileConfirmationFormatString"),
                        node.displayText());

                int choice = JOptionPane.showConfirmDialog(AdminFrame.this, message,
                        resourceLoader.getString("DeleteProfileConfigrmationMessageBoxTitle"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                // No and Cancel both leave the profile in place.
                if (choice == JOptionPane.YES_OPTION) {
                    try {
                        // This action does not change the tree; the node is removed in
                        // ProfileChangeHandler.profileDeleted once the manager reports the
                        // deletion.
                        serverConfig.deleteProfile(node.profile());
                    } catch (IOException e) {
                        LOGGER.error("Delete profile failure", e);
                        String errorFormat =
                                resourceLoader.getString("DeleteProfileFailureErrorMessage");
                        String errorMessage = String.format(errorFormat, e.getMessage());
                        showError(errorMessage, resourceLoader.getString("DeleteProfileFailureErrorMessageBoxTitle"));
                    }
                }
            } else {
                showError(resourceLoader.getString("LastProfileDeleteNotAllowedErrorMessage"),
                        resourceLoader.getString("LastProfileDeleteNotAllowedErrorMessageBoxTitle"));
            }
        }
    }

    /**
     * Starts in-place editing of the selected node and disables itself until the editor's handler
     * or cancelCellEditing re-enables it.
     */
    private class RenameProfileAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            TreePath path = profileTree.getSelectionPath();
            if (path != null) {
                profileTree.startEditingAtPath(path);
                setEnabled(false);
            }
        }
    }

    /**
     * Sends the selected profile's pending edits through the manager. The buttons are disabled
     * only when updateProfile reports success, so a failed save leaves them available.
     */
    private class ApplyChangesAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            if (profileTree.getSelectionCount() == 1) {
                ProfileNode node =
                        (ProfileNode) profileTree.getLastSelectedPathComponent();
                if (profileChangeManager.updateProfile(node.profile())) {
                    applyChangesAction.setEnabled(false);
                    revertChangesAction.setEnabled(false);
                }
            }
        }
    }

    /**
     * Discards the selected proxy's pending edits.
     */
    private class RevertChangesAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            if (profileTree.getSelectionCount() == 1) {
                ProfileNode node =
                        (ProfileNode) profileTree.getLastSelectedPathComponent();
                // Discards the pending edits on the proxy, then reloads the panel and repaints the
                // node so both show the reverted values.
                node.profile().undoChanges();
                profilePanel.setProfile(node.profile());
                treeModel.nodeChanged(node);
                applyChangesAction.setEnabled(false);
                revertChangesAction.setEnabled(false);
            }
        }
    }

    /**
     * Toggle action behind the Server menu's checkbox item. Its SELECTED_KEY value holds the
     * logging state.
     */
    private class EnableActivityLoggingAction  extends AbstractAction {
        public EnableActivityLoggingAction() {
            super();
        }

        private static final long serialVersionUID = 1L;

        /**
         * Used to mirror the server's state into the checkbox without sending a request.
         */
        public void setSelected(final boolean pIsSelected) {
            putValue(Action.SELECTED_KEY, pIsSelected);
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // The checkbox item has already flipped SELECTED_KEY by the time this runs, so the
            // value read is the state the user asked for.
            Boolean si = (Boolean) getValue(Action.SELECTED_KEY);
            try {
                serverConfig.enableActivityLogging(si);
            } catch (IOException e) {
                LOGGER.error("Setting of enable activity logging failed", e);
                showError(resourceLoader.getString("SetEnableActivityLoggingFailureErrorMessage"),
                        resourceLoader.getString("SetEnableActivityLoggingFailureErrorMessageBoxTitle"));
            }
        }

    }

    /**
     * Service operations run by ServiceActionRunnable. Start chooses RESUME_SERVICE whenever the
     * service is not stopped.
     */
    private enum ServiceActionEnum {
        START_SERVICE,
        STOP_SERVICE,
        RESUME_SERVICE,
        RESTART_SERVICE
    }

    /**
     * Async service runner.  This call runs in a different thread from
     * the EDT.  If there is a request to make a connection, after issuing
     * the service request, it will queue a runnable to make this happen
     * on the EventQueue.
     */

    private class ServiceActionRunnable implements Runnable {
        /**
         * Operation to run and whether to connect after it succeeds.
         */
        final private ServiceActionEnum action;
        final private boolean attemptConnection;

        public ServiceActionRunnable(final ServiceActionEnum pAction, final boolean pAttemptConnection) {
            action = pAction;
            attemptConnection = pAttemptConnection;
        }

        /**
         * Runs the chosen controller call on this worker thread and keeps the resource error text
         * if the call returns false. The outcome is then handed to the event thread.
         */
        @Override
        public void run() {

            final StringBuilder errorMessage = new StringBuilder();

            // call the service

            switch(action) {
                case START_SERVICE:
                    if (!serviceController.startService()) {
                        errorMessage.append(resourceLoader.getString("ServiceStartFailed"));
                    }

                    break;
                case STOP_SERVICE:
                    if (!serviceController.stopService()) {
                        errorMessage.append(resourceLoader.getString("ServiceStopFailed"));
                    }

                    break;
                case RESUME_SERVICE:
                    if (!serviceController.resumeService()) {
                        errorMessage.append(resourceLoader.getString("ServiceResumeFailed"));
                    }

                    break;
                case RESTART_SERVICE:
                    if (!serviceController.restartService()) {
                        errorMessage.append(resourceLoader.getString("ServiceRestartFailed"));
                    }

                    break;
                // Not reached by any current constant; if it were, no error text would be added.
                default:
                    LOGGER.error("Missing case statement for enum: " + action);
            }

            // Back on the EDT: close the popup and, if successful and requested, connect.

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run(){
                    // The popup is dismissed and the ignore flag cleared before the state refresh,
                    // so the buttons reflect the service's real state after the action.
                    statusPopup.dismiss();
                    ignoreServiceStateChangedEvents = false;
                    LOGGER.debug("ServiceActionRunnable.run: Calling updateServerServiceState");
                    updateServerServiceState();
                    LOGGER.debug("ServiceActionRunnable.run: Called updateServerServiceState");

                    // An error is shown instead of connecting. A successful action with
                    // attemptConnection false, as for stop, ends here with only the refreshed
                    // state.
                    if (errorMessage.length() > 0) {
                            LOGGER.error(errorMessage.toString());
                            JOptionPane.showMessageDialog(AdminFrame.this, errorMessage.toString(),
                                resourceLoader.getString("ServiceActionFailedTitle"), JOptionPane.ERROR_MESSAGE);
                    } else if (attemptConnection) {
                        connectToServer();
                    }
                }
            });
        }
    }

    /**
     * Invoke actions typically result in one of the following service calls.
     * <p/>
     * StartService()
     * StopService()
     * ResumeService()
     * RestartService()
     * <p/>
     * The request is run on another thread.  While it runs, a status popup is
     * shown on the main window and the service actions are disabled.
     *
     * @param pAction The service action to perform.
     * @param pPopupText The text shown in the popup during processing.
     * @param pStatuText The text shown in the status line of the main UI.
     * @param pAttemptConnection [in] When true and the call completes successfully,
     *                                attempt a connection to the service.
     */

    private void handleServiceAction(final ServiceActionEnum pAction, final String pPopupText,
                                                      final String pStatuText,
                                                      final boolean pAttemptConnection) {

        // Note that the update server service state will enable to correct set of actions
        // based on the initial state of the service.  Here, everything is disabled until
        // we know the results from the action.

        ignoreServiceStateChangedEvents = true;
        // Disabled at once so a second request cannot start while this one runs;
        // updateServerServiceState re-enables them when the worker finishes.
        startAction.setEnabled(false);
        stopAction.setEnabled(false);
        restartAction.setEnabled(false);

        // By putting the pop up on the main window, it prevents user actions in the main window.

        statusPopup.setStatusText(pPopupText);
        // The popup blocks input to the main window while the worker runs.
        statusPopup.display();

        setStatusBarText(pStatuText);

        // Before the server stops, the data in the tables is cleared in order to stop updates.
        // Therefore, we need to put up the disconnected state and close the connection, as
        // Disconnect does: a service that keeps running (bypass mode) would keep it open.

        if (pAction == ServiceActionEnum.STOP_SERVICE || pAction == ServiceActionEnum.RESTART_SERVICE) {
            // Runs before the worker is started, so the UI is already disconnected and the status
            // tables cleared before the service goes down.
            setDisconnectedState();
            serverConfig.disconnectFrom();
        }

        // kick off the work.

        (new Thread(new ServiceActionRunnable(pAction, pAttemptConnection), "DMZGatewayAdmin:ServiceActionRunnable")).start();
    }

    /**
     * Update the UI based on the service state, which is requested from the
     * service controller before returning.
     * <p/>
     * This must be called on the EDT.
     *
     */
     private void updateServerServiceState() {

          // enable/disable the start and stop buttons to reflect
          // the current state
          final ServiceStateEnum currentState = serviceController.getServiceState(true);
          // Refreshes start, stop and restart from a freshly queried state, and sets the status
          // bar for the three states it handles.
          LOGGER.debug("updateServerServiceState: State: " + currentState.toString());
          // Every button starts disabled, so states without a case leave all three off and the
          // status bar unchanged.
          boolean enableStart = false;
          boolean enableStop = false;
          boolean enableRestart = false;

          // States other than stopped, started and paused leave start, stop and restart all disabled.
          switch (currentState.getValue()) {
              case ServiceStateEnum.SERVICE_STOPPED_VAL:
                  enableStart = true;
                  setStatusBarText(resourceLoader.getString("ServerStoppedStatusMessage"));
                  break;
              // Started allows stop and restart. The status text differs when the window is not
              // connected, such as right after a lost connection.
              case ServiceStateEnum.SERVICE_STARTED_VAL:
                  enableStart = false;
                  enableStop = true;
                  enableRestart = true;

                  // if the server was started but we're not connected, assume
                  // we lost the connection unexpectedly
                  if (connectedToServer) {
                      setStatusBarText(resourceLoader.getString("ServerStartedStatusMessage"));
                  } else {
                      setStatusBarText(resourceLoader.getString("DisconnectedFromServerStatusMessage"));
                  }

                  break;
              // Paused enables all three; start then resumes the service.
              case ServiceStateEnum.SERVICE_PAUSED_VAL:
                  enableStart = true;
                  enableStop = true;
                  enableRestart = true;
                  setStatusBarText(resourceLoader.getString("ServerPausedStatusMessage"));
                  break;
              default:
                  // ignore other states
          }

          // Applied after the switch, so every state sets all three buttons.
          startAction.setEnabled(enableStart);
          stopAction.setEnabled(enableStop);
          restartAction.setEnabled(enableRestart);
      }

    /**
     * Start button and menu item. It always asks to connect once the service is running.
     */
    private class StartAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            startService(true);
        }

        /**
         * Queries the state again at click time. Stopped leads to a start; every other state leads
         * to a resume.
         */
        public void startService(final boolean pAttemptConnection) {

            // Note that we're not connected when the start button is enabled.  There is a
            // call to "serviceController.getServiceState()" which will ask the service
            // for its current state and not the UI cached information

            if (serviceController.getServiceState(true).equals(ServiceStateEnum.SERVICE_STOPPED)) {
                handleServiceAction(ServiceActionEnum.START_SERVICE,
                                    resourceLoader.getString("StartServicePopupMessage"),
                                    resourceLoader.getString("StartServiceStatusMessage"),
                                    pAttemptConnection);
            } else {
                handleServiceAction(ServiceActionEnum.RESUME_SERVICE,
                                    resourceLoader.getString("ResumeServicePopupMessage"),
                                    resourceLoader.getString("ResumeServiceStatusMessage"),
                                    pAttemptConnection);
            }
        }
    }

    /**
     * Stops the service after confirmation, without reconnecting.
     */
    private class StopAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {

            // Before stopping the server ask for confirmation.  This action can only
            // be performed while connected to the service

            int choice = JOptionPane.showConfirmDialog(AdminFrame.this,
                    resourceLoader.getString("StopServerConfirmationMessage"),
                    resourceLoader.getString("StopServerConfirmationMessageBoxTitle"),
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // saveChanges runs only after Yes. If it reports a failure or a cancel, the service is
            // not stopped.
            if (choice == JOptionPane.YES_OPTION && saveChanges()) {

                handleServiceAction(ServiceActionEnum.STOP_SERVICE,
                        resourceLoader.getString("StopServicePopupMessage"),
                        resourceLoader.getString("StopServiceStatusMessage"), false);
            }
        }
    }

    /**
     * Restarts the service after confirmation and the save prompts, then reconnects on success.
     */
    private class ReStartAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Note that this call should only be available when connected to the
            // service.  Before restarting the server ask for confirmation

            int choice = JOptionPane.showConfirmDialog(AdminFrame.this,
                    resourceLoader.getString("RestartServerConfirmationMessage"),
                    resourceLoader.getString("RestartServerConfirmationMessageBoxTitle"),
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (choice == JOptionPane.YES_OPTION && saveChanges()) {
                // The restart runs through the same disconnect as stop, and the final true makes
                // the worker reconnect when it succeeds.
                handleServiceAction(ServiceActionEnum.RESTART_SERVICE,
                        resourceLoader.getString("RestartServicePopupMessage"),
                        resourceLoader.getString("RestartServiceStatusMessage"), true);
            }
        }
    }

    /**
     * Same route as startup: connect if the service runs, otherwise offer to start or resume it.
     */
    private class ConnectToServerAction extends AbstractAction {

        public ConnectToServerAction() {
            super();
        }

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            validateAndConnectToServer();
        }
    }

    /**
     * Asks for confirmation and then drops the connection, leaving the service running.
     */
    private class DisconnectFromServerAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public DisconnectFromServerAction() {
            super();
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {

            final int choice = JOptionPane.showConfirmDialog(AdminFrame.this,
                    resourceLoader.getString("DisconnectFromServerConfirmationMessage"),
                    resourceLoader.getString("DisconnectFromServerConfirmationMessageBoxTitle"),
                    JOptionPane.YES_NO_CANCEL_OPTION);

            // Same save gate as stop, then the UI is put into the disconnected state. That stops
            // listening for a lost connection first, so closing it shows no error.
            if (choice == JOptionPane.YES_OPTION && saveChanges()) {
                // Runs before disconnectFrom, so the connection listener is already removed when
                // the proxy closes.
                setDisconnectedState();
                serverConfig.disconnectFrom();
            }
        }
    }

    /**
     * Schedules periodic statistics fetches on the shared timer. At most one scheduled task exists
     * at a time, held in refreshTask.
     */
    private class ServerStatusUpdater extends AbstractStatisticsUpdater {

        /**
         * The task currently scheduled, or null when none is.
         */
        private TimerTask refreshTask;
        /**
         * Makes start idempotent. It is reset by stop so the next connect schedules again.
         */
        private boolean started;

        /**
         * Applies the restored auto-refresh flag and interval through the base class.
         */
        public ServerStatusUpdater(final boolean pAutoRefresh,
                                   final int pUpdateInterval) {
            setAutoUpdateEnabled(pAutoRefresh);
            setUpdateInterval(pUpdateInterval);
        }

        /**
         * A second call before stop does nothing, so repeated connects do not stack schedules.
         */
        public void start() {
            if (!started) {
                autoUpdateIntervalChanged();
                started = true;
            }
        }

        /**
         * Cancels the scheduled task, if any, and allows start to schedule again.
         */
        public void stop() {
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }

            started = false;
        }

        /**
         * Replaces any scheduled task. Example: an interval of 15 gives 15000 ms, so the first
         * fetch comes 15 s after scheduling and then every 15 s. When auto-refresh is off, the old
         * task is cancelled and nothing new is scheduled.
         */
        @Override
        final protected void autoUpdateIntervalChanged() {
            if (refreshTask != null) {
                refreshTask.cancel();
            }

            if (isAutoUpdateEnabled()) {
                final int updateInterval = getAutoUpdateInterval();
                // A new task is created each time because a cancelled or already scheduled
                // TimerTask cannot be scheduled again.
                refreshTask = new RefreshTask();
                final long intervalInMilliseconds = TimeUnit.SECONDS.toMillis(updateInterval);

                // drop cancelled tasks from the shared timer's queue before scheduling
                GlobalTimer.getInstance().purge();
                GlobalTimer.getInstance().schedule(refreshTask,
                                                   intervalInMilliseconds,
                                                   intervalInMilliseconds);
            }
        }

        @Override
        final protected void autoUpdateEnableStatusChanged() {
            // Turning auto-refresh on or off goes through the same rescheduling.
            autoUpdateIntervalChanged();
        }

        @Override
        public void updateNow() {
            // A one-off fetch on a fresh thread, separate from the timer schedule, so it does not
            // block the caller.
            Thread thread = new Thread(new RefreshTask());
            thread.start();
        }

        /**
         * One fetch and redraw. It is used both by the timer and by updateNow.
         */
        private class RefreshTask extends TimerTask {

            @Override
            public void run() {
                // Only IOException is caught and logged; the panels keep their previous figures.
                try {
                    // fetch the statistics off the EDT, then refresh the panels on it
                    serverStats.updateStatistics();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            profileLevelStatusPanel.updateStatistics();
                            globalStatusPanel.updateStatistics();
                        }
                    });
                } catch (IOException e) { // just log the error
                    LOGGER.error("Updating of statistics failed", e);
                }
            }
        }
    }

    /**
     * Converts peer notification channel callbacks into event-thread tasks, one task per
     * notification.
     */
    private class PncStatusChangeHandler implements PeerNotificationChannelStatusChangeListener {

        @Override
        public void channelAdded(final PeerNotificationChannelStatus pChannelStatus) {
            SwingUtilities.invokeLater(new AddPncStatusTask(pChannelStatus));
        }

        @Override
        public void channelRemoved(final PeerNotificationChannelStatus pChannelStatus) {
            SwingUtilities.invokeLater(new RemovePncStatusTask(pChannelStatus));
        }

        @Override
        public void channelStatusChanged(final PeerNotificationChannelStatus pChannelStatus) {
            SwingUtilities.invokeLater(new UpdatePncStatusTask(pChannelStatus));
        }
    }

    /**
     * Converts site status callbacks into event-thread tasks in the same way.
     */
    private class SiteStatusChangeHandler implements SiteStatusChangeListener {

        @Override
        public void siteAdded(final SiteStatus pSiteStatus) {
            SwingUtilities.invokeLater(new AddSiteStatusTask(pSiteStatus));
        }

        @Override
        public void siteRemoved(final SiteStatus pSiteStatus) {
            SwingUtilities.invokeLater(new RemoveSiteStatusTask(pSiteStatus));
        }

        @Override
        public void siteStatusChanged(final SiteStatus pSiteStatus) {
            SwingUtilities.invokeLater(new UpdateSiteStatusTask(pSiteStatus));
        }
    }

    /**
     * Repaints the profile's node when it exists, and the root as well when the overall status
     * changed.
     */
    protected void updateProfileTree(final Profile pProfile,
                                     final boolean pRootNodeChanged) {
        final ProfileNode nodeChanged = findNode(pProfile);
        if (nodeChanged != null) {
            treeModel.nodeChanged(nodeChanged);
        }

        // The root's appearance depends on the overall status, so it is repainted only when that
        // changed.
        if (pRootNodeChanged) {
            treeModel.nodeChanged(rootTreeNode);
        }
    }

    /**
     * Applies a new site entry to the model, tree and panels on the event thread.
     */
    private class AddSiteStatusTask implements Runnable {

        private final SiteStatus siteStatus;

        public AddSiteStatusTask(final SiteStatus pSiteStatus) {
            siteStatus = pSiteStatus;
        }

        @Override
        public void run() {
            // The overall status is captured before the change. The identity comparison afterwards
            // decides whether the root needs repainting.
            final ServerStatus.Status oldStatus = serverStats.getStatus();
            final boolean changed = serverStats.addSiteStatus(siteStatus);

            if (changed) {
                // The tree is touched only when the model reports a change.
                updateProfileTree(siteStatus.associatedProfile(), (oldStatus != serverStats.getStatus()));
            }

            // The profile panel receives the entry only when it is showing this site's profile;
            // the global panel always does.
            if (siteStatus.associatedProfile().equals(profilePanel.getProfile())) {
                profilePanel.addSiteStatusEntry(siteStatus);
            }

            globalStatusPanel.addSiteStatusEntry(siteStatus);
        }
    }

    /**
     * Removes a site entry from the model, tree and panels, using the same before and after status
     * check as the add task.
     */
    private class RemoveSiteStatusTask implements Runnable {

        private final SiteStatus siteStatus;

        public RemoveSiteStatusTask(final SiteStatus pSiteStatus) {
            siteStatus = pSiteStatus;
        }

        @Override
        public void run() {
            final ServerStatus.Status oldStatus = serverStats.getStatus();
            final boolean changed = serverStats.removeSiteStatus(siteStatus);
            if (changed) {
                updateProfileTree(siteStatus.associatedProfile(), (oldStatus != serverStats.getStatus()));
            }

            if (siteStatus.associatedProfile().equals(profilePanel.getProfile())) {
                profilePanel.removeSiteStatusEntry(siteStatus);
            }

            globalStatusPanel.removeSiteStatusEntry(siteStatus);
        }
    }

    /**
     * Applies a site status change. The panels are updated even when the model reports no change.
     */
    private class UpdateSiteStatusTask implements Runnable {

        private final SiteStatus siteStatus;

        public UpdateSiteStatusTask(final SiteStatus pSiteStatus) {
            siteStatus = pSiteStatus;
        }

        @Override
        public void run() {
            final ServerStatus.Status oldStatus = serverStats.getStatus();
            final boolean changed = serverStats.updateSiteStatus(siteStatus);
            if (changed) {
                updateProfileTree(siteStatus.associatedProfile(), (oldStatus != serverStats.getStatus()));
            }

            if (siteStatus.associatedProfile().equals(profilePanel.getProfile())) {
                profilePanel.updateSiteStatusEntry(siteStatus);
            }

            globalStatusPanel.updateSiteStatusEntry(siteStatus);
        }
    }

    /**
     * Applies a new peer notification channel entry, following the same order as the site tasks.
     */
    private class AddPncStatusTask implements Runnable {

        private final PeerNotificationChannelStatus channelStatus;

        public AddPncStatusTask(final PeerNotificationChannelStatus pChannelStatus) {
            channelStatus = pChannelStatus;
        }

        @Override
        public void run() {
            final ServerStatus.Status oldStatus = serverStats.getStatus();
            final boolean changed = serverStats.addPncChannelStatus(channelStatus);

            if (changed) {
                updateProfileTree(channelStatus.associatedProfile(), (oldStatus != serverStats.getStatus()));
            }

            if (channelStatus.associatedProfile().equals(profilePanel.getProfile())) {
                profilePanel.addPncStatusEntry(channelStatus);
            }

            globalStatusPanel.addPncStatusEntry(channelStatus);
        }
    }

    /**
     * The profile and listen address are copied when the task is created. Removal from the model
     * and the panels is keyed by these two values.
     */
    private class RemovePncStatusTask implements Runnable {

        private final Profile profile;
        private final InetSocketAddress channelAddress;

        public RemovePncStatusTask(final PeerNotificationChannelStatus pChannelStatus) {
            profile = pChannelStatus.associatedProfile();
            channelAddress = pChannelStatus.listenAddress();
        }

        @Override
        public void run() {
            final ServerStatus.Status oldStatus = serverStats.getStatus();
            final boolean changed = serverStats.removePncChannelStatus(profile, channelAddress);

            if (changed) {
                updateProfileTree(profile, (oldStatus != serverStats.getStatus()));
            }

            if (profile.equals(profilePanel.getProfile())) {
                profilePanel.removePncStatusEntry(profile, channelAddress);
            }

            globalStatusPanel.removePncStatusEntry(profile, channelAddress);
        }
    }

    /**
     * Applies a channel status change. The tree is repainted only on a model change, while both
     * panels are always updated.
     */
    private class UpdatePncStatusTask implements Runnable {

        private final PeerNotificationChannelStatus channelStatus;

        public UpdatePncStatusTask(final PeerNotificationChannelStatus pChannelStatus) {
            channelStatus = pChannelStatus;
        }

        @Override
        public void run() {
            final ServerStatus.Status oldStatus = serverStats.getStatus();
            final boolean changed = serverStats.updatePncChannelStatus(channelStatus);
            if (changed) {
                updateProfileTree(channelStatus.associatedProfile(), (oldStatus != serverStats.getStatus()));
            }

            if (channelStatus.associatedProfile().equals(
                    profilePanel.getProfile())) {
                profilePanel.updatePncStatusEntry(channelStatus);
            }

            globalStatusPanel.updatePncStatusEntry(channelStatus);
        }
    }
}
