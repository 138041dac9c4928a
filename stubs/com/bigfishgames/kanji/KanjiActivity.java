package com.bigfishgames.kanji;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Kanji engine's activity (the engine is not part of this project). It makes the
 * engine view, keeps it in {@link #view} and shows it; no game runs in it.
 */
public class KanjiActivity extends Activity {
    protected KanjiGLSurfaceView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new KanjiGLSurfaceView(this);
        setContentView(view);
    }
}
