/*
 * Shows an icon and optional text centered over a frame while blocking mouse input to it. display
 * puts a transparent full-size blocker on the modal layer and this panel on the higher popup
 * layer, and sets a wait cursor; dismiss removes both and restores the default cursor, so each
 * display needs a matching dismiss.
 */
package com.seltavio.common.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class StatusPopup extends JPanel {
   private static final long serialVersionUID = 1L;

   /**
    * An empty listener still makes the blocker a target for mouse events, so clicks over it stop
    * there.
    */
   private static class XAdapter extends MouseAdapter {
   }

   private final JLabel statusLabel = new JLabel();
   private JRootPane rootPane;
   private JPanel msgFrameEventBlocker;
   private JFrame mParent;

   public StatusPopup(Icon ii, JFrame vf) {
      mParent = vf;

      this.statusLabel.setIcon(ii);

      setBorder(new CompoundBorder(UIManager.getBorder("InternalFrame.border"), new EmptyBorder(10, 10, 10, 10)));
      this.setLayout(new BorderLayout());
      this.setOpaque(true);

      this.add(this.statusLabel, BorderLayout.CENTER);

      msgFrameEventBlocker = new JPanel();
      msgFrameEventBlocker.setOpaque(false);
      msgFrameEventBlocker.addMouseListener(new XAdapter());
   }

   /**
    * loadIcon throws ResourceLoaderException if the bundled GIF cannot be found.
    */
   public StatusPopup(JFrame vf) {
      this(ResourceLoader.loadIcon("com/seltavio/common/gui/ajax-loader.gif"), vf);
   }

   public void setStatusText(final String message) {
      this.statusLabel.setText(message);

      // Resize the panel if the text doesn't fit in the originally
      // constructed panel.
      Dimension preferredSize = this.getPreferredSize();
      // Only grows: a shorter message keeps the current size.
      if (this.getSize().width < preferredSize.width) {
         this.setSize(preferredSize);
         doLayout();
      }

      // Repaint the whole panel synchronously.
      Rectangle bounds = this.getBounds();
      // getBounds is in parent coordinates but paintImmediately takes this panel's own, so the
      // origin is reset to cover the whole panel.
      bounds.x = 0;
      bounds.y = 0;
      this.paintImmediately(bounds);
   }

   public void display() {
      rootPane = SwingUtilities.getRootPane(mParent);

      // Sized to the layered pane once, at display time.
      this.msgFrameEventBlocker
            .setBounds(0, 0, rootPane.getLayeredPane().getWidth(), rootPane.getLayeredPane().getHeight());

      // Add panel behind status window so that clicks are trapped and
      // have no effect on the underlying UI.
      rootPane.getLayeredPane().add(msgFrameEventBlocker, JLayeredPane.MODAL_LAYER);

      // Show the wait cursor while the popup is displayed
      mParent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Now make this StatusPopup appear modal.
      rootPane = SwingUtilities.getRootPane(mParent);
      rootPane.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);

      // Center the popup in the root pane, or wait until it has a size
      Dimension preferredSize = this.getPreferredSize();
      Dimension rootPaneSize = rootPane.getSize();

      // A 0x0 root pane is not laid out yet and would give negative offsets, so centering waits
      // for the listener. E.g. a 400x300 pane and 120x40 popup give left 140, top 130.
      if (rootPaneSize.width == 0 && rootPaneSize.height == 0) {
         this.addAncestorListener(new RootPaneAncestorListener());
      } else {
         this.setBounds((int) (((rootPaneSize.getWidth() - preferredSize
               .getWidth()) / 2)), (int) (((rootPaneSize.getHeight() - preferredSize.getHeight()) / 2)), (int) (preferredSize
               .getWidth()), (int) (preferredSize.getHeight()));
         doLayout();
      }
   }

   public void dismiss() {
      rootPane = SwingUtilities.getRootPane(mParent);
      mParent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      rootPane.getLayeredPane().remove(this.msgFrameEventBlocker);
      rootPane.getLayeredPane().remove(this);
      rootPane.getLayeredPane().repaint();
   }

   /**
    * The listener stays registered, so it recenters on each later ancestor add.
    */
   private class RootPaneAncestorListener implements AncestorListener {
      public void ancestorAdded(AncestorEvent event) {
         rootPane = SwingUtilities.getRootPane(mParent);

         Dimension preferredSize = StatusPopup.this.getPreferredSize();
         Dimension rootPaneSize = rootPane.getSize();

         int left = (int) ((rootPaneSize.getWidth() - preferredSize.getWidth()) / 2);
         int top = (int) ((rootPaneSize.getHeight() - preferredSize.getHeight()) / 2);
         StatusPopup.this.setBounds(left, top, (int) preferredSize.getWidth(), (int) preferredSize.getHeight());
         StatusPopup.this.doLayout();
      }

      public void ancestorMoved(AncestorEvent event) {
      }

      public void ancestorRemoved(AncestorEvent event) {
      }
   }
}
