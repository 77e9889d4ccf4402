// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Draws a Quadrilateral for QuadView. The stand-in draws nothing; it keeps the context it is
// made for.
package com.microblink.geometry.quadDrawers;

import android.content.Context;

public class QuadrilateralDrawer {

    private final Context context;

    public QuadrilateralDrawer(Context context) {
        this.context = context;
    }
}
