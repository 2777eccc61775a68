package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;

import java.util.List;

/**
 * An extension of the TableModel that is backed by statistics from the server.
 * The table model extends the {@link AbstractStatisticsTableModel} to implement the 
 * server-statistics-specific methods of that class.  In particular, the 
 * {@link AbstractStatisticsTableModel#getProfileStatistics(Profile, ServerStatus)} and 
 * {@link AbstractStatisticsTableModel#getGlobalStatistics(ServerStatus)} call back into the
 * {@link ServerStatus#getServerStatistics(Profile)} and {@link ServerStatus#getServerStatistics()}
 * methods.
 * 
 */
public class StatisticsTableModel extends AbstractStatisticsTableModel<ServerStatistics> {
	
	private static final long serialVersionUID = 1L;

		
	/**
	 * Create a new statistics table model
	 */
	public StatisticsTableModel(
		final DetailLevel desiredDetailLevel,
		final ServerStatus serverStatus) {
		
		// The detail level and the status source go to the base model, which builds the rows and
		// columns from them.
		super(desiredDetailLevel, serverStatus);
	}

	/**
	 * Implement the abstract superclass method to forward the call to the
	 * {@link ServerStatus#getServerStatistics(Profile)} method of the associated
	 * server status object.
	 * @param profile The profile for which the caller wants the statistics.
	 * @param serverStatus The server status object to query.
	 * @return This implementation returns the list of server statistics for the
	 * indicated profile.
	 */
	@Override
	protected List<ServerStatistics> getProfileStatistics(final Profile profile, final ServerStatus serverStatus) {
		
		// The list comes straight from the server status object; this method adds no filtering.
		return serverStatus.getServerStatistics(profile);
		
	}

	/**
	 * Implement the abstract superclass method to forward the call to the
	 * {@link ServerStatus#getServerStatistics()} method of the associated
	 * server status object.
	 * @param serverStatus The server status object to query.
	 * @return This implementation returns the list of server statistics for all
	 * active profiles.
	 */
	@Override
	protected List<ServerStatistics> getGlobalStatistics(final ServerStatus serverStatus) {
		
		// This covers all profiles, not just one.
		return serverStatus.getServerStatistics();
		
	}

	/**
	 * Return the value according to the column.  The base class 
	 * {@link AbstractStatisticsTableModel#getValueAt(int, int)} implements most of the 
	 * columns.  This method does the profile name and server IP address columns.
	 * @param rowIndex The row for which the value is wanted
	 * @param columnIndex The column for which the value is wanted
	 * @return Returns an object representing the statistic that is wanted of the 
	 * statistics object for the indicated row.
	 */
	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		
		Object objectValue = null;
		// The statistics object is fetched before the switch, because both cases below read from
		// it.
		final ServerStatistics statsObject = getStatisticsObjectForRow(rowIndex);
		
		// The index is mapped through getColumnIds(), so the column order follows that array and
		// not the enum declaration order.
		switch (getColumnIds()[columnIndex]) {

			case PROFILE:
				objectValue = statsObject.associatedProfile().getProfileName();
				break;
		
			case SERVER_IP_ADDRESS:
				// This returns an InetAddress, not text; the cell renderer turns it into the host
				// address string.
				objectValue = statsObject.serverAddress();
				break;
		
			// Every other column, including all byte and count columns, is handled by the base
			// class.
			default:
				objectValue = super.getValueAt(rowIndex, columnIndex);
		
		}
		
		return objectValue;
		
	}
	
}
