/*
 * Builds an admin panel with three tabs: peer notification channel status, client listener (site)
 * status, and statistics with a separate totals table underneath. Callers change the table models
 * through the public methods: bulk refreshes, single-entry add, update and remove, profile rename
 * and profile selection. After a change, those methods usually re-size the affected table's
 * columns and recompute the tab status icons from ServerStatus. A StatisticsUpdater drives
 * refreshes from the toolbar and calls back into this panel when its auto-update settings change.
 * The statistics and totals tables are kept aligned by copying column widths and moves, and by
 * sharing one horizontal scrollbar. The constructor builds all components, so every other method
 * can be used once construction finishes.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.HorizontalDivider;
import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.TableColumnSizer;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.SiteStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * Listens to the StatisticsUpdater so the toolbar controls follow auto-update changes made
 * elsewhere, not only those made through this panel.
 */
public class ProfileStatusPanel extends JPanel implements StatisticsUpdater.AutoUpdateStatusChangeListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the localized titles, mnemonics, buttons, actions and interval limits, looked up by
     * key relative to this class.
     */
    private final transient ResourceLoader resourceLoader = new ResourceLoader(ProfileStatusPanel.class);
    
    /**
     * Fallback spinner bounds, used when the resources define no RefreshIntervalField.MinValue or
     * MaxValue.
     */
    private static final int REFRESH_INTERVAL_DEFAULT_MIN_VALUE = 1;
    private static final int REFRESH_INTERVAL_DEFAULT_MAX_VALUE = 999;
    /**
     * Shared by all instances; getStatusIcon indexes these four icons in the order inactive,
     * normal, warning, error.
     */
    private static Icon inactiveStatusIcon = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/gray.png");
    private static Icon normalStatusIcon = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/green.png");
    private static Icon warningStatusIcon = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/yellow.png");
    private static Icon errorStatusIcon = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/red.png");

    private PeerNotificationChannelStatusTableModel pncStatusTableModel;
    private StatisticsTableModel statsTableModel;
    private JTable clientListenerTable;
    private JTable pncStatusTable;
    private JTable statisticsTable;
    private JSpinner refreshIntervalSpinner;

    private StatisticsAggregatesTableModel aggTableModel;
    private ClientListenerTableModel clientListenerTableModel;

    private JTable aggTable;
    private final transient StatisticsUpdater statusUpdater;
    private JButton refreshNowButton;
    private JCheckBox enableAutoRefreshCheckBox;
    private JButton setRefreshIntervalButton;
    private JLabel refreshIntervalLabel;
    private final transient ServerStatus serverStatus;

    /**
     * GLOBAL makes the tab icons show overall server status; any other level shows the status of
     * the selected profile.
     */
    private final DetailLevel detailLevel;
    
    private JTabbedPane tabPane;
    private final JToolBar toolbar = new JToolBar();
    
    /**
     * Stays null until showProfile is called; while it is null and the level is not GLOBAL, the
     * tab icon updates leave the icons unchanged.
     */
    private transient Profile profile; // current selected profile
    
    /**
     * Tab indexes captured as each tab is added, so the icon setters can address the tabs without
     * relying on fixed positions.
     */
    private int pncStatusTabNumber;
    private int clientListenerStatusTabNumber;
    /**
     * The totals table sits in this bare viewport rather than a scroll pane, so its horizontal
     * position is set only by ViewportChangeHandler.
     */
    private JViewport aggTableViewport;
    /**
     * The only visible horizontal scrollbar for both statistics tables, because the main scroll
     * pane's own bar is switched off.
     */
    private JScrollBar scrollBar;
    private JScrollPane statisticsTableScrollPane;

    public ProfileStatusPanel(DetailLevel detailLevel, StatisticsUpdater statusUpdater, ServerStatus serverStatus) 
    {
        this.detailLevel = detailLevel;
        this.statusUpdater = statusUpdater;
        this.serverStatus = serverStatus;
        initializeUI();
    }
    
    /**
     * Read-only disables every refresh control. Otherwise the two refresh buttons are enabled, and
     * the interval controls follow whether auto-update is currently on, matching
     * enableRefreshIntervalEntry.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.refreshNowButton.setEnabled(!readOnly);
        this.enableAutoRefreshCheckBox.setEnabled(!readOnly);
        
        if (readOnly)
        {
            this.refreshIntervalLabel.setEnabled(!readOnly);
            this.refreshIntervalSpinner.setEnabled(!readOnly);
            this.setRefreshIntervalButton.setEnabled(!readOnly);
        }
        else
        {
            final boolean autoUpdateEnabled = this.statusUpdater.isAutoUpdateEnabled();
            this.refreshIntervalLabel.setEnabled(autoUpdateEnabled);
            this.refreshIntervalSpinner.setEnabled(autoUpdateEnabled);
            this.setRefreshIntervalButton.setEnabled(autoUpdateEnabled);
        }
    }
    
    /**
     * Tabs are added in a fixed order: PNC status, client listeners, then statistics. Each of the
     * first two starts with the inactive icon until a status update or showProfile replaces it.
     */
    protected final void initializeUI()
    {
        this.setLayout(new BorderLayout());
        
        // localize initial component state from resource strings
        JLabel titleLabel = new JLabel(resourceLoader.getString("PanelTitle"));
        // show the title in bold
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEtchedBorder());
        this.add(titleLabel, BorderLayout.NORTH);

        tabPane = new JTabbedPane();
        
        pncStatusTableModel = new PeerNotificationChannelStatusTableModel(detailLevel, serverStatus);
        pncStatusTable = new AdminTable(pncStatusTableModel);
        // Re-sizes the columns whenever the user changes the sort order of this table.
        pncStatusTable.getRowSorter().addRowSorterListener(new RowSorterHandler(pncStatusTable));
        pncStatusTable.setDefaultRenderer(Object.class, new PeerNotificationChannelStatusTableCellRenderer());
       
        // localize initial component state from resource strings
        tabPane.addTab(resourceLoader.getString("PncStatusTab.Title"),
            inactiveStatusIcon, new JScrollPane(this.pncStatusTable));
        // Records the index of the tab just added, because later tabs shift the count.
        pncStatusTabNumber = tabPane.getTabCount() - 1;
        tabPane.setMnemonicAt(pncStatusTabNumber,
            resourceLoader.getKeyStroke("PncStatusTab.Mnemonic").getKeyCode());

        clientListenerTableModel = new ClientListenerTableModel(detailLevel, serverStatus);
        clientListenerTable = new AdminTable(clientListenerTableModel);
        clientListenerTable.getRowSorter().addRowSorterListener(new RowSorterHandler(clientListenerTable));
        clientListenerTable.setDefaultRenderer(Object.class, new ListenerStateTableCellRenderer<>());
         
        tabPane.addTab(resourceLoader.getString("ClientListenersStatusTab.Title"),
            inactiveStatusIcon, new JScrollPane(this.clientListenerTable));
        clientListenerStatusTabNumber = tabPane.getTabCount() - 1;
        tabPane.setMnemonicAt(clientListenerStatusTabNumber,
                resourceLoader.getKeyStroke("ClientListenersStatusTab.Mnemonic").getKeyCode());

        // createStatisticsPanel also builds the toolbar, so after this line every toolbar field
        // used by setReadOnly and the listener callbacks is set.
        tabPane.addTab(resourceLoader.getString("StatisticsTab.Title"), createStatisticsPanel());
        
        this.add(tabPane, BorderLayout.CENTER);

        tabPane.setMnemonicAt(tabPane.getTabCount() - 1,
                resourceLoader.getKeyStroke("StatisticsTab.Mnemonic").getKeyCode());

    }

    /**
     * Builds the refresh controls. The checkbox and spinner start from the updater's current
     * state. The interval only takes effect when the apply button is pressed, not when the spinner
     * changes.
     */
    protected final void initializeToolbar()
    {
        toolbar.setFloatable(false);

        refreshNowButton = resourceLoader.createButton("RefreshNowButton");
        refreshNowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                statusUpdater.updateNow();
            }
        });
        toolbar.add(refreshNowButton);
        
        toolbar.addSeparator();
        
        JPanel refreshIntervalPanel = new JPanel();
        refreshIntervalPanel.setOpaque(false);
        refreshIntervalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        
        enableAutoRefreshCheckBox =
            new JCheckBox(resourceLoader.getString("EnableAutoRefreshCheckBox.Title"),
                    statusUpdater.isAutoUpdateEnabled());
        enableAutoRefreshCheckBox.setMnemonic(
            resourceLoader.getKeyStroke("EnableAutoRefreshCheckBox.Mnemonic").getKeyCode());
        enableAutoRefreshCheckBox.addActionListener(new EnableAutoRefreshActionHandler());
        toolbar.add(enableAutoRefreshCheckBox);
        
        toolbar.addSeparator();
        
        refreshIntervalLabel =
            new JLabel(resourceLoader.getString("RefreshIntervalLabel.Text"));
        refreshIntervalLabel.setDisplayedMnemonic(
            resourceLoader.getKeyStroke("RefreshIntervalLabel.Mnemonic").getKeyChar());
        refreshIntervalPanel.add(refreshIntervalLabel);
        
        // SpinnerNumberModel rejects an initial value outside min..max with
        // IllegalArgumentException. The updater's current interval must lie within the bounds, for
        // example 1..999 with the defaults.
        SpinnerNumberModel refreshIntervalModel =
            new SpinnerNumberModel(statusUpdater.getAutoUpdateInterval(),
                resourceLoader.getInteger("RefreshIntervalField.MinValue", REFRESH_INTERVAL_DEFAULT_MIN_VALUE),
                resourceLoader.getInteger("RefreshIntervalField.MaxValue", REFRESH_INTERVAL_DEFAULT_MAX_VALUE),
                1);
        refreshIntervalSpinner = new JSpinner(refreshIntervalModel);
        
        // keep the spinner at least at its preferred size
        refreshIntervalSpinner.setMinimumSize(refreshIntervalSpinner.getPreferredSize());
        
        refreshIntervalPanel.add(refreshIntervalSpinner);
        refreshIntervalLabel.setLabelFor(refreshIntervalSpinner);
        
        //don't expand excessively; this will keep the label and spinner together and
        //let empty space appear at edge of toolbar
        refreshIntervalPanel.setMaximumSize(refreshIntervalPanel.getMinimumSize());
        
        toolbar.add(refreshIntervalPanel);
        
        // From here on, the updater's interval and enabled-state changes reach
        // autoUpdateIntervalChanged and autoUpdateEnabledStatusChanged.
        statusUpdater.addUpdateIntervalChangeListener(this);
        
        final ApplyRefreshIntervalAction applyRefreshIntervalAction =
            new ApplyRefreshIntervalAction();
        resourceLoader.initializeAction("ApplyRefreshIntervalAction", applyRefreshIntervalAction);
        setRefreshIntervalButton = new JButton(applyRefreshIntervalAction);
        toolbar.add(setRefreshIntervalButton);

        // Must run after setRefreshIntervalButton is created, since enableRefreshIntervalEntry
        // touches the button as well as the label and spinner.
        enableRefreshIntervalEntry(statusUpdater.isAutoUpdateEnabled());
    }
    
    /**
     * Lays out the toolbar on top, the statistics table in the centre and the totals block at the
     * bottom. The viewport, scrollbar and column listeners wired here keep the two tables showing
     * the same columns at the same horizontal offset.
     */
    protected final JPanel createStatisticsPanel() 
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        initializeToolbar();
        panel.add(toolbar, BorderLayout.NORTH);
        
        final StatisticsTableCellRenderer statisticsRenderer =
            new StatisticsTableCellRenderer();
       
        {
            statsTableModel = new StatisticsTableModel(this.detailLevel, this.serverStatus);
            statisticsTable = new AdminTable(statsTableModel);
            // One renderer serves numeric and address cells here and BigInteger cells in the
            // totals table.
            statisticsTable.setDefaultRenderer(Number.class, statisticsRenderer);
            statisticsTable.setDefaultRenderer(InetAddress.class, statisticsRenderer);
           
            statisticsTableScrollPane = new JScrollPane(statisticsTable);
            // Each change of the main viewport's position or size is mirrored onto the totals
            // viewport and the shared scrollbar.
            statisticsTableScrollPane.getViewport().addChangeListener(new ViewportChangeHandler());
            
            // don't show a horizontal scrollbar; the scrollbar below the aggregate table is used instead
            statisticsTableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            statisticsTable.getRowSorter().addRowSorterListener(new RowSorterHandler(statisticsTable));
            
            // Column resizes and moves in the main table are copied onto the totals table.
            statisticsTable.getColumnModel().addColumnModelListener(new StatisticsTableColumnListener());
            // The scroll pane's border is cleared each time the pane gains an ancestor.
            statisticsTableScrollPane.addAncestorListener(new AncestorHandler());
       
            panel.add(statisticsTableScrollPane, BorderLayout.CENTER);
        }
        
        {
            final JPanel statisticsAggregatePanel = new JPanel();
            statisticsAggregatePanel.setLayout(new BorderLayout());
            
            this.aggTableModel = new StatisticsAggregatesTableModel(this.detailLevel, this.serverStatus);
            this.aggTable = new AdminTable(this.aggTableModel);
            // The totals table only mirrors the main table, so its rows cannot be selected.
            this.aggTable.setRowSelectionAllowed(false);
            this.aggTable.setDefaultRenderer(BigInteger.class, statisticsRenderer);
            
            // this will control the viewable area of aggTable; used for truncating
            // view to match scrolled primary table, showing equivalent columns and
            // yielding a "synchronized" relationship even though these are independent
            // table instances
            this.aggTableViewport = new JViewport();
            this.aggTableViewport.setView(this.aggTable);
            // Sizes the viewport to the whole totals table. Callers reset this after each refresh
            // or profile filter, since the totals table's preferred size can change.
            this.aggTableViewport.setPreferredSize(this.aggTable.getPreferredSize());
            statisticsAggregatePanel.add(this.aggTableViewport, BorderLayout.CENTER);
            
            // visually separate aggTable from main table
            statisticsAggregatePanel.add(new HorizontalDivider(), BorderLayout.NORTH);
            
            // this will synchronize scrolled position of main table and agg table
            this.scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            this.scrollBar.addAdjustmentListener(new ScrollBarChangeHandler());
            statisticsAggregatePanel.add(this.scrollBar, BorderLayout.SOUTH);
            
            panel.add(statisticsAggregatePanel, BorderLayout.SOUTH);
            // Hidden until ViewportChangeHandler finds the statistics table wider than its visible
            // area.
            this.scrollBar.setVisible(false);
        }

        return panel;
    }

    /**
     * Only reflects the new interval in the spinner; it does not call back into the updater.
     */
    @Override
    public void autoUpdateIntervalChanged(final int intervalSeconds)
    {
        this.refreshIntervalSpinner.setValue(intervalSeconds);
    }
    
    /**
     * Keeps the checkbox and the interval controls in step when auto-update is switched from
     * outside this panel.
     */
    @Override
    public void autoUpdateEnabledStatusChanged(final boolean enabled)
    {
        this.enableAutoRefreshCheckBox.setSelected(enabled);
        enableRefreshIntervalEntry(enabled);
    }
    
    /**
     * Enables or disables the interval label, spinner and apply button as a group.
     */
    protected final void enableRefreshIntervalEntry(final boolean enabled)
    {
        this.refreshIntervalSpinner.setEnabled(enabled);
        this.setRefreshIntervalButton.setEnabled(enabled);
        this.refreshIntervalLabel.setEnabled(enabled);
    }
    
    public RowSorter.SortKey getStatisticsTableSortKey() 
    {
        return getTableSortKey(statisticsTable);
    }

    public void setStatisticsTableSortKey(RowSorter.SortKey sortKey) 
    {
        setTableSortKey(statisticsTable, sortKey);
    }
    
    public RowSorter.SortKey getPncStatusTableSortKey() 
    {
        return getTableSortKey(pncStatusTable);
    }

    public void setPncStatusTableSortKey(RowSorter.SortKey sortKey) 
    {
        setTableSortKey(pncStatusTable, sortKey);
    }

    /**
     * The "site status" table is the client listener table.
     */
    public RowSorter.SortKey getSiteStatusTableSortKey()  
    {
        return getTableSortKey(clientListenerTable);
    }

    public void setSiteStatusTableSortKey(RowSorter.SortKey sortKey) 
    {
        setTableSortKey(clientListenerTable, sortKey);
    }

    /**
     * Returns -1 when no tab is selected.
     */
    public int getSelectedTab() 
    {
        return tabPane.getSelectedIndex();
    }

    public void setSelectedTab(int tabIndex) 
    {
        tabPane.setSelectedIndex(tabIndex);
    }

    /**
     * Returns only the primary sort key, or null when the table is unsorted; any secondary keys
     * are ignored.
     */
    protected RowSorter.SortKey getTableSortKey(JTable table) 
    {
        java.util.List<? extends RowSorter.SortKey> keys;
        RowSorter.SortKey s = null;
        keys = table.getRowSorter().getSortKeys();
        if (keys != null && !keys.isEmpty()) 
        {
            s = keys.get(0);
        }
        
        return s;
    }

    /**
     * Always leaves exactly one sort key. A null key, or a column outside 0..columnCount-1, falls
     * back to column 0 ascending. For example, column 7 on a five-column table becomes (0,
     * ASCENDING).
     */
    protected void setTableSortKey(JTable table, RowSorter.SortKey sortKey) 
    {
        RowSorter.SortKey s = new RowSorter.SortKey(0, SortOrder.ASCENDING);
        java.util.List<RowSorter.SortKey> l = new java.util.LinkedList<RowSorter.SortKey>();
        if (sortKey!= null && sortKey.getColumn() >= 0 && sortKey.getColumn() < table.getColumnCount()) 
        {
            s = sortKey;
        }
        
        l.add(s);
        table.getRowSorter().setSortKeys(l);
    }
    
    /**
     * Models are refreshed first, then the statistics columns are sized, and then syncTableColumns
     * copies those new widths to the totals table. Syncing earlier would copy stale widths.
     */
    public void updateStatistics() 
    {
        statsTableModel.refresh();
        aggTableModel.refresh();
        aggTableViewport.setPreferredSize(aggTable.getPreferredSize());
        TableColumnSizer.sizeColumns(statisticsTable);
        
        syncTableColumns();
    }

    /**
     * Repopulates both status models, then sizes each table and recomputes its tab icon from the
     * new state.
     */
    public void updateStatus() 
    {
        clientListenerTableModel.populate();
        pncStatusTableModel.populate();
        TableColumnSizer.sizeColumns(pncStatusTable);
        updatePncStatusTabIcon();
        TableColumnSizer.sizeColumns(clientListenerTable);
        updateSiteStatusTabIcon();
    }

    public void addPncStatusEntry(PeerNotificationChannelStatus status) 
    {
        pncStatusTableModel.addChannelStatus(status);
        TableColumnSizer.sizeColumns(pncStatusTable);
        updatePncStatusTabIcon();
    }
    
    /**
     * Looks up the model row before updating, because it is needed to read the old selection. An
     * entry that is not in the model (-1) is not updated, but the columns and icon are still
     * refreshed.
     */
    public void updatePncStatusEntry(PeerNotificationChannelStatus status)
    {
        final int row = pncStatusTableModel.indexOf(status);
        
        if (row != -1)
        {
            // note whether entry was selected prior to update
            final int viewRow = pncStatusTable.convertRowIndexToView(row);
            boolean selected = pncStatusTable.isRowSelected(viewRow);
            
            // update entry
            pncStatusTableModel.updateChannelStatus(status);
            
            // restore selection, if any
            if (selected)
            {
                // The row is looked up again because the update may have moved the entry within
                // the model. Only this one row's selection is restored, by adding it to any
                // existing selection.
                final int updatedRow = pncStatusTableModel.indexOf(status);
                final int viewIndex = pncStatusTable.convertRowIndexToView(updatedRow);
                
                pncStatusTable.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
            }
        }
        
        TableColumnSizer.sizeColumns(pncStatusTable);
        updatePncStatusTabIcon();
    }

    public void removePncStatusEntry(Profile profile, InetSocketAddress address) 
    {
        pncStatusTableModel.removeChannelStatus(profile, address);
        TableColumnSizer.sizeColumns(pncStatusTable);
        updatePncStatusTabIcon();
    }

    public void addSiteStatusEntry(SiteStatus status) 
    {
        clientListenerTableModel.addSiteStatus(status);
        TableColumnSizer.sizeColumns(clientListenerTable);
        updateSiteStatusTabIcon();
    }

    /**
     * Keeps the user's selection across an update that may reorder rows. Selected view rows are
     * mapped to model rows, captured as an entry set, and after the update mapped back to view
     * rows through the set.
     */
    public void updateSiteStatusEntry(SiteStatus status)
    {
        // note which entries, if any, are selected prior to update
        final int[] selectedRows = clientListenerTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++)
            selectedRows[i] = this.clientListenerTable.convertRowIndexToModel(selectedRows[i]);
    
        // The entry set identifies the selected entries independently of their row positions,
        // which the update may change.
        ClientListenerTableModel.TableEntrySet selectionSet = clientListenerTableModel.entrySetFromRows(selectedRows); 
        
        // update entry
        clientListenerTableModel.updateSiteStatus(status);
        
        // restore selection
        ListSelectionModel selection = this.clientListenerTable.getSelectionModel();
        // Reselects only rows not already selected, so existing selections are not added twice.
        for (int row : selectionSet.asRows())
        {
            final int viewRow = this.clientListenerTable.convertRowIndexToView(row);
        
            if (! selection.isSelectedIndex(viewRow))
                selection.addSelectionInterval(viewRow, viewRow);
        }
        
        // Hands the set back to the model once its rows have been read.
        clientListenerTableModel.disposeEntrySet(selectionSet);
        
        TableColumnSizer.sizeColumns(clientListenerTable);
        updateSiteStatusTabIcon();
    }
    
    /**
     * Renaming can change how rows sort, so both tables save their selection by entry rather than
     * by row index, rename, then reselect. The client table uses the model's entry sets; the PNC
     * table remembers the status objects and looks them up again by indexOf.
     */
    public void renameProfile(Profile profile, String newName)
    {
        // --- site status table ---
        
        // note which entries, if any, are selected prior to update
        final int[] selectedRows = clientListenerTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++)
            selectedRows[i] = this.clientListenerTable.convertRowIndexToModel(selectedRows[i]);
    
        // update entry
        ClientListenerTableModel.TableEntrySet selectionSet = clientListenerTableModel.entrySetFromRows(selectedRows);
        clientListenerTableModel.renameProfile(profile, newName);
        
        // restore selection
        ListSelectionModel selection = this.clientListenerTable.getSelectionModel();
        for (int i : selectionSet.asRows())
        {
            final int viewRow = this.clientListenerTable.convertRowIndexToView(i);
        
            if (! selection.isSelectedIndex(viewRow))
                selection.addSelectionInterval(viewRow, viewRow);
        }
        clientListenerTableModel.disposeEntrySet(selectionSet);
        
        // --- PNC status table ---
        
        ListSelectionModel pncSelection = this.pncStatusTable.getSelectionModel();
        
        // collect selection prior to renaming
        int[] pncSelectionRows = this.pncStatusTable.getSelectedRows();
        List<PeerNotificationChannelStatus> statuses = new LinkedList<PeerNotificationChannelStatus>();
        // Each selected view row is mapped to its model row before reading the status object
        // stored there.
        for (int pncSelectionRow : pncSelectionRows)
        {
            pncSelectionRow = this.pncStatusTable.convertRowIndexToModel(pncSelectionRow);
            statuses.add(this.pncStatusTableModel.stateEntryForRow(pncSelectionRow));
        }
            
        // refresh model
        this.pncStatusTableModel.renameProfile(profile, newName);
        
        // restore selection
        for (PeerNotificationChannelStatus status : statuses)
        {
            // Maps each remembered status to its row after the rename, and from there back to a
            // view row for selection.
            int selectRow = this.pncStatusTable.convertRowIndexToView
                        (this.pncStatusTableModel.indexOf(status));
            pncSelection.addSelectionInterval(selectRow, selectRow);
        }
        
        TableColumnSizer.sizeColumns(this.pncStatusTable);
        TableColumnSizer.sizeColumns(this.clientListenerTable);
    }

    public void removeSiteStatusEntry(SiteStatus status) 
    {
        clientListenerTableModel.removeSiteStatus(status);
        TableColumnSizer.sizeColumns(clientListenerTable);
        updateSiteStatusTabIcon();
    }

    /**
     * Switches every table to the given profile. The tab icons are first set from that profile's
     * status, then the four models are filtered and the columns resized and synced.
     */
    public void showProfile(Profile profile) 
    {
        this.profile = profile;
        
        tabPane.setIconAt(pncStatusTabNumber,
                getStatusIcon(serverStatus.getProfilePncStatus(profile)));
        tabPane.setIconAt(clientListenerStatusTabNumber,
                getStatusIcon(serverStatus.getProfileSiteStatus(profile))); 
        
        pncStatusTableModel.filterOnProfile(profile);
        statsTableModel.filterOnProfile(profile);
        aggTableModel.filterOnProfile(profile);
        aggTableViewport.setPreferredSize(aggTable.getPreferredSize());
        clientListenerTableModel.filterOnProfile(profile);
        
        TableColumnSizer.sizeColumns(pncStatusTable);
        TableColumnSizer.sizeColumns(statisticsTable);
        TableColumnSizer.sizeColumns(clientListenerTable);
        
        syncTableColumns();
        
        // For a GLOBAL panel this replaces the profile-specific PNC icon set above with the
        // overall PNC status.
        updatePncStatusTabIcon();
    }
    
    public Profile getProfile()
    {
        return this.profile;
    }
    
    /**
     * GLOBAL uses the server-wide PNC status; otherwise the selected profile's status is used.
     * With no profile selected the icon is left as it is.
     */
    protected void updatePncStatusTabIcon()
    {
        // if aggregate panel vs. profile-specific, show different related info
        if (detailLevel == DetailLevel.GLOBAL)
        {
            tabPane.setIconAt(pncStatusTabNumber,
                getStatusIcon(serverStatus.getPncStatus()));
        }
        else if (this.profile != null)
        {
            tabPane.setIconAt(pncStatusTabNumber,
                getStatusIcon(serverStatus.getProfilePncStatus(this.profile)));
        }
    }
    
    /**
     * Same choice as updatePncStatusTabIcon, applied to the client listener tab with site status.
     */
    protected void updateSiteStatusTabIcon()
    {
        // if aggregate panel vs. profile-specific, show different related info
        if (detailLevel == DetailLevel.GLOBAL)
        {
            tabPane.setIconAt(clientListenerStatusTabNumber,
                getStatusIcon(serverStatus.getSiteStatus()));
        }
        else if (this.profile != null)
        {
            tabPane.setIconAt(clientListenerStatusTabNumber,
                getStatusIcon(serverStatus.getProfileSiteStatus(this.profile)));
        }
    }
    
    /**
     * Copies each main column's preferred width onto the totals column at the same view position,
     * adding the main table's column margin. For example, width 80 with margin 1 gives 81. The
     * totals table must have no more columns than the main table, and equal positions match only
     * because column moves are mirrored.
     */
    protected void syncTableColumns()
    {
        int gap = statisticsTable.getColumnModel().getColumnMargin();
        
        // synchronize "total" table with size of scrolled main table
        for (int i = 0; i < aggTable.getColumnCount(); i++)
        {
            int width = statisticsTable.getColumnModel().getColumn(i).getPreferredWidth();
            aggTable.getColumnModel().getColumn(i).setPreferredWidth(width + gap);
        }
    }
    
    /**
     * Indexes by enum ordinal, so ServerStatus.Status must declare exactly four constants in the
     * order inactive, normal, warning, error.
     */
    private Icon getStatusIcon(ServerStatus.Status status)
    {
        final Icon[] statusIcons =
            new Icon[] { inactiveStatusIcon, normalStatusIcon, warningStatusIcon, errorStatusIcon };
        return statusIcons[status.ordinal()];
    }
    
    /**
     * Mirrors the statistics viewport's horizontal position onto the totals viewport, and sizes or
     * hides the shared scrollbar whenever the view or visible width changes. The last values seen
     * are cached so work is done only on real changes.
     */
    private class ViewportChangeHandler implements ChangeListener
    {
        /**
         * Start at zero, so the first event with position 0 does not move the totals viewport,
         * which is already at 0.
         */
        private int m_lastViewWidth, m_lastExtendWidth;
        private int m_lastViewPos;
        
        @Override
        public void stateChanged(ChangeEvent e)
        {
            JViewport vp = (JViewport)e.getSource();
            final Point viewPos = vp.getViewPosition();
            final int currentX = viewPos.x;
            final Dimension viewSize = vp.getViewSize();
            final Dimension extentSize = vp.getExtentSize();
            
            // keep view position in bounds
            final int x = Math.max(0, Math.min(currentX, viewSize.width - extentSize.width));
            
            // follow the horizontal position with the aggregate table
            if (m_lastViewPos != x)
            {
                // x was clamped to 0..viewWidth-extentWidth. With view 1200 and extent 800 it lies
                // in 0..400; a view narrower than its extent gives 0.
                m_lastViewPos = x;
                aggTableViewport.setViewPosition(new Point(x, 0));
            }

            // detect change in view size, adjust scrollbar size 
            // if width > extent, else hide scrollbar 
            if (m_lastViewWidth != viewSize.width ||
                m_lastExtendWidth != extentSize.width)
            {
                m_lastViewWidth = viewSize.width;
                m_lastExtendWidth = extentSize.width;
                
                // The number of pixels that can be scrolled; zero or less means everything fits,
                // so no scrollbar is needed.
                final int area = viewSize.width - extentSize.width;
                if (area <= 0)
                {
                    scrollBar.setVisible(false);
                }
                else
                {
                    // Value x, visible amount = extent, range 0..view width. With view 1200 and
                    // extent 800 the largest value is 400, which matches the clamp above.
                    scrollBar.setValues(x, extentSize.width, 0, viewSize.width);
                    scrollBar.setUnitIncrement(10);
                    scrollBar.setVisible(true);
                }
            }
        }
    }
    
    /**
     * Clears the statistics scroll pane's border each time it is attached to an ancestor.
     */
    private class AncestorHandler implements AncestorListener
    {   
        @Override
        public void ancestorAdded(AncestorEvent event) 
        {   
        	statisticsTableScrollPane.setBorder(null);
        }

        @Override
        public void ancestorMoved(AncestorEvent event) { }
            
        @Override
        public void ancestorRemoved(AncestorEvent event) { }
    }
    
    /**
     * Pushes the checkbox state to the updater and enables the interval controls immediately,
     * without waiting for the updater's callback.
     */
    private class EnableAutoRefreshActionHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            final boolean enableAutoUpdate = enableAutoRefreshCheckBox.isSelected();
            ProfileStatusPanel.this.statusUpdater.enableAutoUpdate(enableAutoUpdate);
            enableRefreshIntervalEntry(enableAutoUpdate);
        }
    }

    /**
     * Applies the spinner's value as the new auto-update interval only when the apply button or
     * its action fires.
     */
    private class ApplyRefreshIntervalAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // The spinner model was built from int values, so its value is an Integer.
            final int refreshInterval = (Integer)refreshIntervalSpinner.getValue();
            ProfileStatusPanel.this.statusUpdater.setAutoUpdateInterval(refreshInterval);
        }
    }

    /**
     * SORTED events, raised on data changes, are ignored; the columns are re-sized only when the
     * user changes the sort order.
     */
    private static class RowSorterHandler implements RowSorterListener
    {
        private final JTable table;
        
        public RowSorterHandler(JTable table)
        {
            this.table = table;
        }
        
        @Override
        public void sorterChanged(final RowSorterEvent event)
        {
            // resize columns only when the sort order changes
            if (event.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
            {
                TableColumnSizer.sizeColumns(table);
            }
        }
    }

    /**
     * Handle resize/reorder table layout changes for StatisticsTableModel,
     * and apply same change to StatisticsAggregatesTableModel. 
     */
    private class StatisticsTableColumnListener implements TableColumnModelListener
    {
        @Override
        public void columnAdded(TableColumnModelEvent event) { }

        /**
         * The column model also raises this event while a column is resized, so widths are
         * re-synced to the totals table as the user drags.
         */
        @Override
        public void columnMarginChanged(ChangeEvent event)
        {
            syncTableColumns();
        }

        /**
         * Applies the same from and to indexes to the totals table, so syncTableColumns keeps
         * pairing columns by matching view position.
         */
        @Override
        public void columnMoved(TableColumnModelEvent event) 
        {
            // keep stat agg table in sync with main stat table
            aggTable.getColumnModel().moveColumn(event.getFromIndex(), event.getToIndex());
        }

        @Override
        public void columnRemoved(TableColumnModelEvent event) { }

        @Override
        public void columnSelectionChanged(ListSelectionEvent event) { }
    }
    
    /**
     * Scrolls the statistics table horizontally to follow the value of
     * the scrollbar below the aggregate table.
     */
    private class ScrollBarChangeHandler implements AdjustmentListener
    {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            final int value = scrollBar.getValue();
            
            // The viewport is moved only when the position actually differs. The move then raises
            // ViewportChangeHandler, which makes the totals table follow.
            final Point viewPosition = statisticsTableScrollPane.getViewport().getViewPosition();
            if (viewPosition.x != value)
            {
                viewPosition.x = value;
                statisticsTableScrollPane.getViewport().setViewPosition(viewPosition);
            }
        }
    }
}
