package com.seltavio.common.net;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Comparator for InetAddressFilterIfc implementations.
 * <p>
 * Both arguments must be instances of InetAddressFilter; they are compared
 * numerically by their low and then their high addresses.
 */
public class InetAddressFilterIfcComparator implements Comparator<InetAddressFilterIfc>, Serializable
{
    static final long serialVersionUID = 9075040805751085285L;
    /**
     * Constructor.
     */
    public InetAddressFilterIfcComparator()
    {
    }

    //------------------------------------------------------------------
    // implementation of Comparator interface
    //------------------------------------------------------------------
    /**
     * Compares two filters, which must both be instances of InetAddressFilter.
     *
     * @param pFilter1 the first element to be compared
     * @param pFilter2 the second element to be compared
     * @return &lt;0, 0, or &gt;0, depending on the comparison
     * @throws IllegalArgumentException if pFilter1 or pFilter2 are not InetAddressFilter
     */
    @Override
    public int compare(InetAddressFilterIfc pFilter1, InetAddressFilterIfc pFilter2)
    {
        // A null argument also fails the instanceof test, so null gets IllegalArgumentException
        // rather than a null-first ordering.
        if (!(pFilter1 instanceof InetAddressFilter))
        {
            throw new IllegalArgumentException("pFilter1 must be an instance of InetAddressFilter");
        }
        else if (!(pFilter2 instanceof InetAddressFilter))
        {
            throw new IllegalArgumentException("pFilter2 must be an instance of InetAddressFilter");
        }

        InetAddressFilter left = (InetAddressFilter) pFilter1;
        InetAddressFilter right = (InetAddressFilter) pFilter2;

        // CompareToBuilder calls left.compareTo(right). The order is therefore address length,
        // then low bound, then high bound, which is consistent with InetAddressFilter.equals.
        return new CompareToBuilder().append(left, right).toComparison();
    }
}
