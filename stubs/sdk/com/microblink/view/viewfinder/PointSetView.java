// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Viewfinder view that marks the points of interest the recognizer finds. The stand-in draws
// nothing: it keeps the point set it was last given (null clears it).
package com.microblink.view.viewfinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.microblink.geometry.PointSet;

public class PointSetView extends View {

    private PointSet pointSet;

    public PointSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPointSet(PointSet pointSet) {
        this.pointSet = pointSet;
    }
}
