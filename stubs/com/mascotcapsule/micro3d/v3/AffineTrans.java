/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    private final int[] m = new int[12];

    public void set(int[] values) {
        System.arraycopy(values, 0, m, 0, 12);
    }
}
