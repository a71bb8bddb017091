/*
 * Downloads an image from an asset path on the configured server and decodes it into a Bitmap.
 * getBitmap stores the callback, appends mAssetUrl to the server URL and enqueues a GET. The
 * response comes back to this class's overrides on an OkHttp thread, and those report to the
 * stored Callback.
 */
package com.evvirex.larkcore.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BitmapLoader extends Base {
    private static String TAG = "StartLogo";
    private String mAssetUrl = "";
    
    /**
     * These are ready-made asset paths to pass as assetUrl.
     */
    public static String IMAGE_START_LOGO = "/images/start_logo.png";
    public static String IMAGE_FOOTER_LOGO = "/images/footer.png";
    private Callback mCallback = null;
    
    public BitmapLoader(String assetUrl) {
        mAssetUrl = assetUrl;
    }

    public BitmapLoader(String assetUrl, Callback callback) {
        mAssetUrl = assetUrl;
        mCallback = callback;
    }

    /**
     * This replaces any callback given to the constructor. It uses getServerUrl, so a released
     * address is recreated instead of skipped. Without a builder, nothing is sent and no callback
     * fires.
     */
    public void getBitmap(Callback callback) {
        mCallback = callback;
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if(builder != null) {
            builder.addEncodedPathSegments(mAssetUrl);
            get(builder.build(), mAssetUrl, null, false);
        }
    }
    
    public interface Callback {
        void onSuccess(Bitmap bitmap);
        void onFail(String errMsg);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());
        if(mCallback != null) {
            mCallback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Without a callback, the response is ignored.
        if(mCallback == null) {
            Log.d(TAG, "start logo with out callback.");
            response.close();
            return;
        }
        
        if(!response.isSuccessful()) {
            mCallback.onFail("http request failed "  +response.code());
            response.close();
            return;
        }

        ResponseBody res = response.body();
        // A null body produces neither onSuccess nor onFail.
        if(res != null) {
            // decodeStream returns null for data it cannot decode, and that becomes onFail.
            Bitmap bitmap = BitmapFactory.decodeStream(res.byteStream());
            res.close();
            if(bitmap != null) {
                mCallback.onSuccess(bitmap);
            } else {
                mCallback.onFail("decode stream failed.");
            }
        }
    }
}
