/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int directionalIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionalIntensity = directionalIntensity;
        this.ambientIntensity = ambientIntensity;
    }

    public void setAmbientIntensity(int ambientIntensity) {
        this.ambientIntensity = ambientIntensity;
    }
}
