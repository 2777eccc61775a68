/*
 * Swing panel for editing a NetworkAccessPolicy. Two radio buttons set the default type, either
 * granted or denied. A sortable table lists the exception filters, with buttons and double-click
 * to add, edit or remove entries. Every edit is applied both to the table model and to the policy
 * object held in accessPolicy, so getAccessPolicy returns the same object with the changes in it.
 * Button and table enablement is worked out again by enableActions whenever the selection or the
 * read-only flag changes.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.gui.TableColumnSizer;
import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ProfileAccessPanel.java
 * 
 * Class for managing the default access policy and its exceptions for a given profile
 */
public class ProfileAccessPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  private static final ResourceLoader RESOURCELOADER = new ResourceLoader(ProfileAccessPanel.class);
  /**
   * A format string whose placeholder receives the policy's exception limit when the add action
   * refuses a new entry.
   */
  private static final String EXCEPTION_LIMIT_REACHED_MESSAGE_FORMAT_STRING = 
      RESOURCELOADER.getString("ExceptionLimitReachedMessageFormatString");
  
  private static final int MARGIN_SIZE = 5;
  /**
   * Sets the table viewport height to this many rows.
   */
  private static final int EXCEPTION_ENTRY_ROW_COUNT = 10;

  private AccessTableModel accessTableModel;
  private JTable accessTable;

  private final JButton newButton;
  private final JButton removeButton;
  private final JButton editButton;
  private final JRadioButton grantedRadioButton;
  private final JRadioButton deniedRadioButton;

  /**
   * Never null after construction, because the constructor installs an empty policy. The action
   * handlers dereference it without checking.
   */
  private transient NetworkAccessPolicy accessPolicy;
  private JScrollPane scrollPane;

  private final Frame owner;

  /**
   * When true, enableActions disables every control that could change the policy.
   */
  private boolean isReadOnly = false;

  /**
   * Creates the panel with an empty default access policy.
   * @param owner the frame owning the dialogs opened from this panel
   */
  public ProfileAccessPanel(Frame owner) {
    super();
    this.owner = owner;

    JPanel decoratorPanel = new JPanel();
    final GridBagConstraints gbc = new GridBagConstraints();

    decoratorPanel.setLayout(new GridBagLayout());
    int inset = MARGIN_SIZE;
    gbc.anchor = GridBagConstraints.WEST; 
    // The label gets twice the right inset to leave room before the key icon. The icons have no
    // gap toward their radio button, because the next insets zero that side.
    gbc.insets = new Insets(inset, inset, inset, 2*inset);
    gbc.gridwidth = 1;

    JLabel label = new JLabel(RESOURCELOADER.getString("DefaultAccessPolicyText"));
    decoratorPanel.add(label, gbc);
    
    gbc.insets = new Insets(inset, inset, inset, 0);
    label = new JLabel(ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/key.png"));
    decoratorPanel.add(label, gbc);

    gbc.insets = new Insets(inset, 0, inset, inset);
    grantedRadioButton = new JRadioButton(RESOURCELOADER.getString("GrantedAccessRadioButtonText"));
    decoratorPanel.add(grantedRadioButton, gbc);
    
    gbc.insets = new Insets(inset, inset, inset, 0);
    label = new JLabel(ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/lock.png"));
    decoratorPanel.add(label, gbc);
    
    gbc.insets = new Insets(inset, 0, inset, inset);
    // REMAINDER ends the first row after the denied button. The label that follows then takes a
    // whole row of its own.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    deniedRadioButton = new JRadioButton(RESOURCELOADER.getString("DeniedAccessRadioButtonText"));
    decoratorPanel.add(deniedRadioButton, gbc);

    ButtonGroup bg = new ButtonGroup();
    bg.add(grantedRadioButton);
    bg.add(deniedRadioButton);

    gbc.insets = new Insets(inset, inset, inset, inset);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    final String exceptionTableText = RESOURCELOADER.getString("ExceptionTableText");
    final JLabel exceptionTableTextLabel = new JLabel(exceptionTableText);
    decoratorPanel.add(exceptionTableTextLabel, gbc);

    // The table spans 6 grid columns. The button panel added next, with gridwidth 1, sits to its
    // right in the same row.
    gbc.gridwidth = 6;
    gbc.insets = new Insets(0, inset, inset, inset);
    // createTable must run before the buttons and enableActions, since both use accessTable, and
    // the table field is not final.
    createTable();
    decoratorPanel.add(scrollPane, gbc);

    gbc.gridwidth = 1;

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    GridBagConstraints bgbc = new GridBagConstraints();
    bgbc.anchor = GridBagConstraints.WEST;
    bgbc.insets = new Insets(0, inset, inset, inset);
    bgbc.gridwidth = GridBagConstraints.REMAINDER;
    bgbc.fill = GridBagConstraints.HORIZONTAL;

    newButton = RESOURCELOADER.createButton("NewExceptionEntryButton");
    newButton.addActionListener(new AddActionListener());
    buttonPanel.add(newButton, bgbc);
    editButton = RESOURCELOADER.createButton("EditExceptionEntryButton");
    editButton.addActionListener(new EditActionListener());
    buttonPanel.add(editButton, bgbc);
    removeButton = RESOURCELOADER.createButton("RemoveExceptionEntryButton");
    removeButton.addActionListener(new RemoveActionListener());
    buttonPanel.add(removeButton, bgbc);

    gbc.anchor = GridBagConstraints.NORTHWEST;
    decoratorPanel.add(buttonPanel, gbc);

    setLayout(new FlowLayout(FlowLayout.LEFT));
    add(decoratorPanel);

    // This runs before any policy is set. With no selection, only New and the radio buttons come
    // out enabled, unless the panel is read-only.
    enableActions();

    setAccessPolicy(new NetworkAccessPolicy());
    
    // The radio listeners are added last, once accessPolicy is non-null. Programmatic setSelected
    // calls in setAccessPolicy do not fire action events.
    grantedRadioButton.addActionListener(this);
    deniedRadioButton.addActionListener(this);
  }

  protected final void createTable() {
    accessTableModel = new AccessTableModel();
    accessTable = new AdminTable(accessTableModel);
    Dimension ps = accessTable.getPreferredSize();
    // The viewport is twice the table's preferred width. Its height is the row height times 10,
    // for example 16 px times 10, which gives 160 px.
    accessTable.setPreferredScrollableViewportSize(new Dimension((int) (ps.getWidth() * 2),
        accessTable.getRowHeight() * EXCEPTION_ENTRY_ROW_COUNT));
    scrollPane = new JScrollPane(accessTable);
    accessTable.addMouseListener(new AccessTableMouseListener());
    accessTable.getSelectionModel().addListSelectionListener(new ListSelectionChangeHandler());
    // Only the first column gets the custom renderer.
    accessTable.getColumnModel().getColumn(0).setCellRenderer(new AccessTableCellRenderer());
  }

  public NetworkAccessPolicy getAccessPolicy() {
    return accessPolicy;
  }

  /**
   * Populate the UI with the specified access policy.
   * @param policy an {@code NetworkAccessPolicy} object
   */
  public final void setAccessPolicy(NetworkAccessPolicy policy) {
    accessPolicy = policy;
    // Exactly one button ends up selected. Any type other than GRANT_BY_DEFAULT shows as denied.
    grantedRadioButton.setSelected(accessPolicy.getActiveAccessPolicyType() == AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
    deniedRadioButton.setSelected(accessPolicy.getActiveAccessPolicyType() != AccessPolicyTypeEnum.GRANT_BY_DEFAULT);

    accessTableModel.setAccessPolicy(accessPolicy);
    TableColumnSizer.sizeColumns(accessTable);
  }
  
  /**
   * Enables or disables the editable controls of the panel
   * @param readOnly if {@code true} controls will be disabled
   */
  public void setReadOnly(boolean readOnly) {
    isReadOnly = readOnly;
    enableActions();
  }

  protected void editFilter(int rowView) {
    // rowView is a view index. It is converted to a model index because the table may be sorted,
    // and the model row is what identifies the filter.
    int rowModel = accessTable.convertRowIndexToModel(rowView);
    InetAddressFilterIfc filter = accessTableModel.entryFromRow(rowModel);
    // The dialog opens prefilled with the current filter's text and sees the policy.
    AccessEntryDialog entryDialog = new AccessEntryDialog(owner, accessPolicy, filter.toString());
    if(entryDialog.showModal() == JOptionPane.OK_OPTION) {
      InetAddressFilterIfc newEntry = entryDialog.filter();
      // The old filter is removed from the policy before the new one is added. modifyEntry then
      // returns the entry's model row, which may differ from rowModel.
      accessPolicy.removeActiveException(filter);
      accessPolicy.addActiveException(newEntry);
      int row = accessTableModel.modifyEntry(rowModel, newEntry);
      row = accessTable.convertRowIndexToView(row);
      // This adds to the current selection rather than replacing it.
      accessTable.getSelectionModel().addSelectionInterval(row, row);
      TableColumnSizer.sizeColumns(accessTable);
    }
  }

  /**
   * The filters are gathered into a separate list first. The remove loop can then change the model
   * without shifting the rows it still has to read.
   */
  protected List<InetAddressFilterIfc> getSelectedFilters() {
    int []selection = accessTable.getSelectedRows();
    List<InetAddressFilterIfc> selectedFilters = new LinkedList<InetAddressFilterIfc>();
    for (int i : selection) 
    {
      i = accessTable.convertRowIndexToModel(i);
      selectedFilters.add(accessTableModel.entryFromRow(i));
    }
    return selectedFilters;
  }


  protected void enableActions() {
    int count = accessTable.getSelectedRowCount();
    // Remove needs at least one selected row, and Edit needs exactly one. For example, with 3 rows
    // selected only Remove and New are enabled.
    removeButton.setEnabled(! isReadOnly && count > 0);
    editButton.setEnabled(!isReadOnly && count == 1);
    deniedRadioButton.setEnabled(!isReadOnly);
    grantedRadioButton.setEnabled(!isReadOnly);
    newButton.setEnabled(!isReadOnly);
    accessTable.setEnabled(!isReadOnly);
  }

  private class AddActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The limit is checked before the entry dialog opens, so no dialog is shown once the policy
      // is full.
      if (accessPolicy.hasActiveExceptionLimitBeenReached()) {
        String msg = String.format(EXCEPTION_LIMIT_REACHED_MESSAGE_FORMAT_STRING, 
            accessPolicy.getExceptionLimit());
        JOptionPane.showMessageDialog(owner, 
            msg, 
            RESOURCELOADER.getString("ExceptionLimitReachedMessageBoxTitle"), 
            JOptionPane.ERROR_MESSAGE);
      } 
      else {
        AccessEntryDialog entryDialog = new AccessEntryDialog(owner, accessPolicy);
        if(entryDialog.showModal() == JOptionPane.OK_OPTION) {
          InetAddressFilterIfc entry = entryDialog.filter();
          // A confirmed entry is added to both the table model and the policy, which keeps the two
          // in step.
          accessTableModel.addEntry(entry);
          accessPolicy.addActiveException(entry);
          TableColumnSizer.sizeColumns(accessTable);
        }
      }
    }
  }

  private class RemoveActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      int option = JOptionPane.showConfirmDialog(owner,
          RESOURCELOADER.getString("RemoveExceptionConfirmationMessage"), 
          RESOURCELOADER.getString("RemoveExceptionConfirmationMessageBoxTitle"),  
          JOptionPane.YES_NO_CANCEL_OPTION);
      // Only Yes removes anything. No, Cancel or closing the box leaves the selection untouched.
      if(option == JOptionPane.YES_OPTION) {
        for (InetAddressFilterIfc filter : getSelectedFilters()) {
          accessTableModel.removeEntry(filter);
          accessPolicy.removeActiveException(filter);
        }
      }
    }
  }

  private class EditActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // This passes the view index of the first selected row. The Edit button is enabled only when
      // exactly one row is selected, so that row is the one edited.
      editFilter(accessTable.getSelectedRow());
    }
  }

  protected class ListSelectionChangeHandler implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent e) {
      enableActions();
    }
  }

  private class AccessTableMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      if(e.getButton() == MouseEvent.BUTTON1 &&
          e.getClickCount() == 2) {
        // This reads the current selection, not the clicked point. It is -1 when nothing is
        // selected.
        int row = accessTable.getSelectedRow();
        
        // Check to see if the double-clicked row was empty space
        if(row != -1) editFilter(row);
      }
    }
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent event) 
  {
    // Handles clicks on either radio button. The selected button decides the type, and denied is
    // the fallback.
    AccessPolicyTypeEnum policyType = grantedRadioButton.isSelected() ? AccessPolicyTypeEnum.GRANT_BY_DEFAULT : AccessPolicyTypeEnum.DENY_BY_DEFAULT;
    accessPolicy.setActiveAccessPolicyType(policyType);
    // The table is refilled from the policy after its active type changes, so it shows the
    // policy's state under the new type.
    accessTableModel.populate();
  }
}
