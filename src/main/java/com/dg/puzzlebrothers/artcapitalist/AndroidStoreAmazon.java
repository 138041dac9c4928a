/*
 * Connects the game to the Amazon in-app purchasing service for a fixed list of products, each
 * addressed by its position in the product-name array. The constructor registers a listener,
 * onStart and onStop attach and detach the view that receives results, and onResume asks for user
 * data and purchase updates. Requests go out through requestStoreProductInfo and
 * purchaseStoreProduct, and replies arrive later in the listener, which records localized prices
 * and reports outcomes to the view as integer event codes. getStoreProductPrice only returns a
 * store price after a successful product data response has stored one for that SKU.
 */
package com.dg.puzzlebrothers.artcapitalist;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidStoreAmazon extends AndroidStore
{
    // Log identifier
    private static final String CLASS_TAG = "FGL::ArtCapitalist::AndroidStoreAmazon";
    /**
     * SKU prefix, joined with a dot to each product name; the constructor replaces the default
     * with the package name, and because the field is static that value is shared by every
     * instance.
     */
    private static String m_skuBase = "com.testing";
    /**
     * The array position is the product index the game passes in and gets back inside event codes,
     * so reordering entries changes which index maps to which SKU.
     */
    private static final String m_productName[] = new String[]{
            "tapdoubler",
            "valuedoubler",
    };
    private MainActivity        m_activity = null;
    /**
     * Event codes are sent only while this is set, between onStart and onStop; while null,
     * listener callbacks still store prices but send no events.
     */
    private KanjiGLSurfaceView  m_view = null;
    private AmazonPurchasingListener m_purchasingListener = null;
    /**
     * Maps a full SKU to the price string from successful product data responses; written by the
     * listener and read by getStoreProductPrice.
     */
    private Map<String, String> g_localizedPriceMap     = new HashMap<String, String>();
    
    //==============================================================================
    // AmazonPurchasingListener
    //==============================================================================
    class AmazonPurchasingListener implements PurchasingListener
    {
        public AmazonPurchasingListener()
        {
        }
        
        /**
         * Invoked upon a UserDataResponse. Describes the status of a GetUserData request.
         */
        @Override
        public void onUserDataResponse(UserDataResponse response)
        {
        }
        
        /**
         * Invoked upon a ProductDataResponse. Describes the status of a GetProductData request
         * and provides product information for each item that the call successfully requested.
         */
        @Override
        public void onProductDataResponse(ProductDataResponse response)
        {
            if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
            {
                // remember the localized prices and notify the game of each known product
                try
                {
                    final Map<String, Product> productMap = response.getProductData();
                    Log.v(CLASS_TAG, "product data response received");

                    // Each returned product's price is stored under its SKU even if that SKU
                    // matches none of the known product names.
                    for (final Map.Entry<String, Product> curProduct : productMap.entrySet())
                    {
                        final String sSku = curProduct.getValue().getSku();
                        final String sPrice = curProduct.getValue().getPrice();
                        
                        int nProductIdx = -1;
                        Log.v(CLASS_TAG, "product data request successful for " + sSku + ", price is " + sPrice);
                        
                        g_localizedPriceMap.put(sSku, sPrice);

                        // Linear search that stops at the first case-insensitive match; with
                        // package prefix p, SKU p.valuedoubler gives index 1 and so the event code
                        // 200001.
                        for(int ii = 0; nProductIdx < 0 && ii < m_productName.length; ii++)
                        {
                            if(sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[ii]))
                            {
                                nProductIdx = ii;
                            }
                        }
                        
                        if(nProductIdx >= 0 && m_view != null)
                        {
                            m_view.onUserEvent(200000 + nProductIdx);
                        }
                    }

                }
                catch (Exception ex)
                {
                    Log.e(CLASS_TAG, "exception processing item data response: " + ex.toString());
                    ex.printStackTrace();
                }
            }
            else
            {
                Log.v(CLASS_TAG, "product data request failed, response.getRequestStatus() = " + response.getRequestStatus());
                
                if(m_view != null)
                {
                    // Any status other than success sends the single code 210000, which carries no
                    // product index.
                    m_view.onUserEvent(200000 + 10000);
                }
            }
        }
        
        /**
         * Invoked upon a PurchaseResponse. Describes the status of a Purchase request
         * and provides data about the requested purchase.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse response)
        {
            // ALREADY_PURCHASED is handled exactly like SUCCESSFUL, so buying an owned item yields
            // the same event as a new purchase.
            if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL  ||
                    response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
            {
                Log.v("devicePurchase", "successful purchase response received");
                try
                {
                    final String sSku = response.getReceipt().getSku();
                    int nProductIdx = -1;
                    Log.v(CLASS_TAG, "purchase successful for " + sSku);

                    for(int ii = 0; nProductIdx < 0 && ii < m_productName.length; ii++)
                    {
                        if(sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[ii]))
                        {
                            nProductIdx = ii;
                        }
                    }
                    
                    if(nProductIdx >= 0 && m_view != null)
                    {
                        // Success events are 220000 plus the product index, for example 220000 for
                        // tapdoubler; a SKU not in the product list sends nothing.
                        m_view.onUserEvent(200000 + 20000 + nProductIdx);
                    }
                }
                catch (Exception ex)
                {
                    Log.e(CLASS_TAG, "exception processing successful purchase response: " + ex.toString());
                    ex.printStackTrace();
                }
            }
            else
            {
                Log.v(CLASS_TAG, "purchase failed, response.getRequestStatus() = " + response.getRequestStatus());
                
                if(m_view != null)
                {
                    // Any other status sends 230000, again without a product index.
                    m_view.onUserEvent(200000 + 30000);
                }
            }
        }
        
        /**
         * Invoked upon a PurchaseUpdatesResponse. Describes the status of a request to return a
         * user's Amazon Appstore purchase history and provides data about the purchases.
         * If there are more purchases, hasMore() is true and you can use
         * PurchasingService.getPurchaseUpdates() to fetch the next batch.
         */
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
        {
            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
            {
                // Every receipt in this batch is scanned; a SKU outside the known products is
                // logged but sends no event.
                for (final Receipt receipt : response.getReceipts())
                {
                    // Only entitlement receipts are reported; receipts of other product types are
                    // skipped.
                    if(receipt.getProductType() == ProductType.ENTITLED)
                    {
                        final String sSku = receipt.getSku();
                        int nProductIdx = -1;
                        Log.v(CLASS_TAG, "product " + sSku + " already entitled");

                        for(int ii = 0; nProductIdx < 0 && ii < m_productName.length; ii++)
                        {
                            if(sSku.equalsIgnoreCase(m_skuBase + "." + m_productName[ii]))
                            {
                                nProductIdx = ii;
                            }
                        }
                        
                        if(nProductIdx >= 0 && m_view != null)
                        {
                            // Restored entitlements use the same 220000-based code as a fresh
                            // purchase, so the view receives identical events for both.
                            m_view.onUserEvent(200000 + 20000 + nProductIdx);
                        }
                    }
                }
                
                // Requests the next batch when the response says more remain; that batch arrives
                // in another call to this method.
                if (response.hasMore())
                {
                    PurchasingService.getPurchaseUpdates(false);
                }
            }
            else
            {
                Log.v(CLASS_TAG, "products update failed, response.getRequestStatus() = " + response.getRequestStatus());
            }
        }
    }

    //==============================================================================
    // Constructor
    //==============================================================================
    public AndroidStoreAmazon(final MainActivity activity)
    {
        super(activity);

        m_activity = activity;

        Log.d(CLASS_TAG, "onCreate");

        // Both Exception and Error are caught below, so any initialization failure is only logged
        // and the object is still constructed, with later requests depending on whether
        // registration completed.
        try
        {
            // Overwrites the shared static prefix, so every SKU built afterwards starts with the
            // app's package name instead of the default.
            m_skuBase = m_activity.getPackageName();
            Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
            
            m_purchasingListener = new AmazonPurchasingListener();
            // Registering here, before onResume issues its requests, gives every later response a
            // listener to arrive at.
            PurchasingService.registerListener(m_activity.getApplicationContext(), m_purchasingListener);
        
            Log.d(CLASS_TAG, "Sandbox mode:" + PurchasingService.IS_SANDBOX_MODE);
        }
        catch (Exception ex)
        {
            Log.e(CLASS_TAG, "exception while initializing purchases: " + ex.toString());
            ex.printStackTrace();
        }
        catch (Error er)
        {
            Log.e(CLASS_TAG, "error while initializing purchases: " + er.toString());
            er.printStackTrace();
        }
    }
    
    //==============================================================================
    // onDestroy
    //==============================================================================
    @Override
    public void onDestroy()
    {
        Log.d(CLASS_TAG, "onDestroy");
        
        // Clearing m_activity makes later requestStoreProductInfo and purchaseStoreProduct calls
        // return 0 without contacting the store.
        m_activity = null;
        m_view = null;
    }

    //==============================================================================
    // onStart
    //==============================================================================
    @Override
    public void onStart(final KanjiGLSurfaceView view)
    {
        Log.d(CLASS_TAG, "onStart");
        // From here until onStop, listener callbacks can forward event codes to this view.
        m_view = view;
    }

    //==============================================================================
    // onStop
    //==============================================================================
    @Override
    public void onStop()
    {
        Log.d(CLASS_TAG, "onStop");
        // Responses arriving after this are still processed and prices stored, but no events reach
        // the view.
        m_view = null;
    }

    //==============================================================================
    // onPause
    //==============================================================================
    @Override
    public void onPause()
    {
        Log.d(CLASS_TAG, "onPause");
    }
    
    @Override
    public void onResume()
    {
        Log.d(CLASS_TAG, "onResume");
        
        try
        {
        // Called on every resume; entitlements returned by the purchase-updates request are
        // reported through onPurchaseUpdatesResponse with the purchase-success codes.
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
        }
        catch (Exception ex)
        {
            Log.e(CLASS_TAG, "exception in onResume: " + ex.toString());
            ex.printStackTrace();
        }
        catch (Error er)
        {
            Log.e(CLASS_TAG, "error in onResume: " + er.toString());
            er.printStackTrace();
        }
    }
    
    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Always returns false; results from this store arrive through the listener, not through
        // activity results.
        return false;
    }
    
    @Override
    public Integer needProductInfoBeforePurchase()
    {
        // Constant 0; purchaseStoreProduct here never reads g_localizedPriceMap, so it does not
        // depend on a prior product data request.
        return 0;
    }
    
    @Override
    public Integer requestStoreProductInfo(final String sProductIdx)
    {
        // Returns 1 once the request is sent and 0 when the activity is gone or the index string
        // is bad; the product data itself arrives later in onProductDataResponse.
        if(m_activity != null)
        {
            try
            {
                final int nProductIdx = Integer.parseInt(sProductIdx);
                // A non-numeric string throws NumberFormatException and an index outside 0 to 1
                // throws ArrayIndexOutOfBoundsException; both land in the catch and yield 0.
                final String curSku = m_skuBase + "." + m_productName[nProductIdx];

                final Set<String> productSkus = new HashSet<>();
                productSkus.add(curSku);

                Log.v(CLASS_TAG, "begin product data request for " + curSku);
                PurchasingService.getProductData(productSkus);
                
                return 1;
            }
            catch(Exception e)
            {
                Log.v(CLASS_TAG, "exception in requestStoreProductInfo: " + e.toString());
                e.printStackTrace();
            }
        }
        else
        {
            Log.v(CLASS_TAG, "purchasing is not available");
        }
        
        return 0;
    }
    
    @Override
    public String getStoreProductPrice(final String sProductIdx)
    {
        // This fixed string is returned when the index is invalid or no price has yet been stored
        // for the SKU, for example before onProductDataResponse has run.
        String currentPrice = "$1.99";
        
        try
        {
            final int nProductIdx = Integer.parseInt(sProductIdx);
            final String curSku = m_skuBase + "." + m_productName[nProductIdx];
            currentPrice = g_localizedPriceMap.get(curSku);
            if(currentPrice == null)
            {
                currentPrice = "$1.99";
            }
        }
        catch(Exception e)
        {
            Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + e.toString());
            e.printStackTrace();
        }
        
        return currentPrice;
    }
    
    @Override
    public Integer purchaseStoreProduct(final String sProductIdx)
    {
        if(m_activity != null)
        {
            try
            {
                final int nProductIdx = Integer.parseInt(sProductIdx);
                final String curSku = m_skuBase + "." + m_productName[nProductIdx];

                Log.v(CLASS_TAG, "begin purchase request for " + curSku);
                // Returns 1 as soon as the request is issued; the outcome arrives later in
                // onPurchaseResponse as 220000 plus the index on success, or 230000 otherwise.
                PurchasingService.purchase(curSku);
                
                return 1;
            }
            catch(Exception e)
            {
                Log.e(CLASS_TAG, "exception in purchaseStoreProduct: " + e.toString());
                e.printStackTrace();
            }
        }
        else
        {
            Log.v(CLASS_TAG, "purchasing is not available");
        }
        
        return 0;
    }
}
