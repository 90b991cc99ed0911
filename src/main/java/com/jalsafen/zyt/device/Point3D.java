/*
 * Three ints and an index; the constructor stores value as z and zeroes index.
 */
package com.jalsafen.zyt.device;

public class Point3D {
	public int x;
	public int y;
	public int z;
	public int index;

	public Point3D(int x, int y, int value) {
		this.x = x;
		this.y = y;
		z = value;
		index = 0;
	}
}
