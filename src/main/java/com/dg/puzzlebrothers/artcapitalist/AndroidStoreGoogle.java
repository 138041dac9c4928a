package com.dg.puzzlebrothers.artcapitalist;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bigfishgames.kanji.KanjiGLSurfaceView;
import com.dg.puzzlebrothers.artcapitalist.util.IabHelper;
import com.dg.puzzlebrothers.artcapitalist.util.IabResult;
import com.dg.puzzlebrothers.artcapitalist.util.Inventory;
import com.dg.puzzlebrothers.artcapitalist.util.Purchase;
import com.dg.puzzlebrothers.artcapitalist.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//=============================================================================
// class to manage purchases through Google 
//=============================================================================
public class AndroidStoreGoogle extends AndroidStore {
    //-------------------------------------------------------------------------
    // class constants
    //-------------------------------------------------------------------------
    private static final String CLASS_TAG = "FGL::ArtCapitalist::AndroidStoreGoogle";
    
    // the base64 encoded copy of the public key
    private static String m_base64EncodedPublicKey = null;
    
    // SKU base to build the full SKU names
    private static String m_skuBase = "com.testing";
    
    // names of all the products (appended to the SKU base) to purchase by the 
    // app
    private final static String []m_productName= {
    	"tapdoubler", // 0
    	"valuedoubler", // 1
    };
    
    //=========================================================================
    // inner helper classes
    //=========================================================================
    //-------------------------------------------------------------------------
    // called when we receive a product information result from the IAB 
    // library
    //-------------------------------------------------------------------------
    IabHelper.QueryInventoryFinishedListener m_onGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	// Runs under the helper lock so the refresh state, price map and pending request list
    	// change together with requestStoreProductInfo. This callback sets state 2 on failure or 3
    	// on success.
    	@Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    		synchronized (m_iabHelper) {
    			Log.v(CLASS_TAG, "product information result: " + result);

    			// See if success or not
    			if (result.isFailure()) {
    	            Log.v(CLASS_TAG, "request for product inventory failed");

    	            // State 2 makes executeProductInfoRequests send a single 210000 event.
    	            m_iabInventoryRefreshState = 2;
    			}
    			else {
	    			// Process the inventory result received
    				try {
	    	            // Prices are keyed by the SKU string the store returns. Lookups elsewhere
	    	            // use m_skuBase + "." + name and HashMap keys are case-sensitive, so both
	    	            // spellings must match exactly.
	    	            Map<String, SkuDetails> itemMap = inv.getSkuMap();
	    	            
	    	            Log.v(CLASS_TAG, "inventory received");
	    	            
	    	            // iterate through all our SKU details records we got back
	    	            for (Map.Entry<String, SkuDetails> curItem: itemMap.entrySet()) {
		    	            String sSku = curItem.getValue().getSku();
		    	            String sPrice = curItem.getValue().getPrice();
		    	            
		    	            Log.v(CLASS_TAG, "received data for " + sSku + ", price is " + sPrice);
		    	            
		    	            // store this away for later use
		    	            g_localizedPriceMap.put(sSku, sPrice);
	    	            }
	    	            Log.v(CLASS_TAG, "inventory processed");
	    	            // State 3 is set before the restore loop. If that loop throws, the catch
	    	            // resets the state to 2 even though the prices are already stored.
	    	            m_iabInventoryRefreshState = 3;
	    	            
	    	            // tell the application if one of the items was purchased 
	    	            // previously
	    	            for (int i = 0; i < m_productName.length; i++) {
	    	            	// A previously owned product reports the same code as a new purchase,
	    	            	// 220000 + index. For example, an owned "valuedoubler" sends 220001.
	    	            	if (inv.hasPurchase(m_skuBase + "." + m_productName[i])) {
	        		            Log.v(CLASS_TAG, "notify restore for product #" + i);
	
	        		            // report this to the application
	        		            if (m_view != null) {
	        		            	// Unlike the purchase results, restore events are sent
	        		            	// directly from this callback and are not posted through
	        		            	// runOnUiThread.
	        		            	m_view.onUserEvent(220000+i);
	        		            }
	    	            	}
	    	            }
    				} catch (Exception e) {
	    	            Log.v(CLASS_TAG, "exception processing inventory response: " + e.toString());
	    	            e.printStackTrace();
	    	            m_iabInventoryRefreshState = 2;
    				}
    			}
    			
    			// execute any outstanding product information requests from above
    			if (m_activity != null) {
	    			// Pending requests are answered later on the UI thread.
	    			// executeProductInfoRequests takes the helper lock again at that point.
	    			m_activity.runOnUiThread(new Runnable() {
	    	           @Override
	    	            public void run() {
	    	        	   executeProductInfoRequests();
	    	            }
	    	        });
    			}
    	    }
    	}
    };
    
	/**
	 * Maps purchase outcomes to application events: 220000 + index for success, 230000 for
	 * failure, 240000 for already owned. All events are posted to the UI thread.
	 */
	IabHelper.OnIabPurchaseFinishedListener m_onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.v(CLASS_TAG, "Purchase result: " + result + ", purchase: " + purchase);
			
			// see if we had a failure
			if (result.isFailure()) {
				// see if this is just the 'item already owned' response
				if (result.getResponse() == 7) {
					Log.v(CLASS_TAG, "product already owned");
					
					// tell the application this failed
					if (m_activity != null) {
		    			m_activity.runOnUiThread(new Runnable() {
		    	           @Override
		    	            public void run() {
									Log.v(CLASS_TAG, "report purchase as already owned");
			
									// report this to the application
									if (m_view != null) {
										m_view.onUserEvent(240000);
									}
		    	            }
		    	        });
					}
				}
				else {
					// something went wrong in purchasing the product
					Log.v(CLASS_TAG, "purchasing failure");
					
					// tell the application this failed
					if (m_activity != null) {
		    			m_activity.runOnUiThread(new Runnable() {
		    	           @Override
		    	            public void run() {
									Log.v(CLASS_TAG, "report purchase failure");
			
									// report this to the application
									if (m_view != null) {
										m_view.onUserEvent(230000);
									}
		    	            }
		    	        });
					}
				}

				// nothing more to do if we failed
				return;
			}
			
			Log.v(CLASS_TAG, "successful purchase response received");
			
			// the purchase finished and was successful
			try {
				// get the SKU name that was purchased
	            String sSku = purchase.getSku();
	            // -1 means the SKU matched no entry in m_productName. In that case no event is
	            // sent at all.
	            int nProductIdx = -1;
	            
	            Log.v(CLASS_TAG, "purchase successful for " + sSku);
	            
	            // find the index in our product name list for this purchased 
	            // product
	            for (int i = 0; nProductIdx < 0 && i < m_productName.length; i++) {
	            	// The comparison ignores case, and the loop stops at the first match.
	            	if (sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[i])) {
	            		nProductIdx = i;
	            	}
	            }
	            
	            // see if we found the product name of this successfully purchased 
	            // product
	            if (nProductIdx >= 0) {
	            	// A final copy is needed so the anonymous Runnable can read the index.
	            	final int nFinalProductIdx = nProductIdx;
	            
					// tell the application this purchased
					if (m_activity != null) {
		    			m_activity.runOnUiThread(new Runnable() {
		    	           @Override
		    	            public void run() {
									Log.v(CLASS_TAG, "report purchase event for product #" + nFinalProductIdx);
			
									// report this to the application
									if (m_view != null) {
										m_view.onUserEvent(220000 + nFinalProductIdx);
									}
		    	            }
		    	        });
					}
	            }
			} catch (Exception e) {
	            Log.v(CLASS_TAG, "exception processing successful purchase response: " + e.toString());
	            e.printStackTrace();
				if (m_activity != null) {
	    			m_activity.runOnUiThread(new Runnable() {
	    	           @Override
	    	            public void run() {
								Log.v(CLASS_TAG, "report purchase failure");
		
								// report this to the application
								if (m_view != null) {
									m_view.onUserEvent(230000);
								}
	    	            }
	    	        });
				}
			}
		}
	};
	
	// listens when we send a consume request
	IabHelper.OnConsumeFinishedListener m_purchaseConsumedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only logs. The consume result is not checked.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// get the product ID for this purchased item
			String sSku = purchase.getSku();

			Log.v(CLASS_TAG, "purchase consumed: " + sSku);
		}
	};
	
    //=========================================================================
    // instance members
    //=========================================================================
    private MainActivity m_activity = null;
    private KanjiGLSurfaceView m_view = null;
    /**
     * Written by the setup callback and read without the helper lock by the request methods.
     */
    private volatile boolean m_iabAvailable = false;

    private IabHelper m_iabHelper = null;
    /**
     * 0 means never queried, 1 means a query is in flight, 2 means the query failed, 3 means
     * prices are loaded. Nothing in this class resets the state to 0, so the inventory is queried
     * at most once per instance.
     */
    private volatile int m_iabInventoryRefreshState = 0;
    /**
     * Only touched while holding the m_iabHelper lock.
     */
    private List<String> m_productInfoRequestList = new ArrayList<String>();
    private Map<String, String> g_localizedPriceMap = new HashMap<String, String>();
    
    //=========================================================================
    // public methods
    //=========================================================================
    //-------------------------------------------------------------------------
    // constructor
    //-------------------------------------------------------------------------
    public AndroidStoreGoogle(MainActivity activity) {
    	// The store keeps its own reference because the callbacks below post work through
    	// m_activity. onDestroy clears that reference, and every use of it checks for null first.
    	super(activity);
    	
    	// save away the activity for early use
    	m_activity = activity;
        
        // retrieve information from the application manifest
        String strBillingKey = null;
        try {
        	ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
            // The billing key comes from manifest meta-data "dgkey2". Missing meta-data throws
            // here and is swallowed, which leaves the key null. Billing setup is then skipped,
            // m_iabAvailable stays false, and every request returns 0.
            strBillingKey = ai.metaData.getString("dgkey2");
        } catch (Exception e) {
        	// nothing to do here, continue on... 
        }
        
        // if there is a billing key, process
        if (strBillingKey != null) {
	        // the key is currently encoded, so we need to decode and store it
	        // before we are done here
        	byte []bytes = strBillingKey.getBytes();
	        
	        // mirror each letter within the alphabet and swap its case
	        for (int i = 0; i < bytes.length; i++) {
	        	// Each letter is mirrored within its alphabet and its case is swapped: 'A' becomes
	        	// 'z', 'C' becomes 'x', 'b' becomes 'Y'. Digits and other symbols pass through
	        	// unchanged. Applying the loop twice gives back the input.
	        	if (bytes[i] >= 'A' && bytes[i] <= 'Z') {
	        		bytes[i] = (byte)('z'-(bytes[i]-'A'));
	        	}
	        	else if (bytes[i] >= 'a' && bytes[i] <= 'z') {
	        		bytes[i] = (byte)('Z'-(bytes[i]-'a'));
	        	}
	        }
	        
	        try {
	        	// If the charset name is rejected, the key becomes null and billing setup is
	        	// skipped.
	        	m_base64EncodedPublicKey = new String(bytes, "ISO_8859_1");
	        } catch (Exception e) {
	        	m_base64EncodedPublicKey = null;
	        }
        }
        
        // if we have a base64 encoded key, we can get through to 
        // initializing purchases
        if (m_base64EncodedPublicKey != null) {
			// the SKU base for all of our products is the package name
			m_skuBase = m_activity.getPackageName();

			// From here on every SKU is "<package name>.<product name>". Before this point
			// m_skuBase is "com.testing". The field is static, so all instances share it.
			Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);

			// try to initialize purchasing services from Google Play
			try {
				m_iabHelper = new IabHelper(m_activity,
						m_base64EncodedPublicKey);

				// only register for in app billing if we could access the 
				// library
				if (m_iabHelper != null) {
					// initialize in app billing
					m_iabHelper
							.startSetup(new IabHelper.OnIabSetupFinishedListener() {
								// Setup finishes asynchronously. Until this callback reports
								// success, m_iabAvailable is false and the request methods return
								// 0.
								public void onIabSetupFinished(IabResult result) {
									if (result.isSuccess()) {
										Log.v(CLASS_TAG, "Google in-app billing initialized successfully");
										m_iabAvailable = true;
									} else {
										Log.e(CLASS_TAG, "Error initializing Google in-app billing");
										m_iabAvailable = false;
									}
								}
							});
				}
			} catch (Exception e) {
				Log.e(CLASS_TAG, "exception while initializing purchases: " + e.toString());
				e.printStackTrace();
			} catch (Error err) {
				// Errors are caught as well as Exceptions so a failing helper setup only disables
				// billing and does not abort the constructor.
				Log.e(CLASS_TAG, "error while initializing purchases: " + err.toString());
				err.printStackTrace();
			}
        }
    }

    //-------------------------------------------------------------------------
    // cleans up purchasing before we're destroyed
    //-------------------------------------------------------------------------
    @Override
    public void onDestroy() {
		// clean up Google In App Billing Library
		if (m_iabHelper != null) {
			// Cleared after dispose so onActivityResult returns false from then on.
			m_iabHelper.dispose();
			m_iabHelper = null;
		}

		m_activity = null;
		m_view = null;
    }
    
    //-------------------------------------------------------------------------
    // on start, we set the current view for callbacks
    //-------------------------------------------------------------------------
    @Override
    public void onStart(KanjiGLSurfaceView view) {
    	m_view = view;
    }
    
    //-------------------------------------------------------------------------
    // on stop, we unregister our view for callbacks 
    //-------------------------------------------------------------------------
    @Override
    public void onStop() {
    	m_view = null;
    }
    
    //-------------------------------------------------------------------------
    // nothing to do on pause
    //-------------------------------------------------------------------------
    @Override
    public void onPause() {
    }
    
    //-------------------------------------------------------------------------
    // nothing to do on resume
    //-------------------------------------------------------------------------
    @Override
    public void onResume() {
    }
    
    //-------------------------------------------------------------------------
    // called when an activity result arrives (like back from the Google Play 
    // purchase dialog)
    //-------------------------------------------------------------------------
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	// if the IAB helper is valid, see if this is ours or not
    	return (m_iabHelper != null) ? m_iabHelper.handleActivityResult(requestCode, resultCode, data) : false;
    }
    
    //-------------------------------------------------------------------------
    // returns 0 if product information needs to be retrieved before purchasing
    // a product or 1 if it automatically needs to be fetched during purchase
    //-------------------------------------------------------------------------
	@Override
	public Integer needProductInfoBeforePurchase() {
		// 0 tells the caller to request product info before starting a purchase.
		return 0;
	}
	
    //-------------------------------------------------------------------------
    // requests information for the specified product, which is an integer in 
    // string format.  returns 1 for success or 0 for failure
    //-------------------------------------------------------------------------
	@Override
	public Integer requestStoreProductInfo(String sProductIdx)
	{
		// 1 only means the request was accepted. The answer arrives later as a 200000 or 210000
		// event.
		int retValue = 1;

		if (m_iabAvailable && m_activity != null && m_iabHelper != null) {
			// lock the helper to guarantee only one thread can issue commands
			// at a time
			synchronized (m_iabHelper) {
				// A non-numeric or out-of-range index throws here and returns 0. In state 2 or 3
				// the request is answered at once from the cache. In state 1 it waits for the
				// inventory callback. A failed query (state 2) is not retried.
				try {
					// turn the string into an integer
					int nProductIdx = Integer.parseInt(sProductIdx);
					
					// turn the product index into a product SKU
					final String curSku = m_skuBase+"."+m_productName[nProductIdx];
					
					// save it away for future callback
					m_productInfoRequestList.add(curSku);
					
					// see what the refresh state is
					if (m_iabInventoryRefreshState >= 2) {
						// execute any product information requests we now have
						executeProductInfoRequests();
					}
					else if (m_iabInventoryRefreshState == 0) {
						// set the inventory as being refreshed 
						m_iabInventoryRefreshState = 1;
							
						// make this request on the user interface thread
						m_activity.runOnUiThread(new Runnable() {
							// One query fetches every product, not only the requested one.
							@Override
							public void run() {
								// make up the list of SKUs we want to get information for
								List<String> skus = new ArrayList<String>();
								for (int i = 0; i < m_productName.length; i++) {
									skus.add(m_skuBase+"."+m_productName[i]);
								}
									
								// query the inventory, including product details
								m_iabHelper.queryInventoryAsync(true, skus, m_onGotInventoryListener);
								
						        Log.v(CLASS_TAG, "begin inventory refresh request");
							}
						});
					}
				} catch (Exception e) {
		            Log.v(CLASS_TAG, "exception in requestStoreProductInfo: "	+ e.toString());
		            e.printStackTrace();
		            retValue = 0;
				}
			}
		} else {
			// we cannot communicate with Google
            Log.v(CLASS_TAG, "purchasing is not available");
            
            retValue = 0;
		}
		
		return retValue;
	}

    //-------------------------------------------------------------------------
    // purchases a product, which is an integer in string format
    //-------------------------------------------------------------------------
	@Override
	public Integer purchaseStoreProduct(String sProductIdx)
	{
		// 1 means the purchase flow was posted. The outcome comes through
		// m_onPurchaseFinishedListener.
		int retValue = 1;
		
		if (m_iabAvailable && m_activity != null && m_iabHelper != null) {
			try {
				// turn the string into an integer
				int nProductIdx = Integer.parseInt(sProductIdx);
				
				// turn the product index into a product SKU
				final String curSku = m_skuBase+"."+m_productName[nProductIdx];
				
				// make this request on the user interface thread
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// tell the helper to start the purchase flow
				        Log.v(CLASS_TAG, "begin purchase request for " + curSku);
				        
				        // handleActivityResult uses the request code 10001 to recognise the
				        // result. An empty developer payload is sent.
				        m_iabHelper.launchPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
					}
				});
			} catch (Exception e) {
	            Log.v(CLASS_TAG, "exception in purchaseStoreProduct: "	+ e.toString());
	            e.printStackTrace();
	            retValue = 0;
			}
		} else {
			// we cannot communicate with Google
            Log.v(CLASS_TAG, "purchasing is not available");
            
            retValue = 0;
		}
		
		return retValue;
	}

    //-------------------------------------------------------------------------
    // returns the store price for a product, which is an integer in string 
    // format
    //-------------------------------------------------------------------------
	@Override
	public String getStoreProductPrice(String sProductIdx)
	{
		// Returned when no price has been loaded for the SKU or the index cannot be parsed.
		String retValue = "$1.99";
		
		try {
			// turn the string into an integer
			int nProductIdx = Integer.parseInt(sProductIdx);
			
			// turn the product index into a product SKU
			final String curSku = m_skuBase+"."+m_productName[nProductIdx];
			
			// look for this SKU in our localized price map
			String result = g_localizedPriceMap.get(curSku);
			
			// see if we found something or not
			if (result != null) {
				// return what we found
				retValue = result;
			}
		} catch (Exception e) {
            Log.e(CLASS_TAG, "exception in getStoreProductPrice: "	+ e.toString());
            e.printStackTrace();
		}
		
		return retValue;
	}
	
    //-------------------------------------------------------------------------
    // called to execute any product information requests after refreshing the 
    // inventory
    //-------------------------------------------------------------------------
	 void executeProductInfoRequests() {
		// lock the helper so only one thread can issue commands at a time
		synchronized (m_iabHelper) {
			// see if we need to take an error path or not
			if (m_iabInventoryRefreshState == 2) {
				// tell the main application the information could not be retrieved
				if (m_view != null) {
					// On failure only one event is sent, however many requests are pending, and
					// the pending list is not cleared.
					m_view.onUserEvent(210000);
				}
			}
			else {
				// iterate through all the outstanding requests
				for (String curSku: m_productInfoRequestList) {
					String sPrice = null;
					
					// try to look up this information in our localized price map
					try {
						sPrice = g_localizedPriceMap.get(curSku);
					} catch (Exception e) {
						// nothing to do here, continue on...
					}
					
					// see if we got a price or not
					if (sPrice != null) {
						int nProductIdx = -1;
						
			            Log.v(CLASS_TAG, "report information for product " + curSku);
			            
			            // find out the index of this product name
			            for (int i = 0; nProductIdx < 0 && i < m_productName.length; i++) {
			            	if (curSku.equalsIgnoreCase(m_skuBase+"."+m_productName[i])) {
			            		nProductIdx = i;
			            	}
			            }
			            
			            // see if we found the product name of this product
			            if (nProductIdx >= 0) {
    			            Log.v(CLASS_TAG, "report information received for product #" + nProductIdx);
    			            
    						// report this to the application
    						if (m_view != null) {
    							// For example, a price for "tapdoubler" sends 200000.
    							m_view.onUserEvent(200000+nProductIdx);
    						}
			            }
					}
					else {
			            Log.v(CLASS_TAG, "missing information for product " + curSku);
			            
						// report this to the application
						if (m_view != null) {
							// This event carries no product index, so the application cannot tell
							// which product lacked a price.
							m_view.onUserEvent(210000);
						}
					}
				}
				
				// clear the list of product information requests from above
				m_productInfoRequestList.clear();
			}
		}
	}
}
