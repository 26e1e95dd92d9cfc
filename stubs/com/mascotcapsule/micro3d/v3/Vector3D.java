/* Stand-in for the MascotCapsule Micro3D v3 renderer of the phone: keeps what it is given and draws nothing. */
package com.mascotcapsule.micro3d.v3;

/**
 * No x, y, z fields, unlike the library's Vector3D.
 */
public class Vector3D {
}
