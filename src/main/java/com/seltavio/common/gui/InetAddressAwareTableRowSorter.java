package com.seltavio.common.gui;

import com.seltavio.common.util.InetAddressComparator;
import com.seltavio.common.util.InetSocketAddressComparator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Comparator;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * This class exists solely to provide convenient comparators for 
 * sorting columns of {@link InetAddress} and {@link InetSocketAddress} 
 * objects in a table.  Comparators are created by protected factory methods,
 * so they can be exchanged out for custom implementations.
 * 
 *
 * @param <M> the model to sort
 */
@SuppressWarnings("UnnecessaryThis")
public class InetAddressAwareTableRowSorter<M extends TableModel> extends TableRowSorter<M> {

    /** Configurable comparator for sorting columns of {@link InetAddress}s. */
    private Comparator<InetAddress> inetAddressComparator;

    /** Configurable comparator for sorting columns of {@link InetSocketAddress}s. */
    private Comparator<InetSocketAddress> inetSocketAddressComparator;

    /**
     * Constructs a <code>InetAddressAwareTableRowSorter</code> for the given
     * model.
     */
    public InetAddressAwareTableRowSorter(final M model) {
        super(model);
    }


    /**
     * Overridden to delegate to {@link #getInetAddressComparator} and {@link
     * #getInetSocketAddressComparator} if a column has one of those types.
     */
    @Override
    public Comparator<?> getComparator(final int column) {
        Comparator<?> comparator = null;

        // Get the column type in the model and get us a comparator suitable 
        // for objects of that type
        final Class<?> modelColumnClass = getModel().getColumnClass(column);
        // Uses equals, so getColumnClass must return exactly InetAddress.class. Columns declared
        // as a subclass type fall to the superclass path.
        if (modelColumnClass.equals(InetAddress.class)) {
            // For these two types, a comparator registered with setComparator for this column is
            // not consulted.
            comparator = getInetAddressComparator();

        } else if (modelColumnClass.equals(InetSocketAddress.class)) {
            comparator = getInetSocketAddressComparator();

        } else {
            // Otherwise use the comparator from super
            comparator = super.getComparator(column);
        }

        return comparator;
    }


    /**
     * If {@link #inetAddressComparator} is currently <code>null</code>, 
     * creates and assigns one using {@link #createInetAddressComparator}.
     * 
     * @return a <code>Comparator<InetAddress></code> hopefully something 
     * along the lines of a new {@link InetAddressComparator} unless the 
     * {@link #createInetAddressComparator} method has been overridden.
     */
    protected Comparator<InetAddress> getInetAddressComparator() {
        if (inetAddressComparator == null) {
            // Created on first use and cached. If createInetAddressComparator returns null, it is
            // called again on every lookup.
            inetAddressComparator = createInetAddressComparator();
        }
        return inetAddressComparator;
    }

    /**
     * Same as <code>getInetAddressComparator</code>, but for 
     * <code>InetSocketAddresses</code>
     */
    protected Comparator<InetSocketAddress> getInetSocketAddressComparator() {
        if (inetSocketAddressComparator == null) {
            // Same caching rule as getInetAddressComparator.
            inetSocketAddressComparator = createInetSocketAddressComparator();
        }
        return inetSocketAddressComparator;
    }


    /** Creates and returns a new {@link InetAddressComparator}. */
    protected Comparator<InetAddress> createInetAddressComparator() {
        return new InetAddressComparator();
    }

    /** Same as <code>createInetAddressComparator</code>, but for 
     * <code>InetSocketAddress</code>es */
    protected Comparator<InetSocketAddress> createInetSocketAddressComparator() {
        return new InetSocketAddressComparator();
    }


    /**
     * Overridden to return {@code false} for columns of type
     * {@link InetAddress} or {@link InetSocketAddress}, so that their own
     * comparators are used.  Other columns are passed on to the superclass.
     * 
     * @see javax.swing.table.TableRowSorter#useToString(int)
     */
    @Override
    protected boolean useToString(final int column) {
        final Class<?> modelColumnClass = getModel().getColumnClass(column);
        boolean retVal = true;
        if (    modelColumnClass.equals(InetAddress.class)
                || modelColumnClass.equals(InetSocketAddress.class))
        {
            // Neither type is Comparable, so the superclass would compare them by toString().
            // Returning true here would hand Strings to the address comparators.
            retVal = false;
        } else {
            // This must be a non-inetaddress field
            retVal = super.useToString(column);
        }
        return retVal;
    }
}
