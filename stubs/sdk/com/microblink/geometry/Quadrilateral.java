// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// A four-cornered outline of a detected object on the camera image.
package com.microblink.geometry;

public class Quadrilateral {

    private final Point upperLeft;
    private final Point upperRight;
    private final Point lowerLeft;
    private final Point lowerRight;

    public Quadrilateral(Point upperLeft, Point upperRight, Point lowerLeft, Point lowerRight) {
        this.upperLeft = upperLeft;
        this.upperRight = upperRight;
        this.lowerLeft = lowerLeft;
        this.lowerRight = lowerRight;
    }
}
