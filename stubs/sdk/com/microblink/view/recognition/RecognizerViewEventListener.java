// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Told what the recognizer detects while scanning, so the viewfinder can show it.
package com.microblink.view.recognition;

import com.microblink.geometry.Point;
import com.microblink.geometry.Quadrilateral;

import java.util.List;

public interface RecognizerViewEventListener {

    void onNothingDetected();

    void onDisplayPointsOfInterest(List<Point> points, DetectionStatus detectionStatus);

    void onDisplayQuadrilateralObject(Quadrilateral quad, DetectionStatus detectionStatus);
}
