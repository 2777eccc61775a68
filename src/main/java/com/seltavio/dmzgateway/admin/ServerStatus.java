/*
 * Keeps the admin side's cached view of a gateway server's health and traffic, filled from a
 * ServerProxy, in two halves with separate locks. Status data (peer notification channels and
 * sites) is guarded by this, and statistics by the overallStatistics object. Each profile keeps
 * cloned status objects plus a StatusTracker of severity counts. The overall trackers hold one
 * entry per profile, that profile's highest severity, so add, update and remove calls adjust the
 * profile tracker and move the profile's overall entry only when its highest severity changes.
 * reset() seeds everything from the proxy, and updateStatistics() refreshes the traffic figures.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;
import com.seltavio.dmzgateway.server.statistics.Statistics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public class ServerStatus {
  private final ServerProxy serverConfig;
  /**
   * Holds the global totals and is also the lock for every statistics field, so this object must
   * never be replaced, only updated in place.
   */
  private final Statistics overallStatistics = new Statistics();
  /**
   * Per-profile totals summed over that profile's servers, refreshed on each statistics update.
   */
  private final Map<Profile, Statistics> profileStatisticsMap = new HashMap<Profile, Statistics>();
  /**
   * Per-profile, per-server-address figures; servers or profiles missing from the latest report
   * are pruned on each update.
   */
  private final Map<Profile, Map<InetAddress, ServerStatistics>> serverStatisticsMap = new HashMap<Profile, Map<InetAddress, ServerStatistics>>();

  /**
   * The two overall trackers count one value per profile: that profile's highest channel or site
   * severity.
   */
  private final StatusTracker overallPncStatusTracker = new StatusTracker();
  private final StatusTracker overallSiteStatusTracker = new StatusTracker();
  /**
   * Per-profile trackers count one value per channel, or one per listener of every site of the
   * profile.
   */
  private final Map<Profile, StatusTracker> profilePncStatusMap = new HashMap<Profile, StatusTracker>();
  private final Map<Profile, StatusTracker> profileSiteStatusMap = new HashMap<Profile, StatusTracker>();
  /**
   * Cached clones of channel and site status, kept so each one's severity contribution can be
   * recomputed and removed on update or removal.
   */
  private final Map<Profile, List<PeerNotificationChannelStatus>> profilePncMap = new HashMap<Profile, List<PeerNotificationChannelStatus>>();
  private final Map<Profile, List<SiteStatus>> profileSiteMap = new HashMap<Profile, List<SiteStatus>>();

  /**
   * Wall-clock milliseconds of the previous statistics update; 0 means no update has happened yet.
   */
  private long lastUpdateTime;
  /**
   * Whole seconds between the last two statistics updates; still 0 after the first one.
   */
  private int secondsElapsed;

  /**
   * Declared in rising severity; StatusTracker and the ordinal comparisons depend on this order,
   * so a new constant must be placed at its rank.
   */
  public enum Status {
    INACTIVE, NORMAL, WARNING, ERROR
  }

  public ServerStatus(final ServerProxy serverConfig) {
    this.serverConfig = serverConfig;
  }

  public void clear() {
    synchronized (this) {
      overallPncStatusTracker.reset();
      overallSiteStatusTracker.reset();
      profilePncStatusMap.clear();
      profileSiteStatusMap.clear();
      profilePncMap.clear();
      profileSiteMap.clear();
    }
    // Runs after the status lock is released; when reached through reset() both locks are held, in
    // the order this then overallStatistics.
    clearStatistics();
  }

  /**
   * Holds the status lock across clearing and reseeding so readers never see the empty state in
   * between; the monitor is reentrant, so clear() can lock it again.
   */
  public void reset() {
    synchronized (this) {
      clear();
      calculateInitialStatus();
    }
  }

  protected void clearStatistics() {
    synchronized (overallStatistics) {
      // Zeroing lastUpdateTime makes the next update behave as the first, leaving secondsElapsed
      // at 0.
      lastUpdateTime = 0;
      secondsElapsed = 0;
      profileStatisticsMap.clear();
      serverStatisticsMap.clear();
      overallStatistics.clear();
    }
  }

  /**
   * Looking up an unknown profile registers empty trackers for it as a side effect, and empty
   * trackers report INACTIVE.
   */
  public Status getProfileStatus(final Profile profile) {
    synchronized (this) {
      final Status siteStatus = getProfileSiteStatusTracker(profile).getHighestSeverityStatus();
      final Status pncStatus = getProfilePncStatusTracker(profile).getHighestSeverityStatus();

      // Picks the more severe of the two by ordinal; on a tie both values are equal, so returning
      // pncStatus is the same.
      return (siteStatus.ordinal() > pncStatus.ordinal() ? siteStatus : pncStatus);
    }
  }

  public Status getProfileSiteStatus(final Profile profile) {
    synchronized (this) {
      return getProfileSiteStatusTracker(profile).getHighestSeverityStatus();
    }
  }

  public Status getProfilePncStatus(final Profile profile) {
    synchronized (this) {
      return getProfilePncStatusTracker(profile).getHighestSeverityStatus();
    }
  }

  public Status getStatus() {
    synchronized (this) {
      final Status siteStatus = overallSiteStatusTracker.getHighestSeverityStatus();
      final Status pncStatus = overallPncStatusTracker.getHighestSeverityStatus();

      return (siteStatus.ordinal() > pncStatus.ordinal() ? siteStatus : pncStatus);
    }
  }

  public Status getSiteStatus() {
    synchronized (this) {
      return overallSiteStatusTracker.getHighestSeverityStatus();
    }
  }

  public Status getPncStatus() {
    synchronized (this) {
      return overallPncStatusTracker.getHighestSeverityStatus();
    }
  }

  /**
   * Runs with the status lock held through reset() and expects empty maps. For example, a profile
   * whose sites have one ACTIVE and one CREATION_FAILURE listener gets NORMAL=1 and ERROR=1, so
   * ERROR is added once to the overall site tracker.
   */
  protected void calculateInitialStatus() {
    for (final PeerNotificationChannelStatus channelStatus : serverConfig.getStatusOfPeerNotificationChannels()) {
      final Profile myProfile = channelStatus.associatedProfile();

      getProfilePncStatusTracker(myProfile).addIndividualStatus(getChannelStatus(channelStatus));
      // Caches a clone, the same kind of copy the public getters return.
      getProfilePncList(myProfile).add(new PeerNotificationChannelStatus(channelStatus));
    }

    for (final SiteStatus siteStatus : serverConfig.getStatusOfSites()) {
      final Profile myProfile = siteStatus.associatedProfile();

      getProfileSiteList(myProfile).add(new SiteStatus(siteStatus));

      final StatusTracker siteStatusTracker = getProfileSiteStatusTracker(myProfile);

      for (final ListenerState listenerState : siteStatus) {
        siteStatusTracker.addIndividualStatus(getStatus(listenerState));
      }
    }

    // Only after every profile tracker is complete can each profile's highest severity be added to
    // the overall tracker exactly once.
    for (StatusTracker statusTracker : profilePncStatusMap.values()) {
      overallPncStatusTracker.addIndividualStatus(statusTracker.getHighestSeverityStatus());
    }

    for (StatusTracker statusTracker : profileSiteStatusMap.values()) {
      overallSiteStatusTracker.addIndividualStatus(statusTracker.getHighestSeverityStatus());
    }
  }

  /**
   * Creates and registers an empty list for a new profile; the live list is returned, so callers
   * must hold the status lock.
   */
  protected List<SiteStatus> getProfileSiteList(final Profile profile) {
    List<SiteStatus> siteList = profileSiteMap.get(profile);

    if (siteList == null) {
      siteList = new ArrayList<SiteStatus>();
      profileSiteMap.put(profile, siteList);
    }

    return siteList;
  }

  protected List<PeerNotificationChannelStatus> getProfilePncList(final Profile profile) {
    List<PeerNotificationChannelStatus> pncList = profilePncMap.get(profile);

    if (pncList == null) {
      pncList = new ArrayList<PeerNotificationChannelStatus>();
      profilePncMap.put(profile, pncList);
    }

    return pncList;
  }

  /**
   * Flattens every profile's channels into fresh clones so callers cannot change the cache; order
   * follows HashMap iteration and is unspecified.
   */
  public List<PeerNotificationChannelStatus> getPncList() {
    synchronized (this) {
      final List<PeerNotificationChannelStatus> pncList = new ArrayList<PeerNotificationChannelStatus>(); // Return
                                                                                                          // clones

      for (final List<PeerNotificationChannelStatus> statusList : profilePncMap.values()) {
        for (final PeerNotificationChannelStatus status : statusList) {
          pncList.add(new PeerNotificationChannelStatus(status));
        }
      }

      return pncList;
    }
  }

  /**
   * For an unknown profile the result is empty, but an empty list is registered for it as a side
   * effect.
   */
  public List<PeerNotificationChannelStatus> getPncList(final Profile profile) {
    synchronized (this) {
      final List<PeerNotificationChannelStatus> pncList = new ArrayList<PeerNotificationChannelStatus>(); // Return
                                                                                                          // clones

      for (PeerNotificationChannelStatus status : getProfilePncList(profile)) {
        pncList.add(new PeerNotificationChannelStatus(status));
      }

      return pncList;
    }
  }

  public List<SiteStatus> getStatusOfSites() {
    synchronized (this) {
      final List<SiteStatus> siteList = new ArrayList<SiteStatus>(); // Return clones

      for (final List<SiteStatus> statusList : profileSiteMap.values()) {
        for (final SiteStatus status : statusList) {
          siteList.add(new SiteStatus(status));
        }
      }

      return siteList;
    }
  }

  public List<SiteStatus> getStatusOfSites(final Profile profile) {
    synchronized (this) {
      final List<SiteStatus> siteList = new ArrayList<SiteStatus>(); // Return clones

      for (final SiteStatus status : getProfileSiteList(profile)) {
        siteList.add(new SiteStatus(status));
      }

      return siteList;
    }
  }

  /**
   * Creates trackers lazily; a new tracker has all counts at 0 and reports INACTIVE.
   */
  protected StatusTracker getProfilePncStatusTracker(final Profile profile) {
    StatusTracker statusTracker = profilePncStatusMap.get(profile);

    if (statusTracker == null) {
      statusTracker = new StatusTracker();
      profilePncStatusMap.put(profile, statusTracker);
    }

    return statusTracker;
  }

  protected StatusTracker getProfileSiteStatusTracker(final Profile profile) {
    StatusTracker statusTracker = profileSiteStatusMap.get(profile);

    if (statusTracker == null) {
      statusTracker = new StatusTracker();
      profileSiteStatusMap.put(profile, statusTracker);
    }

    return statusTracker;
  }

  /**
   * A PeerNotificationChannelStatus is passed as a ListenerState, then NORMAL is downgraded when
   * no site is active: ACTIVE with activeSiteCount 0 gives INACTIVE, while WARNING and ERROR stay
   * whatever the site count.
   */
  protected Status getChannelStatus(final PeerNotificationChannelStatus channelStatus) {
    Status status = getStatus(channelStatus);

    if (status == Status.NORMAL) {
      if (channelStatus.activeSiteCount() == 0) {
        status = Status.INACTIVE;
      }
    }

    return status;
  }

  /**
   * CLOSED and any listener status not listed map to INACTIVE; only bind and creation failures
   * count as ERROR.
   */
  protected Status getStatus(final ListenerState listenerState) {
    final Status status;

    switch (listenerState.status()) {
      case ACTIVE:
        status = Status.NORMAL;
        break;
      case LISTEN_ADDRESS_ALREADY_ASSIGNED:
        status = Status.WARNING;
        break;
      case LISTEN_ADDRESS_BIND_FAILURE:
      case CREATION_FAILURE:
        status = Status.ERROR;
        break;
      case CLOSED:
      default:
        status = Status.INACTIVE;
        break;
    }

    return status;
  }

  /**
   * Takes only the statistics lock, so status queries are not blocked while statistics are polled.
   */
  public void updateStatistics() throws IOException {
    synchronized (overallStatistics) {
      performStatisticsUpdate();
    }
  }

  /**
   * Caller must hold the overallStatistics lock. Per-server entries and per-profile totals are
   * refreshed from the proxy's report, the global total is rebuilt from those sums, and profiles
   * that were not reported are dropped.
   */
  protected void performStatisticsUpdate() throws IOException {
    final long currentTime = System.currentTimeMillis();

    // Example: previous update at 10000 ms and now 15600 ms gives 5600 ms, which toSeconds
    // truncates to 5.
    if (lastUpdateTime > 0) {
      secondsElapsed = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime - lastUpdateTime);
    }
    lastUpdateTime = currentTime;

    Statistics totalStatistics = new Statistics();
    final List<Profile> myProfileList = new LinkedList<Profile>();

    for (final ProfileStatistics profileStatistics : serverConfig.getStatistics()) {
      // A fresh Profile copy is the map key; existing entries are found only if Profile equality
      // matches the reported profile.
      final Profile myProfile = new Profile(profileStatistics.profile());
      myProfileList.add(myProfile);

      Map<InetAddress, ServerStatistics> myServerStatisticsMap = serverStatisticsMap.get(myProfile);

      if (myServerStatisticsMap == null) {
        myServerStatisticsMap = new HashMap<InetAddress, ServerStatistics>();

        serverStatisticsMap.put(myProfile, myServerStatisticsMap);
      } else {
        // Drops server entries this profile no longer reports before the current ones are written.
        for (final Iterator<Entry<InetAddress, ServerStatistics>> iterator = myServerStatisticsMap.entrySet().iterator(); iterator.hasNext();) {
          if (profileStatistics.getServerStatistics(iterator.next().getKey()) == null) {
            iterator.remove();
          }
        }
      }

      Statistics profileStatisticsTotal = new Statistics();
      for (final ServerStatistics serverStatistics : profileStatistics.serverStatistics()) {
        final InetAddress serverAddress = serverStatistics.serverAddress();

        ServerStatistics myServerStatistics = myServerStatisticsMap.get(serverAddress);

        if (myServerStatistics == null) {
          // Known addresses keep their existing object and receive new values through setValue
          // instead of being replaced.
          myServerStatistics = new ServerStatistics(myProfile, serverAddress);
          myServerStatisticsMap.put(serverAddress, myServerStatistics);
        }
        myServerStatistics.setValue(serverStatistics);

        // Totals are summed from the reported objects, not the cached ones.
        profileStatisticsTotal.addFrom(serverStatistics);
      }

      totalStatistics.addFrom(profileStatisticsTotal);

      final Statistics myProfileStatistics = profileStatisticsMap.get(myProfile);

      // The first time, the new total object itself is stored; later the stored object is
      // overwritten, so references from getProfileStatistics stay the same object.
      if (myProfileStatistics == null) {
        profileStatisticsMap.put(myProfile, profileStatisticsTotal);
      } else {
        myProfileStatistics.setValue(profileStatisticsTotal);
      }
    }
    // Overwritten in place, because this object is also the lock and is handed out by
    // getGlobalStatistics.
    overallStatistics.setValue(totalStatistics);

    // Removes profiles missing from this report from both statistics maps.
    for (final Iterator<Entry<Profile, Map<InetAddress, ServerStatistics>>> iterator = serverStatisticsMap.entrySet().iterator(); iterator.hasNext();) {
      final Entry<Profile, Map<InetAddress, ServerStatistics>> profileEntry = iterator.next();

      if (!myProfileList.contains(profileEntry.getKey())) {
        iterator.remove();
        profileStatisticsMap.remove(profileEntry.getKey());
      }
    }
  }

  public int getSecondsElapsed() {
    synchronized (overallStatistics) {
      return secondsElapsed;
    }
  }

  /**
   * Returns the live shared object, not a copy; anything read from it after return is read without
   * the lock.
   */
  public Statistics getGlobalStatistics() {
    synchronized (overallStatistics) {
      return overallStatistics;
    }
  }

  public Statistics getProfileStatistics(final Profile profile) {
    synchronized (overallStatistics) {
      Statistics result = profileStatisticsMap.get(profile);

      // An unknown profile gets a new empty object that is not stored.
      if (result == null) {
        result = new Statistics();
      }

      return result;
    }
  }

  /**
   * The list is new, but its elements are the live cached ServerStatistics objects.
   */
  public List<ServerStatistics> getServerStatistics(final Profile profile) {
    synchronized (overallStatistics) {
      final Map<InetAddress, ServerStatistics> myServerStatisticsMap = serverStatisticsMap.get(profile);

      final List<ServerStatistics> statisticsList;

      if (myServerStatisticsMap == null) {
        statisticsList = new ArrayList<ServerStatistics>();
      } else {
        statisticsList = new ArrayList<ServerStatistics>(myServerStatisticsMap.values());
      }
      return statisticsList;
    }
  }

  public List<ServerStatistics> getServerStatistics() {
    synchronized (overallStatistics) {
      final List<ServerStatistics> statisticsList = new ArrayList<ServerStatistics>();

      for (final Map<InetAddress, ServerStatistics> myServerStatisticsMap : serverStatisticsMap.values()) {
        statisticsList.addAll(myServerStatisticsMap.values());
      }
      return statisticsList;
    }
  }

  /**
   * Returns true when the profile's highest channel severity changed. Example: tracker NORMAL=2,
   * adding an ERROR channel gives ERROR=1, so the overall tracker loses one NORMAL and gains one
   * ERROR, and true is returned.
   */
  public boolean addPncChannelStatus(final PeerNotificationChannelStatus channelStatus) {
    boolean changed;
    synchronized (this) {
      final Profile myProfile = channelStatus.associatedProfile();
      final StatusTracker profileStatusTracker = getProfilePncStatusTracker(myProfile);
      final Status status = profileStatusTracker.getHighestSeverityStatus();

      profileStatusTracker.addIndividualStatus(getChannelStatus(channelStatus));
      getProfilePncList(myProfile).add(new PeerNotificationChannelStatus(channelStatus));

      final Status currentStatus = profileStatusTracker.getHighestSeverityStatus();

      changed = !status.equals(currentStatus);

      if (changed) {
        overallPncStatusTracker.removeIndividualStatus(status);
        overallPncStatusTracker.addIndividualStatus(currentStatus);
      }
    }
    return changed;
  }

  public boolean updatePncChannelStatus(final PeerNotificationChannelStatus channelStatus) {
    boolean changed = false;
    synchronized (this) {
      final Profile myProfile = channelStatus.associatedProfile();
      final List<PeerNotificationChannelStatus> profilePncList = getProfilePncList(myProfile);

      // Matches the cached entry with equals; an unknown channel leaves everything unchanged and
      // returns false.
      final int index = profilePncList.indexOf(channelStatus);

      if (index != -1) {
        final PeerNotificationChannelStatus currentStatus = profilePncList.get(index);

        // Both severities are computed before assignValues overwrites the cached entry; afterwards
        // the old contribution could no longer be derived and removed.
        final Status status = getChannelStatus(currentStatus);
        final Status updatedStatus = getChannelStatus(channelStatus);

        currentStatus.assignValues(channelStatus);

        final StatusTracker profileStatusTracker = getProfilePncStatusTracker(myProfile);
        final Status highestStatus = profileStatusTracker.getHighestSeverityStatus();

        profileStatusTracker.removeIndividualStatus(status);
        profileStatusTracker.addIndividualStatus(updatedStatus);
        final Status currentHighestStatus = profileStatusTracker.getHighestSeverityStatus();

        changed = !highestStatus.equals(currentHighestStatus);

        if (changed) {
          overallPncStatusTracker.removeIndividualStatus(highestStatus);
          overallPncStatusTracker.addIndividualStatus(currentHighestStatus);
        }
      }
    }
    return changed;
  }

  /**
   * The probe built with CLOSED state only serves to locate the entry through indexOf, so matching
   * must not depend on the listener state.
   */
  public boolean removePncChannelStatus(final Profile profile, final InetSocketAddress serverAddress) {
    boolean changed = false;
    synchronized (this) {
      final List<PeerNotificationChannelStatus> profilePncList = getProfilePncList(profile);

      final int index = profilePncList.indexOf(new PeerNotificationChannelStatus(profile, serverAddress, ListenerState.Status.CLOSED));

      if (index != -1) {
        final PeerNotificationChannelStatus channelStatus = profilePncList.remove(index);

        // An emptied list is removed from the map, but the profile's tracker remains and reports
        // INACTIVE once its counts reach 0.
        if (profilePncList.isEmpty()) {
          profilePncMap.remove(profile);
        }

        final StatusTracker profileStatusTracker = getProfilePncStatusTracker(profile);
        final Status status = profileStatusTracker.getHighestSeverityStatus();

        // Removes the severity derived from the cached entry, which is the value that was counted
        // when it was added.
        profileStatusTracker.removeIndividualStatus(getChannelStatus(channelStatus));

        final Status currentStatus = profileStatusTracker.getHighestSeverityStatus();

        changed = !status.equals(currentStatus);

        if (changed) {
          overallPncStatusTracker.removeIndividualStatus(status);
          overallPncStatusTracker.addIndividualStatus(currentStatus);
        }
      }
    }
    return changed;
  }

  /**
   * Each listener adds one count; a site with no listeners is cached but changes no counts.
   */
  public boolean addSiteStatus(final SiteStatus siteStatus) {
    boolean changed;
    synchronized (this) {
      final Profile myProfile = siteStatus.associatedProfile();
      final StatusTracker profileStatusTracker = getProfileSiteStatusTracker(myProfile);
      final Status status = profileStatusTracker.getHighestSeverityStatus();

      for (final ListenerState listenerState : siteStatus) {
        profileStatusTracker.addIndividualStatus(getStatus(listenerState));
      }
      getProfileSiteList(myProfile).add(new SiteStatus(siteStatus));

      final Status currentStatus = profileStatusTracker.getHighestSeverityStatus();

      changed = !status.equals(currentStatus);

      if (changed) {
        overallSiteStatusTracker.removeIndividualStatus(status);
        overallSiteStatusTracker.addIndividualStatus(currentStatus);
      }
    }
    return changed;
  }

  /**
   * Subtracts the counts of the cached site (currentSite), not of the argument, because the
   * tracker counts came from the cached copy.
   */
  public boolean removeSiteStatus(final SiteStatus siteStatus) {
    boolean changed = false;
    synchronized (this) {
      final Profile myProfile = siteStatus.associatedProfile();
      final List<SiteStatus> profileSiteList = getProfileSiteList(myProfile);

      final int index = profileSiteList.indexOf(siteStatus);

      if (index != -1) {
        final SiteStatus currentSite = profileSiteList.remove(index);

        if (profileSiteList.isEmpty()) {
          profileSiteMap.remove(myProfile);
        }

        final StatusTracker profileStatusTracker = getProfileSiteStatusTracker(myProfile);
        final Status status = profileStatusTracker.getHighestSeverityStatus();

        for (final ListenerState listenerState : currentSite) {
          profileStatusTracker.removeIndividualStatus(getStatus(listenerState));
        }

        final Status currentStatus = profileStatusTracker.getHighestSeverityStatus();

        changed = !status.equals(currentStatus);

        if (changed) {
          overallSiteStatusTracker.removeIndividualStatus(status);
          overallSiteStatusTracker.addIndividualStatus(currentStatus);
        }
      }
    }
    return changed;
  }

  /**
   * Swaps the old listener contributions for the new ones; an unknown site returns false and
   * changes nothing.
   */
  public boolean updateSiteStatus(final SiteStatus siteStatus) {
    boolean changed = false;
    synchronized (this) {
      final Profile myProfile = siteStatus.associatedProfile();
      final List<SiteStatus> profileSiteList = getProfileSiteList(myProfile);

      final int index = profileSiteList.indexOf(siteStatus);

      if (index != -1) {
        final SiteStatus replacedStatus = profileSiteList.remove(index);

        // The clone is appended, so the site moves to the end of the profile's list.
        profileSiteList.add(new SiteStatus(siteStatus));

        final StatusTracker profileStatusTracker = getProfileSiteStatusTracker(myProfile);
        final Status status = profileStatusTracker.getHighestSeverityStatus();

        for (final ListenerState listenerState : replacedStatus) {
          profileStatusTracker.removeIndividualStatus(getStatus(listenerState));
        }
        for (final ListenerState listenerState : siteStatus) {
          profileStatusTracker.addIndividualStatus(getStatus(listenerState));
        }
        final Status currentStatus = profileStatusTracker.getHighestSeverityStatus();

        changed = !status.equals(currentStatus);

        if (changed) {
          overallSiteStatusTracker.removeIndividualStatus(status);
          overallSiteStatusTracker.addIndividualStatus(currentStatus);
        }
      }
    }
    return changed;
  }

  /**
   * Re-inserts every map entry under a renamed clone instead of renaming the existing key object.
   * Here and in reset(), this is locked before overallStatistics, so the two locks are always
   * taken in the same order.
   */
  public void renameProfile(final Profile profile, final String newProfileName) {
    synchronized (this) {
      // Create a clone with the desired name
      final Profile myProfile = new Profile(profile);
      myProfile.getProfileConfig().setProfileName(newProfileName);

      synchronized (overallStatistics) {
        Statistics tmpStatistics = profileStatisticsMap.remove(profile);
        if (tmpStatistics != null) {
          profileStatisticsMap.put(myProfile, tmpStatistics);
        }

        Map<InetAddress, ServerStatistics> tmpStatisticsMap = serverStatisticsMap.remove(profile);
        if (tmpStatisticsMap != null) {
          for (ServerStatistics tmpStats : tmpStatisticsMap.values()) {
            // Cached per-server entries are also pointed at the renamed profile.
            tmpStats.setProfile(myProfile);
          }
          serverStatisticsMap.put(myProfile, tmpStatisticsMap);
        }
      }

      StatusTracker tmpStatusTracker = profilePncStatusMap.remove(profile);
      if (tmpStatusTracker != null) {
        profilePncStatusMap.put(myProfile, tmpStatusTracker);
      }

      tmpStatusTracker = profileSiteStatusMap.remove(profile);
      if (tmpStatusTracker != null) {
        profileSiteStatusMap.put(myProfile, tmpStatusTracker);
      }

      // Moves the cached status lists too, and relabels each entry with the new profile.
      updateProfileOfCachedStatus(profile, myProfile);
    }
  }

  protected void updateProfileOfCachedStatus(final Profile oldProfile, final Profile newProfile) {
    List<PeerNotificationChannelStatus> tmpProfilePncList = profilePncMap.remove(oldProfile);

    if (tmpProfilePncList != null) {
      profilePncMap.put(newProfile, tmpProfilePncList);

      for (PeerNotificationChannelStatus status : tmpProfilePncList) {
        status.setProfile(newProfile);
      }
    }

    List<SiteStatus> tmpSiteList = profileSiteMap.remove(oldProfile);

    if (tmpSiteList != null) {
      profileSiteMap.put(newProfile, tmpSiteList);

      for (SiteStatus status : tmpSiteList) {
        status.setProfile(newProfile);
      }
    }
  }

  /**
   * Counts how many individual values of each severity are present. The highest severity with a
   * positive count wins, and an empty tracker reports INACTIVE.
   */
  private static class StatusTracker {
    private final int[] statusCounts = new int[Status.values().length];

    public void reset() {
      Arrays.fill(statusCounts, 0);
    }

    public void addIndividualStatus(final Status status) {
      statusCounts[status.ordinal()]++;
    }

    public void removeIndividualStatus(final Status status) {
      // A count that falls below 0 is treated like 0, because only positive counts are considered.
      statusCounts[status.ordinal()]--;
    }

    public Status getHighestSeverityStatus() {
      Status status = Status.INACTIVE;

      final Status[] values = Status.values();

      // Scans from the most severe value down; for example, counts [0,3,0,1] give ERROR.
      for (int index = values.length - 1; index >= 0; index--) {
        if (statusCounts[index] > 0) {
          status = values[index];
          break;
        }
      }

      return status;
    }
  }
}
