/*
 * Static entry points that tie the Android activity to a purchase store and to analytics, network,
 * metadata and photo helpers; all state lives in static fields shared by every call. onCreate must
 * run first: it keeps the activity and picks the store from the manifest metadata key
 * "fgl.market". The lifecycle methods onStart, onStop, onPause, onResume and onActivityResult pass
 * through to that store. The store queries do the same and return 0, false or null while no store
 * exists, either before onCreate or after onDestroy. Event reports go to the activity's
 * logFlurryEvent only while an activity is held.
 */
package com.dg.puzzlebrothers.artcapitalist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

public class jniBridge {
	private static final String				CLASS_TAG			= "FGL::ArtCapitalist::jniBridge";

	private static MainActivity 	        m_activity;
	private static KanjiGLSurfaceView		m_view;

    /**
     * Written only by onCreate and cleared by onDestroy; a market value other than googleplay or
     * amazon leaves it unchanged, so on a first onCreate it stays null and every store query below
     * returns its fallback.
     */
    private static AndroidStore             m_store;

    public static void onCreate(MainActivity activity) {
        // save the references.
        m_activity = activity;

        // get the market type
        String strMarket = null;
        // Any failure in this lookup leaves strMarket null, which selects Google below. That
        // includes a missing metaData bundle, where getString throws a NullPointerException that
        // the empty catch swallows.
        if (m_activity != null) {
            try {
                PackageManager packageManager = m_activity.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = appInfo.metaData;
                strMarket = bundle.getString("fgl.market");
            }
            catch (Exception e) {
            }
        }

        // defaults to google play store.
        if ( (strMarket == null) || (strMarket.equalsIgnoreCase("googleplay")) ) {
            // The match ignores case: no key or "GooglePlay" picks Google, "AMAZON" picks Amazon
            // at the branch below, and a value such as "other" creates no store.
            Log.d(CLASS_TAG, "initialize google play store");
            m_store = new AndroidStoreGoogle(m_activity);
        }
        // check if the market is amazon store.
        else if ( (strMarket != null) && (strMarket.equalsIgnoreCase("amazon")) ) {
            Log.d(CLASS_TAG, "initialize amazon store");
            m_store = new AndroidStoreAmazon(m_activity);
        }
    }


	
	public static void onDestroy() {
        // destroy the store reference.
        if (m_store != null) {
            m_store.onDestroy();
        }
        // Cleared even when it was already null, so after this hasInAppPurchases reports 0 and the
        // forwarding methods do nothing until onCreate runs again.
        m_store = null;
	}

	
	
	public static void onStart(KanjiGLSurfaceView view) {
	    // save view reference.
        m_view = view;
        
        // disable http keep alive on API levels below 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // A JVM-wide system property, so it affects every HTTP connection in the process,
                // but it is only set on devices older than API level 8.
                System.setProperty("http.keepalive", "false");
        }

        // inform the store handler.
        if (m_store != null) {
            m_store.onStart(view);
        }
	}
	
	
	
	public static void onStop() {
        if (m_store != null) {
            m_store.onStop();
        }
	}	

	
	
	public static void onPause() {
        if (m_store != null) {
            m_store.onPause();
        }
	}
	
	
	
	public static void onResume() {
        if (m_store != null) {
            m_store.onResume();
        }
	}

	

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no store the result is false, so the caller sees the activity result as not handled
        // by the store.
        return (m_store != null) ? m_store.onActivityResult(requestCode, resultCode, data) : false;
	}

	

	public static void reportEventNoParam(String strEventName) {
        if (m_activity != null) {
            m_activity.logFlurryEvent(strEventName, null);
        }
	}



    public static void reportEvent1Param(String strEventName, String strParam1Name, String strParam1Value) {
        // The map is built even when no activity is held, and then it is dropped without being
        // sent.
        HashMap<String, String> hashParams = new HashMap<String, String>();
        hashParams.put(strParam1Name, strParam1Value);

        if (m_activity != null) {
            m_activity.logFlurryEvent(strEventName, hashParams);
        }
    }



    public static void reportEvent2Params(String strEventName, String strParam1Name, String strParam1Value, String strParam2Name, String strParam2Value) {
        HashMap<String, String> hashParams = new HashMap<String, String>();
        hashParams.put(strParam1Name, strParam1Value);
        // HashMap keeps one value per key, so if both parameter names are equal only the second
        // value is reported; the three-parameter version below behaves the same way.
        hashParams.put(strParam2Name, strParam2Value);

        if (m_activity != null) {
            m_activity.logFlurryEvent(strEventName, hashParams);
        }
    }



    public static void reportEvent3Params(String strEventName, String strParam1Name, String strParam1Value, String strParam2Name, String strParam2Value, String strParam3Name, String strParam3Value) {
        HashMap<String, String> hashParams = new HashMap<String, String>();
        hashParams.put(strParam1Name, strParam1Value);
        hashParams.put(strParam2Name, strParam2Value);
        hashParams.put(strParam3Name, strParam3Value);

        if (m_activity != null) {
            m_activity.logFlurryEvent(strEventName, hashParams);
        }
    }



	/**
	 * Returns 1 when any network interface has a non-loopback IPv4 address and 0 otherwise; it
	 * sends no traffic, so 1 means a local address exists, not that a remote host answered.
	 */
	public static Integer networkIsInternetReachable() {
		String sAddress = null;
		
    	try {
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            // The outer loop stops after the first interface that yields an address, but the inner
            // loop still runs through that interface's remaining addresses, so a later IPv4
            // address can replace an earlier one.
            while (sAddress == null && interfaceEnum.hasMoreElements()) {
                NetworkInterface intf = interfaceEnum.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                	InetAddress inetAddress	= enumIpAddr.nextElement();
                	if (inetAddress instanceof Inet4Address) {
						if (!inetAddress.isLoopbackAddress()) {
							byte[] ip = inetAddress.getAddress();
                            // Arrays.toString of signed bytes gives text such as "[10, 0, 0, 5]",
                            // and 192 shows as -64. The text is never empty, so only its presence
                            // matters for the result.
                            sAddress = Arrays.toString(ip);
                        }
                	}
                }
            }
        } catch (SocketException ex) {
            // On this exception sAddress stays null and the method returns 0.
            Log.v("Kanji", "isInternetReachable: need permissions android.permission.ACCESS_NETWORK_STATE and android.permission.INTERNET");
        }
    	
    	return ((sAddress != null) && (sAddress.length() > 0)) ? 1 : 0;
	}



    public static void removeSplashscreen() {
        if (m_activity != null) {
            m_activity.removeSplashscreen();
        }
    }



    /** returns the main save directory for the photos that can be saved with this app. */
    private static String getPhotoPath() {
        // Stays empty when the lookup throws, so callers get "" rather than null on failure.
        String sPath = "";
        try {
            sPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        catch (Exception e) {
            Log.v("Kanji", "exception in getPhotoPath: " + e.toString());

            e.printStackTrace();
        }
        return sPath;
    }



    /** saves the photo to the photo roll image store. */
    private static void saveImageAsPhoto(String sFilepath) {
        if (m_activity != null) {
            try {
                Log.v("Kanji", "save image to photo roll: " + sFilepath);

                // create the content that will be inserted in the photo roll image store.
                ContentValues values = new ContentValues();

                // set generic information.
                values.put(android.provider.MediaStore.Images.Media.TITLE,                      "Hidden Mahjong");
                values.put(android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME,        "Hidden Mahjong");
                values.put(android.provider.MediaStore.Images.ImageColumns.MIME_TYPE,           "image/jpeg");

                // set the orientation.
                values.put(android.provider.MediaStore.Images.ImageColumns.ORIENTATION,         0);

                // set the file part.
                File fileTemp = new File(sFilepath);
                // A path with no directory part gives a null parent; the next line then throws,
                // the outer catch logs it and nothing is inserted.
                File parent = fileTemp.getParentFile();
                String sPath = parent.toString().toLowerCase();
                String sDisplay = parent.getName().toLowerCase();
                // The bucket id is the hash of the lower-cased parent path, e.g.
                // "/sdcard/Pictures" becomes "/sdcard/pictures" before hashing, so paths that
                // differ only in case share a bucket.
                values.put(android.provider.MediaStore.Images.ImageColumns.BUCKET_ID,           sPath.hashCode());
                values.put(android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, sDisplay);
                // File.length() returns 0 for a missing file, so the entry can still be inserted
                // with size 0.
                values.put(android.provider.MediaStore.Images.ImageColumns.SIZE, fileTemp.length());

                // set the url part. From Android 10 on MediaStore refuses a given file path: the
                // entry goes to the pictures folder and the image's bytes are copied into it below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    values.put(android.provider.MediaStore.Images.ImageColumns.DATA,                sFilepath);
                }
                else {
                    values.put(android.provider.MediaStore.Images.ImageColumns.RELATIVE_PATH,       Environment.DIRECTORY_PICTURES);
                }

                // get the resolver and save the image.
                ContentResolver resolver = m_activity.getContentResolver();
                // A failed insert gives a null uri, and nothing is copied then.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // The copy is needed only from Android 10 on; before that the DATA column already
                // points at the existing file, so no bytes are written.
                if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // try-with-resources closes the stream even when the copy throws, and the
                    // outer catch then logs the error.
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        Files.copy(fileTemp.toPath(), out);
                    }
                }
            }
            catch (Exception e) {
                Log.v("Kanji", "exception while saving the image: " + e.getMessage());

                e.printStackTrace();
            }
        }
    }



    /** returns the metadata string, or null if can't find it. */
    public static String getMetadataString(String strKey) {
        // Uses the same lookup as onCreate: null comes back when no activity is held, the manifest
        // has no metadata bundle, or the key is absent.
        String strValue = null;
        if (m_activity != null) {
            try {
                PackageManager packageManager = m_activity.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                Bundle bundle = appInfo.metaData;
                strValue = bundle.getString(strKey);
            }
            catch (Exception e) {
            }
        }
        return strValue;
    }



    public static Integer hasInAppPurchases() {
        // 1 only means a store object was created in onCreate; it says nothing about whether that
        // store can reach its service.
        return (m_store != null) ? 1 : 0;
    }



    public static Integer needProductInfoBeforePurchase() {
        return (m_store != null) ? m_store.needProductInfoBeforePurchase() : Integer.valueOf(0);
    }


    
	public static Integer requestStoreProductInfo(String sProductIdx) {
        // The product id string goes to the store unchanged, and the result is 0 when no store
        // exists; purchaseStoreProduct below works the same way.
        return (m_store != null) ? m_store.requestStoreProductInfo(sProductIdx) : Integer.valueOf(0);
	}
	
	
	
	public static Integer purchaseStoreProduct(String sProductIdx) {
        return (m_store != null) ? m_store.purchaseStoreProduct(sProductIdx) : Integer.valueOf(0);
	}
	

	
	public static String getStoreProductPrice(String sProductIdx) {
        // Returns null rather than an empty price when there is no store, so callers must check
        // for null.
        return (m_store != null) ? m_store.getStoreProductPrice(sProductIdx) : null;
	}
}
