/*
 * Periodically writes one CSV line per server statistics entry to a dedicated log4j logger. start
 * schedules a wrapper task on the global timer that calls run at a fixed interval. run measures
 * the seconds since the previous run and walks every profile's server statistics from the peer
 * notification channel manager. It keeps a snapshot per profile name and server address, and each
 * run's setValue turns that snapshot's byte deltas into per-second rates. Scheduling state and
 * snapshots are guarded by the instance monitor, and the reused line buffer has its own lock.
 */
package com.seltavio.dmzgateway.server.statistics;

import com.seltavio.common.log4j.HeaderRollingFileAppender;
import com.seltavio.common.util.GlobalTimer;
import com.seltavio.dmzgateway.server.PeerNotificationChannelManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * <code>StatisticsLogger</code> logs statistics for the service to a log file for future reference.
 */
public class StatisticsLogger extends TimerTask {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final int INITIAL_STRINGBUILDER_CAPACITY = 2048;

    private static final Logger LOGGER = Logger.getLogger(StatisticsLogger.class);

    private static final String STATISTICS_LOGGER_NAME = "statistics-logger";
    private static final String STATISTICS_APPENDER_NAME = "statistics-file-appender";
    private static final String DEFAULT_LAYOUT_PATTERN = "%m%n";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DEFAULT_LOG_FILENAME = "logs/DMZStatistics.log";
    private static final int DEFAULT_MAX_BACKUP_INDEX = 10;
    private static final String DEFAULT_MAX_FILE_SIZE = "10MB";

    /**
     * The column order must match the append order in logServerStatistics: 13 columns, with four
     * totals, four rates and two connection counts after the timestamp, profile and server. It is
     * used only by the default appender.
     */
    private static final String HEADER = "Timestamp,Profile,Server,Client Received (B),Client Sent (B),"
            + "Server Received (B),Server Sent (B),Client Receive Rate (Bps),Client Send Rate (Bps),"
            + "Server Receive Rate (Bps),Server Send Rate (Bps),Connections Accepted,Connections Refused";

    /**
     * Static and reassigned by every constructor; log4j returns the same named logger each time.
     */
    private static Logger statisticsLogger;

    private final StringBuilder stringBuilder = new StringBuilder(INITIAL_STRINGBUILDER_CAPACITY);

    private final PeerNotificationChannelManager peerNotificationChannelManager;

    /**
     * Prevents double scheduling; start and stop only act when this flag differs.
     */
    private boolean started;

    private TimerTask scheduledTask;

    /**
     * Start of the current measurement interval; run reads it and then moves it forward.
     */
    private long startTime;

    /**
     * Holds snapshots keyed by profile name, then server address, from which byte deltas are
     * derived.
     */
    private final Map<String, Map<InetAddress, ServerStatistics>> currentStatisticsMap =
            new HashMap<String, Map<InetAddress, ServerStatistics>>();

    /**
     * Constructs a <code>StatisticsLogger</code> with the specified notification channel manager
     *
     * @param peerNotificationChannelManager the peer notification channel manager
     * @param createDefaultLog if true and no log is configured, a default log will be created
     */
    public StatisticsLogger(final PeerNotificationChannelManager peerNotificationChannelManager, boolean createDefaultLog) {
        this.peerNotificationChannelManager = peerNotificationChannelManager;
        initializeLogger(createDefaultLog);
    }

    /**
     * Starts the logger task.
     *
     * @param interval
     *            the period of time in milliseconds in which the logger
     *            thread will wait between logs.
     */
    public void start(final long interval) {
        synchronized (this) {
            // A second start while running is ignored, including its interval.
            if (!started) {
                // A new wrapper is created on each start, so a restart after stop does not reuse
                // the cancelled task.
                scheduledTask = new TimerTask() {
                    public void run() {
                        StatisticsLogger.this.run();
                    }
                };
                // Delay and period are both the interval, so the first line appears one interval
                // after start.
                GlobalTimer.getInstance().schedule(scheduledTask, interval, interval);
                startTime = System.currentTimeMillis();
                started = true;
            }
        }
    }

    /**
     * Stops the logger task.
     */
    public void stop() {
        synchronized (this) {
            if (started) {
                // Clearing the snapshots means the first run after a restart stores fresh copies
                // whose deltas are null, so those rates log as zero.
                currentStatisticsMap.clear();
                scheduledTask.cancel();
                started = false;
            }
        }
    }

    /**
     * Runs the logger task.
     */
    public void run() {
        synchronized (this) {
            final long currentTime = System.currentTimeMillis();
            // Elapsed milliseconds are truncated to whole seconds; 60500 ms gives 60. Under one
            // second gives 0, and then every rate returns zero.
            final int intervalInSeconds = BigInteger.valueOf(TimeUnit.MILLISECONDS
                    .toSeconds(currentTime - getStartTime())).intValue();
            final Iterator<ProfileStatistics> iterator = peerNotificationChannelManager.getStatistics().iterator();
            while (iterator.hasNext()) {
                final ProfileStatistics profileStatistics = iterator.next();
                for (final ServerStatistics serverStatistics : profileStatistics) {
                    logServerStatistics(serverStatistics, intervalInSeconds);
                }
            }
            // Uses the time taken before logging, so the next interval is measured from the start
            // of this run.
            setStartTime(currentTime);
        }
    }

    /**
     * Logs the specified server statistics.
     *
     * @param serverStatistics the server statistics
     * @param intervalInSeconds the time interval in seconds
     */
    protected void logServerStatistics(final ServerStatistics serverStatistics, final int intervalInSeconds) {
        // The snapshot is updated first. Totals and counts come from the live entry, while rates
        // come from the snapshot's deltas. For example, clientBytesRead rising from 1000 to 7030
        // over 60 s gives a delta of 6030; 6030/60 = 100.5, which rounds HALF_UP to 101.
        ServerStatistics updatedServerStatistics = getUpdatedServerStatistics(serverStatistics);
        synchronized (stringBuilder) {
            stringBuilder.append(DATE_FORMAT.format(new Date()))
                    .append(',')
                    .append('\"')
                    .append(serverStatistics.associatedProfile().getProfileName())
                    .append('\"')
                    .append(',')
                    .append(serverStatistics.serverAddress().getHostAddress()).append(',')
                    .append(serverStatistics.clientBytesRead()).append(',')
                    .append(serverStatistics.clientBytesWritten()).append(',')
                    .append(serverStatistics.serverBytesRead()).append(',')
                    .append(serverStatistics.serverBytesWritten()).append(',')
                    .append(updatedServerStatistics.clientBytesReadPerSecond(intervalInSeconds)).append(',')
                    .append(updatedServerStatistics.clientBytesWrittenPerSecond(intervalInSeconds)).append(',')
                    .append(updatedServerStatistics.serverBytesReadPerSecond(intervalInSeconds)).append(',')
                    .append(updatedServerStatistics.serverBytesWrittenPerSecond(intervalInSeconds)).append(',')
                    .append(serverStatistics.connectionsAccepted()).append(',')
                    .append(serverStatistics.connectionsRefused());
            statisticsLogger.info(stringBuilder.toString());
            // Empties the shared builder so the next line starts clean.
            stringBuilder.delete(0, stringBuilder.length());
        }
    }

    /**
     * Returns the logger's start time.
     *
     * @return the start time
     */
    protected long getStartTime() {
        return startTime;
    }

    /**
     * Sets the logger's start time.
     *
     * @param startTime the start time
     */
    protected void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    private void initializeLogger(boolean createDefaultLog) {
        // exists returns null when no logger with this name has been configured.
        if (LogManager.exists(STATISTICS_LOGGER_NAME) == null) {
            if (createDefaultLog) {
                LOGGER.info("The Statistics Logger \"" + STATISTICS_LOGGER_NAME +
                        "\" is not configured. The log will be created using the default configuration.");
                statisticsLogger = Logger.getLogger(STATISTICS_LOGGER_NAME);
                // Non-additive, so statistics lines go only to the file appender and not to
                // ancestor appenders.
                statisticsLogger.setAdditivity(false);
                statisticsLogger.setLevel(Level.ALL);
                statisticsLogger.addAppender(createAppender());
            } else {
                LOGGER.info("The Statistics Logger \"" + STATISTICS_LOGGER_NAME + "\" is not configured. " +
                        "No log will be created.");
                // The logger is obtained without adding any appender of its own.
                statisticsLogger = Logger.getLogger(STATISTICS_LOGGER_NAME);
            }
        } else {
            LOGGER.info("The Statistics Logger \"" + STATISTICS_LOGGER_NAME + "\" is configured.");
            statisticsLogger = Logger.getLogger(STATISTICS_LOGGER_NAME);
        }
    }

    /**
     * Builds a rolling file appender whose %m%n layout writes each CSV message as a bare line,
     * starting with the column header. Output is appended unbuffered in UTF-8 and rolls at 10MB,
     * keeping 10 backups. activateOptions comes last so the file opens with these settings.
     */
    private Appender createAppender() {
        final HeaderRollingFileAppender appender = new HeaderRollingFileAppender();
        appender.setName(STATISTICS_APPENDER_NAME);
        appender.setHeader(HEADER);
        appender.setLayout(new PatternLayout(DEFAULT_LAYOUT_PATTERN));
        appender.setThreshold(Level.ALL);
        appender.setAppend(true);
        appender.setBufferedIO(false);
        appender.setEncoding(DEFAULT_ENCODING);
        appender.setFile(DEFAULT_LOG_FILENAME);
        appender.setMaxBackupIndex(DEFAULT_MAX_BACKUP_INDEX);
        appender.setMaxFileSize(DEFAULT_MAX_FILE_SIZE);
        appender.activateOptions();
        return appender;
    }

    /**
     * Returns the snapshot for this entry, creating the map levels as needed. Synchronized on the
     * instance, the same lock stop uses to clear the map.
     */
    private ServerStatistics getUpdatedServerStatistics(final ServerStatistics serverStatistics) {
        synchronized (this) {
            final String profileName = serverStatistics.associatedProfile().getProfileName();
            Map<InetAddress, ServerStatistics> profileStatisticsMap = currentStatisticsMap.get(profileName);
            if (null == profileStatisticsMap) {
                profileStatisticsMap = new HashMap<InetAddress, ServerStatistics>();
                currentStatisticsMap.put(profileName, profileStatisticsMap);
            }
            final InetAddress serverAddress = serverStatistics.serverAddress();
            ServerStatistics current = profileStatisticsMap.get(serverAddress);
            if (null == current) {
                // On first sighting, a copy is stored; its deltas stay null, so that run logs zero
                // rates.
                current = new ServerStatistics(serverStatistics);
                profileStatisticsMap.put(serverAddress, current);
            } else {
                // On later runs, setValue stores the difference from the previous snapshot as
                // deltas, then takes the new totals.
                current.setValue(serverStatistics);
            }
            return current;
        }
    }
}
