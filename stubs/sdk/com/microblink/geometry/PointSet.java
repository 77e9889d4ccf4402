// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// A set of points on the camera image, as PointSetView draws them.
package com.microblink.geometry;

import java.util.List;

public class PointSet {

    private final List<Point> points;

    public PointSet(List<Point> points) {
        this.points = points;
    }
}
