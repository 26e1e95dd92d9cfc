/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private byte[] data;
    private boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }
}
