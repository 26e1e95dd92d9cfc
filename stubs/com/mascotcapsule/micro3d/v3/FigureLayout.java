/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affine;
    private int scaleX;
    private int scaleY;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;

    public FigureLayout(AffineTrans affine, int scaleX, int scaleY, int centerX, int centerY) {
        this.affine = affine;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
