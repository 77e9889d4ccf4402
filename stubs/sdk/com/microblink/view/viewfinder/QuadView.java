// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Viewfinder view that outlines the object the recognizer detects. The stand-in draws nothing:
// it keeps the outline it was last given (null for its default target) and the last detection
// status.
package com.microblink.view.viewfinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.microblink.geometry.Quadrilateral;
import com.microblink.geometry.quadDrawers.QuadrilateralDrawer;
import com.microblink.view.recognition.DetectionStatus;

public class QuadView extends View {

    private final QuadrilateralDrawer drawer;
    private Quadrilateral target;
    private DetectionStatus detectionStatus;

    /**
     * The two fractions and the int are taken as the caller passes them; this stand-in draws
     * nothing, so it does not use them.
     */
    public QuadView(Context context, AttributeSet attrs, QuadrilateralDrawer drawer,
                    double fractionX, double fractionY, int mode) {
        super(context, attrs);
        this.drawer = drawer;
    }

    public void setDefaultTarget() {
        target = null;
    }

    public void setNewTarget(Quadrilateral quad) {
        target = quad;
    }

    public void publishDetectionStatus(DetectionStatus detectionStatus) {
        this.detectionStatus = detectionStatus;
    }
}
