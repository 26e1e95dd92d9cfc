/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private byte[] data;
    private Texture[] textures;
    private ActionTable action;
    private int actionIndex;
    private int frame;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        textures = new Texture[] {texture};
    }

    public void setTexture(Texture[] textures) {
        this.textures = textures;
    }

    public void setPosture(ActionTable action, int actionIndex, int frame) {
        this.action = action;
        this.actionIndex = actionIndex;
        this.frame = frame;
    }
}
