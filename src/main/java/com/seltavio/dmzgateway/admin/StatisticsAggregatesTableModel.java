/*
 * Table model for the totals row of the statistics tables: it gives the base model one Statistics
 * object, either the profile's or the global one, and overrides the profile and server-address
 * columns with a label. At GLOBAL detail the profile column shows the totals text and the address
 * column is blank; at other levels the address column carries the label.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.server.statistics.Statistics;

import java.util.ArrayList;
import java.util.List;

public class StatisticsAggregatesTableModel extends AbstractStatisticsTableModel<Statistics> {
  private static final long serialVersionUID = 1L;
  private static final ResourceLoader RESOURCELOADER = new ResourceLoader(StatisticsAggregatesTableModel.class);
  private static final String TOTALS_ROW_TEXT = RESOURCELOADER.getString("TotalsRowText");

  private String profileColumnText;
  private String ipColumnText;

  public StatisticsAggregatesTableModel(final DetailLevel detailLevel, final ServerStatus serverStatus) {
    super(detailLevel, serverStatus);

    if (detailLevel == DetailLevel.GLOBAL) {
      profileColumnText = TOTALS_ROW_TEXT;
      ipColumnText = "";
    } else {
      profileColumnText = "";
      ipColumnText = TOTALS_ROW_TEXT;
    }
  }

  /**
   * Wraps the single per-profile total in a one-element list, the form the base class expects.
   */
  @Override
  protected List<Statistics> getProfileStatistics(final Profile profile, final ServerStatus serverStatus) {
    final List<Statistics> statistics = new ArrayList<Statistics>();
    statistics.add(serverStatus.getProfileStatistics(profile));
    return statistics;
  }

  @Override
  protected List<Statistics> getGlobalStatistics(final ServerStatus serverStatus) {
    final List<Statistics> statistics = new ArrayList<Statistics>();
    statistics.add(serverStatus.getGlobalStatistics());
    return statistics;
  }

  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    final Object value;

    // Only the two label columns are overridden by column id; every other column is filled by the
    // base class from the Statistics object.
    switch (getColumnIds()[columnIndex]) {
      case PROFILE:
        value = profileColumnText;
        break;
      case SERVER_IP_ADDRESS:
        value = ipColumnText;
        break;
      default:
        value = super.getValueAt(rowIndex, columnIndex);
        break;
    }

    return value;
  }
}
