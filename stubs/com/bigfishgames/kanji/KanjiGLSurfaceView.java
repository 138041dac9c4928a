package com.bigfishgames.kanji;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Stand-in for the Kanji engine's view: a GLSurfaceView with no renderer. Where the engine would
 * hand a user event to the native game, this logs it, so a run shows each store answer.
 */
public class KanjiGLSurfaceView extends GLSurfaceView {
    public static final String TAG = "KanjiGLSurfaceView";

    public KanjiGLSurfaceView(Context context) {
        super(context);
    }

    public void onUserEvent(int code) {
        Log.i(TAG, "onUserEvent " + code);
    }
}
