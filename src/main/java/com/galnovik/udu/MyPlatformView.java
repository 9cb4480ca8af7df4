/*
 * Displays bitmap frames from LWAPIManeger in a native ImageView embedded in Flutter, and answers
 * record, photo and zoom calls on its own method channel. getView registers the view as the
 * library's data callback. onFrameRecv stores each frame and its roll value under the object's
 * lock and posts a refresh to uiHandler, which sets the rotation and the bitmap on the view. Photo
 * and recording results are posted to mainHandler and forwarded to Dart.
 */
package com.galnovik.udu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galnovik.lib.LWAPIManeger;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public class MyPlatformView implements PlatformView, MethodChannel.MethodCallHandler, LWAPIManeger.DataCb {
    private final String TAG = "MyPlatformView";
    private ImageView mImageView;
    private Context mContext;
    private MethodChannel methodChannel;
    private Handler mainHandler;
    /**
     * Message code for drawing the latest stored frame; SETSCALE applies scaleIndex.
     */
    private final int reFreshBmp = 0x1C9;
    private final int moveTip = 0x15B;
    private final int RECORDSTACE = 2;
    private final int RECORDSTACEFAIL = 3;
    private final int RECORDSTOP = 4;
    private final int SETSCALE = 5;
    /**
     * The view that getView last made the frame callback. dispose clears the callback only for it.
     */
    private static MyPlatformView dataCbView;

    MyPlatformView(Context ctx, BinaryMessenger messenger, int id) {
        mContext = ctx;
        methodChannel = new MethodChannel(messenger, "flutter.io/udu/MyPlatformViewMethodChannel");
        methodChannel.setMethodCallHandler(this);
        mImageView = new ImageView(ctx);
        // CENTER_CROP fills the view and crops any overflow; zoom is applied separately as the
        // view's scale.
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View getView() {
        Log.d(TAG, "getView");
        // The view becomes the frame callback only when Flutter asks for it. dispose clears it
        // again.
        dataCbView = this;
        // A later getView on another instance replaces this one as the callback.
        LWAPIManeger.getInstance().setDataCb(this);
        return mImageView;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose");
        // For example, with A.getView, then B.getView, then A.dispose, dataCbView is B, so B keeps
        // receiving frames.
        if (dataCbView == this) {
            dataCbView = null;
            LWAPIManeger.getInstance().setDataCbNull();
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startPreview": {
                Log.d(TAG, "startPreview");
                startPreview();
                result.success(null);
            }
            break;
            case "startRecord": {
                // The argument's string form is passed to the recording call; a null argument
                // throws here.
                String str = call.arguments.toString();
                Log.d(TAG, "startRecord:" + str);
                LWAPIManeger.getInstance().takeRecord23(str);
                result.success(null);
            }
            break;
            case "takePicture": {
                String str = call.arguments.toString();
                Log.d(TAG, "takePicture:" + str);
                LWAPIManeger.getInstance().takePhoto(str);
                result.success(null);
            }
            break;
            case "setScale": {
                // scaleIndex is written here and read by uiHandler. The values 0, 1 and 2 mean 1x,
                // 2x and 3x; any other value leaves the scale as it was.
                scaleIndex = (int) call.arguments;
                Log.d(TAG, "setScale:" + scaleIndex);
                uiHandler.sendEmptyMessage(SETSCALE);
                result.success(null);
            }
            break;
            default:
                result.notImplemented();
                break;
        }
    }

    private int timeCount = 0;
    private int scaleIndex = 0;

    /**
     * Returns a rotated copy. createBitmap can return the source itself when nothing changes, and
     * then the source must not be recycled. Otherwise the source is recycled and callers must stop
     * using it.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float orientation) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        Bitmap bmp2 = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        if (bmp2.equals(bitmap)) {
            return bmp2;
        }
        bitmap.recycle();
        return bmp2;
    }

    private Matrix mMatrix = new Matrix();
    private boolean taking_pic = false;
    private Bitmap mBitmap = null;
    private int currentRoll = 0;

    @Override
    public void onFrameRecv(Bitmap bitmap, int size, int w, int h, int currentRoll) {
        // Only the newest frame is kept: if several arrive before uiHandler runs, earlier ones are
        // overwritten and each refresh draws the latest.
        synchronized (this) {
            this.mBitmap = bitmap;
            this.currentRoll = currentRoll;
        }
        uiHandler.sendEmptyMessage(reFreshBmp);
    }

    @Override
    public void onPhoto(boolean success, String pathStr) {
        Log.d(TAG, "拍照完成");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dart receives the path on success and null on failure.
                methodChannel.invokeMethod("onPhoto", success ? pathStr : null);
            }
        });
    }

    @Override
    public void onRecordStart(boolean isSuc) {
        Log.d(TAG, "onRecordStart=" + isSuc);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod("onRecordStart", isSuc);
            }
        });
    }

    @Override
    public void onRecordStop() {
        Log.d(TAG, "onRecordStop");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod("onRecordStop", null);
        }
        });
    }

    /**
     * Connection, UDP, heartbeat and key events are ignored by this view.
     */
    @Override
    public void conectWifi() {
        return;
    }

    @Override
    public void disConectWifi() {
        Log.d(TAG, "disConectWifi");
    }

    @Override
    public void connectSuc(boolean b, int pre) {
        return;
    }

    @Override
    public void onUdpRecv(byte[] bytes, int len) {
        return;
    }

    @Override
    public void onHeartBit(String str, int battery, int temperature, int light, int powerMode) {
        return;
    }

    @Override
    public void onKeyRecv(int key, int down) {
        return;
    }

    private void startPreview() {
        return;
    }

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SETSCALE:///改变显示比例
                    if (scaleIndex == 0) {
                        mImageView.setScaleX(1);
                        mImageView.setScaleY(1);
                    } else if (scaleIndex == 1) {
                        mImageView.setScaleX(2);
                        mImageView.setScaleY(2);
                    } else if (scaleIndex == 2) {
                        mImageView.setScaleX(3);
                        mImageView.setScaleY(3);
                    }
                    break;
                case reFreshBmp: {
                    // While taking_pic is true, refresh messages are dropped and the previous
                    // image stays on screen.
                    if (taking_pic)
                        return;
                    synchronized (MyPlatformView.this) {
                        // The lock keeps the bitmap and roll from the same frame. The roll is
                        // divided by ten with integer division: 455 gives 45 degrees and -19 gives
                        // -1.
                        mImageView.setRotation(currentRoll / 10);
                        mImageView.setImageBitmap(mBitmap);
                    }
                    break;
                }
            }
        }
    };
}
