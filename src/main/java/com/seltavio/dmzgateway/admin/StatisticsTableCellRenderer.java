package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;

import java.awt.Component;
import java.awt.Insets;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A renderer for statistics tables that checks whether the value is a byte
 * size type and, if so, formats the value in kilobytes.  The tool tip for byte
 * size cells is the actual BigInteger value in bytes.
 */
public class StatisticsTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final int CELL_HORIZONTAL_MARGIN = 4; 

	private static final ResourceLoader RESOURCELOADER =
		new ResourceLoader(StatisticsTableCellRenderer.class);

	private static final String COLUMN_VALUE_TOOLTIP_FORMAT_STRING =
		RESOURCELOADER.getString("ColumnValueTooltipFormatString");
	private static final String VALUE_IN_KILOBYTES_FORMAT_STRING =
		RESOURCELOADER.getString("ValueInKilobytesFormatString");
	
	private static final BigInteger KILOBYTEINTVALUE = BigInteger.valueOf(1024);
	private static final BigDecimal KILOBYTEDECIMALVALUE = BigDecimal.valueOf(1024);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column) {
			
		Object formattedValue = value;
		// BigInteger cells are byte counts. The tooltip keeps the exact byte value and the cell
		// text shows kilobytes.
		if (formattedValue instanceof BigInteger) {
			
			setToolTipText(String.format(COLUMN_VALUE_TOOLTIP_FORMAT_STRING, formattedValue));
			setHorizontalAlignment(SwingConstants.RIGHT);
			BigInteger valueInKb;
			BigInteger bigIntValue = (BigInteger)formattedValue;
			// Values below half a kilobyte are shown as zero, the rest rounded to the nearest kilobyte
			if (bigIntValue.compareTo(KILOBYTEINTVALUE.divide(BigInteger.valueOf(2L))) >= 0) {
				// The scale of a BigDecimal built from a BigInteger is 0, so the quotient is
				// rounded to a whole number. For example, 1536 bytes gives 1.5, which rounds
				// half-up to 2 KB, and 512 bytes gives 0.5, which rounds to 1 KB.
				valueInKb =
					new BigDecimal(bigIntValue)
					.divide(KILOBYTEDECIMALVALUE, RoundingMode.HALF_UP).toBigInteger();
			} else {
				valueInKb = BigInteger.ZERO;
			}
			formattedValue = String.format(VALUE_IN_KILOBYTES_FORMAT_STRING, valueInKb);
		}
		else {
			// One renderer instance paints every cell, so the tooltip must be cleared here or the
			// last byte cell's tooltip would stay on other cells.
			setToolTipText(null);
			if (Number.class.isAssignableFrom(formattedValue.getClass())) {
				
				this.setHorizontalAlignment(SwingConstants.RIGHT);
				
			} else {
				
				setHorizontalAlignment(SwingConstants.LEFT);
				
			}
			
			if (formattedValue instanceof InetAddress){
				formattedValue = ((InetAddress) formattedValue).getHostAddress();
			}
		}
		
		// The superclass sets the text and the focus or no-focus border, so the margin must be
		// added after this call or it would be replaced.
		super.getTableCellRendererComponent(table, formattedValue, isSelected, hasFocus, row, column);
		
		// These insets come from the border the superclass just set; the margin is added on both
		// sides of that border.
		Insets insets = getInsets();
		setBorder(
			BorderFactory.createEmptyBorder(
				insets.top, insets.left + CELL_HORIZONTAL_MARGIN,
				insets.bottom, insets.right + CELL_HORIZONTAL_MARGIN));
		
		return this;
	}

}
