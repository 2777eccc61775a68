/*
 * Table model for traffic statistics, with one row per statistics object, showing either
 * server-wide figures or the figures of a single profile. The detail level fixed at construction
 * picks the visible columns and decides whether refresh reloads global data or the last chosen
 * profile's data; subclasses supply both lists. Each reload replaces the row list and fires a full
 * table change. getValueAt translates a visible column index through the column array.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.server.statistics.Statistics;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Abstract statistics table model that filters table data using {@link StatisticsTableColumnId} and
 * stores statistics in list of {@link Statistics} type.
 */
public abstract class AbstractStatisticsTableModel<T extends Statistics> extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;
    private final ServerStatus serverStatus;
    private final DetailLevel detailLevel;
    private StatisticsTableColumnId[] columnIds;
    private List<T> statisticsList;
    /**
     * Profile whose statistics are shown. It is null until filterOnProfile is first called and is
     * used to skip reloading an unchanged selection.
     */
    private Profile lastProfile;

    public AbstractStatisticsTableModel(DetailLevel pDetailLevel, ServerStatus pServerStatus)
    {
        serverStatus = pServerStatus;
        detailLevel = pDetailLevel;

        // The global level shows every column; other levels drop the first column constant. With N
        // constants a profile table therefore has N-1 columns, and visible column 0 is the second
        // constant.
        if (detailLevel == DetailLevel.GLOBAL)
        {
            columnIds = StatisticsTableColumnId.values();
        }
        else
        {
            StatisticsTableColumnId[] origColumnIds = StatisticsTableColumnId.values();
            columnIds = Arrays.copyOfRange(origColumnIds, 1, origColumnIds.length);
        }

        statisticsList = new ArrayList<T>();
    }

    /**
     * Filter data for a certain profile
     */
    public void filterOnProfile(Profile pProfile)
    {
        // pProfile must not be null because equals is called on it. Choosing the same profile
        // again neither reloads nor fires an event.
        if (!pProfile.equals(lastProfile))
        {
            statisticsList = getProfileStatistics(pProfile, serverStatus);
            lastProfile = pProfile;
            fireTableDataChanged();
        }
    }

    public void refresh()
    {
        // A profile-level table with no profile chosen yet stays empty; every other level reloads
        // global statistics.
        if (detailLevel == DetailLevel.PROFILE)
        {
            if (lastProfile != null)
            {
                statisticsList = getProfileStatistics(lastProfile, serverStatus);
                fireTableDataChanged();
            }
        }
        else
        {
            statisticsList = getGlobalStatistics(serverStatus);
            fireTableDataChanged();
        }
    }

    protected abstract List<T> getProfileStatistics(Profile pSelectedProfile, ServerStatus pServerStatus);

    protected abstract List<T> getGlobalStatistics(ServerStatus pServerStatus);

    /* (non-Javadoc)
    * @see javax.swing.table.TableModel#getColumnCount()
    */
    public int getColumnCount()
    {
        return columnIds.length;
    }

    /* (non-Javadoc)
    * @see javax.swing.table.AbstractTableModel#getColumnName(int)
    */
    @Override
    public String getColumnName(int pColumnIndex)
    {
        // pColumnIndex is a visible index mapped through columnIds, so at profile level it is
        // offset by one from the enum ordinal.
        return columnIds[pColumnIndex].columnName();
    }

    /* (non-Javadoc)
    * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
    */
    @Override
    public Class<?> getColumnClass(int pColumnIndex)
    {
        return columnIds[pColumnIndex].columnClass();
    }

    /* (non-Javadoc)
    * @see javax.swing.table.TableModel#getRowCount()
    */
    public int getRowCount()
    {
        return statisticsList.size();
    }

    /**
     * Returns the statistics object shown in the given row.
     */
    protected T getStatisticsObjectForRow(int pRowIndex)
    {
        return statisticsList.get(pRowIndex);
    }

    protected StatisticsTableColumnId[] getColumnIds()
    {
        return columnIds;
    }

    /* (non-Javadoc)
    * @see javax.swing.table.TableModel#getValueAt(int, int)
    */
    public Object getValueAt(int pRowIndex, int pColumnIndex)
    {
        // The row index must be below getRowCount, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        Statistics stat = getStatisticsObjectForRow(pRowIndex);
        // Columns not listed in the switch show zero.
        Number value = BigInteger.valueOf(0L);

        switch (getColumnIds()[pColumnIndex])
        {
            case CLIENT_BYTES_READ:
                value = stat.clientBytesRead();
                break;

            case CLIENT_BYTES_WRITTEN:
                value = stat.clientBytesWritten();
                break;

            case SERVER_BYTES_READ:
                value = stat.serverBytesRead();
                break;

            case SERVER_BYTES_WRITTEN:
                value = stat.serverBytesWritten();
                break;

            case CLIENT_BYTES_READ_PER_SEC:
                // Rate columns pass the server's elapsed seconds to the statistics object, read
                // fresh from serverStatus for each cell.
                value = stat.clientBytesReadPerSecond(serverStatus.getSecondsElapsed());
                break;

            case CLIENT_BYTES_WRITTEN_PER_SEC:
                value = stat.clientBytesWrittenPerSecond(serverStatus.getSecondsElapsed());
                break;

            case SERVER_BYTES_READ_PER_SEC:
                value = stat.serverBytesReadPerSecond(serverStatus.getSecondsElapsed());
                break;

            case SERVER_BYTES_WRITTEN_PER_SEC:
                value = stat.serverBytesWrittenPerSecond(serverStatus.getSecondsElapsed());
                break;

            case ACCEPTED_CLIENT_CONNECTION_COUNT:
                // Connection counts are converted to long before display.
                value = stat.connectionsAccepted().longValue();
                break;

            case REJECTED_CLIENT_CONNECTION_COUNT:
                value = stat.connectionsRefused().longValue();
                break;

            default:
        }

        return value;
    }

}
