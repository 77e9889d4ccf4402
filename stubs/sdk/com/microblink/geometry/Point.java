// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// A point on the camera image.
package com.microblink.geometry;

public class Point {

    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
