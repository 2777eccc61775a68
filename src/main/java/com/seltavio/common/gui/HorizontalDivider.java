package com.seltavio.common.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Draws an "engraved" line, complimentary to the rendering in the current look
 * and feel.
 * 
 */
public class HorizontalDivider extends JPanel {

    private static final long serialVersionUID = 1L;

    public HorizontalDivider() {
        setOpaque(false);
    }

    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        final Insets insets = getInsets();
        final Rectangle clip = g.getClipBounds();

        final Color saveColor = g.getColor();
        // Darker and brighter shades of the background give an engraved line on any background
        // color.
        g.setColor(this.getBackground().darker());
        // Example: clip height 10 with zero insets puts the dark line at y 5 and the light line at
        // y 6.
        int y = (int)((clip.getHeight() - insets.top - insets.bottom) / 2.0) + insets.top;
        // The line spans only the clip width, so a partial repaint draws just that part of it.
        int x1 = (int)(clip.getX() + insets.left), x2 = (int)(clip.getX() + clip.getWidth() - insets.right);
        g.drawLine(x1, y, x2, y);

        g.setColor(this.getBackground().brighter());
        ++y;
        g.drawLine(x1, y, x2, y);
        g.setColor(saveColor);
    }

    /**
     * Returns a simple, stupid "preferred size" for this component.
     * 
     * @return a dimension two pixels high with an undefined width
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Two pixels fit the dark and light lines. The width comes from the superclass.
        d.height = 2;
        return d;
    }
}
