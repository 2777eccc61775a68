package com.seltavio.common.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Convenience class for sizing table columns based on the existing content.
 * Only the static <code>sizeColumns()</code> method is useful; the private
 * constructor prevents instantiation.
 */

public final class TableColumnSizer {

   /**
    * Padding in pixels, added once to the header width and once more with the column margin.
    */
   private static final int MARGIN_WIDTH_FUDGE = 4;

   private TableColumnSizer() {
   } // This class is not intended to be instantiable

   /**
    * Loops through all columns in a table, determining the width needed by the header and by each cell of the column.
    * The header renderer of the column, or the table header's default renderer, and the table's cell renderers are
    * used to compute this width. If it exceeds the column's current preferred width, the column's preferred width is
    * set to it plus the table's column margin and a small fudge value.
    */
   public static void sizeColumns(JTable table) {
      int width;

      JTableHeader header = table.getTableHeader();
      TableCellRenderer defaultHeaderRenderer = null;
      if (header != null)
         defaultHeaderRenderer = header.getDefaultRenderer();

      TableColumnModel columnModel = table.getColumnModel();
      TableModel dataModel = table.getModel();
      int margin = columnModel.getColumnMargin();
      margin += MARGIN_WIDTH_FUDGE;
      int rowCount = dataModel.getRowCount();

      int tableColumnCount = columnModel.getColumnCount();

      for (int currentColumnIndex = tableColumnCount - 1; currentColumnIndex >= 0; currentColumnIndex--) {

         TableColumn column = columnModel.getColumn(currentColumnIndex);
         // Cell values are read by model index while renderers take the view index, since columns
         // may be reordered.
         int columnId = column.getModelIndex();
         // Ask the header to size itself if there is one
         width = -1;
         TableCellRenderer h = column.getHeaderRenderer();
         if (h == null) {
            h = defaultHeaderRenderer;
         }
         if (h != null) {
            Component c = h.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1,
                  currentColumnIndex);
            width = c.getPreferredSize().width + MARGIN_WIDTH_FUDGE;
         }

         // Ask each of the cells in this column to size themselves
         for (int currentRowIndex = rowCount - 1; currentRowIndex >= 0; currentRowIndex--) {
            Component component = table.getCellRenderer(currentRowIndex, currentColumnIndex)
                  .getTableCellRendererComponent(table, dataModel.getValueAt(currentRowIndex, columnId), false, false,
                        currentRowIndex, currentColumnIndex);
            int currentWidth = component.getPreferredSize().width;
            width = Math.max(width, currentWidth);
         }

         // Width is still -1 only when there is no header renderer and no rows, and such a column
         // keeps its width.
         if (width < 0)
            continue;

         int preferredWidth = column.getPreferredWidth();

         // Columns only widen. With margin 1, header 40 (44 with padding) and widest cell 60, a
         // preferred width of 50 becomes 60 + 5 = 65.
         if (preferredWidth < width) {
            column.setPreferredWidth(width + margin);
         }
      } // end for each column
   }

}
