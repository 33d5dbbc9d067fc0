/*
 * A SurfaceView that adds only a constructor taking a Context.
 */
package com.hello.hellochat.view;

import android.content.Context;
import android.view.SurfaceView;

public class SurfacePreview extends SurfaceView {

    public SurfacePreview(Context context) {
        super(context);
    }
}
