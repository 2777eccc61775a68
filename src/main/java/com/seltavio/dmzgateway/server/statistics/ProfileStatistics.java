package com.seltavio.dmzgateway.server.statistics;

import com.seltavio.dmzgateway.common.profile.Profile;

import java.net.InetAddress;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>ProfileStatistics</code> contains a collection of network statistics related to the specified
 * profile.
 * 
 * 
 */
public class ProfileStatistics implements Iterable<ServerStatistics>, StatisticsSinkFactory {

	private Profile profile;

	private final Map<InetAddress, ServerStatistics> serverStatisticsMap;

	/**
	 * Constructs a new <code>ProfileStatistics</code>
	 * 
	 * @param profile
	 *            corresponding to the tracked network statistics
	 */
	public ProfileStatistics(final Profile profile) {
		serverStatisticsMap = new ConcurrentHashMap<InetAddress, ServerStatistics>();
		this.profile = profile;
	}

	/**
	 * Returns the profile for which statistics are tracked.
	 * 
	 * @return the profile
	 */
	public Profile profile() {
		return profile;
	}

   public void setProfile(Profile profile) {
      this.profile = profile;

      // The new profile is pushed to every existing server entry, so all entries report the same
      // profile as this collection.
      for (ServerStatistics stats : serverStatisticsMap.values()) {
         stats.setProfile(profile);
      }
   }

	/**
	 * Adds a server statistics entry.
	 * 
	 * @param serverStatistics
	 *            the server statistics to add
	 */
	public void addServerStatisticsEntry(final ServerStatistics serverStatistics) {
		// An entry for a server address that is already present replaces the earlier one.
		serverStatisticsMap.put(serverStatistics.serverAddress(),
				serverStatistics);
	}

	@Override
	public StatisticsSink getSink(final InetAddress serverAddress) {
		ServerStatistics serverStatistics;
		// Lookup and creation happen under one lock, so concurrent callers for the same address
		// get the same entry and counts are not split.
		synchronized (serverStatisticsMap) {
			serverStatistics = serverStatisticsMap.get(serverAddress);
			if (null == serverStatistics) {
				serverStatistics = new ServerStatistics(profile,
						serverAddress);
				serverStatisticsMap.put(serverAddress, serverStatistics);
			}
		}
		return serverStatistics;
	}

	@Override
	public Iterator<ServerStatistics> iterator() {
		// Iterates the map's live view; entries that getSink adds later appear in it.
		return serverStatisticsMap.values().iterator();
	}

	public Collection<ServerStatistics> serverStatistics() {
		return serverStatisticsMap.values();
	}

   public ServerStatistics getServerStatistics(InetAddress inetAddress) {
      return serverStatisticsMap.get(inetAddress);
   }

}
