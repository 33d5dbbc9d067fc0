package com.hello.hellochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfacePreview extends SurfaceView {

    public SurfacePreview(Context context) {
        super(context);
    }

    public SurfacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
