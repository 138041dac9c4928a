/*
 * Defines the contract a concrete store class fills in: the host forwards activity lifecycle
 * calls, and the game asks for product info, prices and purchases, naming each product by its
 * index passed as a decimal string.
 */
package com.dg.puzzlebrothers.artcapitalist;

import android.app.Activity;
import android.content.Intent;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

public abstract class AndroidStore
{
    public AndroidStore(final Activity activity)
    {
    }
    
    public abstract void onDestroy();
    public abstract void onStart(final KanjiGLSurfaceView view);
    public abstract void onStop();
    public abstract void onPause();
    public abstract void onResume();
    
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract Integer needProductInfoBeforePurchase();
    public abstract Integer requestStoreProductInfo(final String sProductIdx);
    public abstract String  getStoreProductPrice(final String sProductIdx);
    public abstract Integer purchaseStoreProduct(final String sProductIdx);
}
