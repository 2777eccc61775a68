package com.seltavio.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 *
 * Defines a minimalist border to delineate the RHS of a panel.  We want it to
 * be visible, but subtle at the same time.  So it defines a 1 pixel line of
 * gray and white.
 */
public class EdgeBorder extends AbstractBorder {

    private static final long serialVersionUID = 1L;

    /**
     * Each side draws a single 1 px line, but 2 px is reserved on every side.
     */
    private static final int BORDER_THICKNESS = 2;

    private final Insets insets = new Insets(BORDER_THICKNESS, BORDER_THICKNESS, BORDER_THICKNESS, BORDER_THICKNESS);

    public EdgeBorder() {
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    @Override
    public Insets getBorderInsets(final Component component) {
        return insets;
    }

    @Override
    public Insets getBorderInsets(final Component component, final Insets insets_) {
        insets_.left = insets.left;
        insets_.top = insets.top;
        insets_.right = insets.right;
        insets_.bottom = insets.bottom;
        return insets;
    }

    @Override
    public void paintBorder(final Component component, final Graphics g, final int x, final int y, final int width, final int height) {
        final Color saveColor = g.getColor();

        // Gray on the top and left edges and white on the bottom and right edges give a sunken
        // edge.
        g.setColor(Color.GRAY);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);

        g.setColor(Color.white);
        // The white lines start one pixel in, so the gray corner pixels at bottom-left and
        // top-right are kept.
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);

        // The Graphics object is shared with later painting, so its original color is restored.
        g.setColor(saveColor);
    }
}
