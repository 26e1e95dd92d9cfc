/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics bound;

    public void bind(Graphics g) {
        bound = g;
    }

    public void release(Graphics g) {
        bound = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }
}
