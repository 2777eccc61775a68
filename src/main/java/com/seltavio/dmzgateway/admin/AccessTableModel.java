package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.InetAddressFilterIfcComparator;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Shows the active exception list of one NetworkAccessPolicy. Rows are kept sorted by
 * InetAddressFilterIfcComparator so that binary search can find each insert position.
 */
public class AccessTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    private static ResourceLoader resourceLoader = new ResourceLoader(AccessTableModel.class);
    private static final String[] COLUMN_NAMES = {
            resourceLoader.getString("AccessColumnTitle"),
            resourceLoader.getString("IPMaskColumnTitle")
    };

    private static final String DENIED_POLICY_EXCEPTION_ENTRY_TEXT =
            resourceLoader.getString("AccessColumnDeniedPolicyExceptionEntryText");
    private static final String GRANTED_POLICY_EXCEPTION_ENTRY_TEXT =
            resourceLoader.getString("AccessColumnGrantedPolicyExceptionEntryText");

    /**
     * Not serialized, so after deserialization this is null until setAccessPolicy is called.
     */
    private transient NetworkAccessPolicy accessPolicy;
    private static enum COLUMNID{ACCESS, MASK}
    private final List<InetAddressFilterIfc> filterList = new ArrayList<InetAddressFilterIfc>();
    private String exceptionAccessText;
    private final Comparator<InetAddressFilterIfc> comparator = new InetAddressFilterIfcComparator();

    /**
     * The new Access Policy
     * @param accessPolicy    Network access policy for which to show exceptions
     */
    public void setAccessPolicy(NetworkAccessPolicy accessPolicy) {
        this.accessPolicy = accessPolicy;
        populate();
    }

    /**
     * @param newEntry  Entry to add to list
     * @return  Row index where entry was inserted
     */
    public int addEntry(InetAddressFilterIfc newEntry) {
        int row = insertItem(newEntry);
        fireTableRowsInserted(row, row);
        return row;
    }

    /**
     * Fires no table events; callers must fire them. populate fires a single data-changed event
     * after all inserts.
     */
    protected int insertItem(InetAddressFilterIfc newEntry) {
        // A miss returns -(insertion point) - 1, so -3 means insert at index 2. On a hit the new
        // entry goes at the found index, next to its equal. This only works while filterList stays
        // sorted by the comparator.
        int insertPoint = Collections.binarySearch(filterList, newEntry, comparator);
        if (insertPoint < 0) {
            insertPoint = -(insertPoint + 1);
        }
        filterList.add(insertPoint, newEntry);
        return insertPoint;
    }

    /**
     * Remove an entry...assuming the Object equals() and hashCode() methods are implemented properly
     * @param entry   Entry to remove
     */
    public void removeEntry(InetAddressFilterIfc entry) {
        int row = filterList.indexOf(entry);
        if (row != -1) {
            filterList.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Modifies an entry
     * @param row       Row id to be modified
     * @param modEntry  New entry value
     * @return  Row index for the modified entry...note that this may not be the same as the row passed
     *          in to the method because the entries are stored sorted.
     */
    public int modifyEntry(int row, InetAddressFilterIfc modEntry) {
        InetAddressFilterIfc orgEntry = entryFromRow(row);

        // Remove-then-insert re-sorts the entry, so the returned row can differ from the row
        // passed in.
        removeEntry(orgEntry);
        return addEntry(modEntry);
    }

    /**
     *
     * @return access policy for these entries
     */
    public NetworkAccessPolicy getAccessPolicy() {
        return accessPolicy;
    }

    public void populate() {
        filterList.clear();
        // All rows share one access text, chosen by the policy type. A null accessPolicy throws
        // here, so setAccessPolicy must come first.
        exceptionAccessText = (accessPolicy.getActiveAccessPolicyType() == AccessPolicyTypeEnum.DENY_BY_DEFAULT)?
            DENIED_POLICY_EXCEPTION_ENTRY_TEXT : GRANTED_POLICY_EXCEPTION_ENTRY_TEXT;
        // Unchecked cast: an element that does not implement InetAddressFilterIfc throws
        // ClassCastException inside this loop.
        for (InetAddressFilterIfc inetAddressMasker : (Collection<InetAddressFilterIfc>) (Collection) accessPolicy.getActiveExceptionList()) {
            insertItem(inetAddressMasker);
        }
        fireTableDataChanged();
    }
    
    /**
     * @see AbstractTableModel#getColumnCount() 
     */
    @Override
    public int getColumnCount() { return COLUMN_NAMES.length; }
    @Override
    public String getColumnName(int colIndex) { return COLUMN_NAMES[colIndex]; }

    public InetAddressFilterIfc entryFromRow(int row) {
        return filterList.get(row);
    }

    public int rowFromEntry(InetAddressFilterIfc entry) {
        return filterList.indexOf(entry);
    }

    @Override
    public int getRowCount() { return filterList.size(); }
    @Override
    public Object getValueAt(int row, int col) {
        InetAddressFilterIfc filter = filterList.get(row);
        Object value = "";
        
        // Column index maps to COLUMNID by declaration order, which must match COLUMN_NAMES: 0 is
        // ACCESS and 1 is MASK.
        switch (COLUMNID.class.getEnumConstants()[col]) {
            case ACCESS:
                value = exceptionAccessText;
                break;
            case MASK:
                value = filter.toString();
                break;
            default:
                break;
        }
        return value;        
    }

}
