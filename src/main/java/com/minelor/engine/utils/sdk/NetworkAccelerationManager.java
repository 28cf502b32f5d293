/*
 * Lazily created singleton around GameMaster's static network-acceleration calls. init stores the
 * context and listener, then calls GameMaster.init. A non-negative result starts waiting for node
 * detection: readiness is reported at once if detection has already succeeded, otherwise from a
 * background thread that polls once per second. Notification reapplies any stored server IP, then
 * on the UI thread sets the ready flag and calls the listener, so the context must be an Activity.
 * The remaining methods pass straight to GameMaster.
 */
package com.minelor.engine.utils.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalvolin.gamemaster.GameMaster;

public class NetworkAccelerationManager {
    public interface NetworkAccelerationStatusListener {
        void networkAccelerationReady();
    }

    private static NetworkAccelerationManager mInstance;

    private static final String TAG = "NetworkAccelerationManager";
    /**
     * Stays false until a notification runs on the UI thread, and is never set back to false.
     */
    private boolean mIsNetworkAccelerationReady = false;
    private NetworkAccelerationStatusListener mListener;
    private Context mContext;

    public static NetworkAccelerationManager getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkAccelerationManager();
        }

        return mInstance;
    }

    /**
     * An empty string means no IP has been set. A non-empty value is pushed again to GameMaster
     * when readiness is notified.
     */
    private String mAccelerationIP = "";
    private NetworkAccelerationManager() {
    }

    private void notifyNetworkAccelerationReady() {
        // Does nothing when init has not stored a context or was given a null listener.
        if ((mListener != null) && (mContext != null)) {
            if (mAccelerationIP.length() > 0) {
                setNetworkAccelerationIP(mAccelerationIP);
            }

            ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        mIsNetworkAccelerationReady = true;
                        mListener.networkAccelerationReady();
                    }
                });
        }
    }

    private void readyNetworkAcceleration() {
        if (!GameMaster.isNodeDetectSucceed()) {
            Thread networkAccelerationReadyThread = new Thread(new Runnable() {
                    // The loop checks at most 8 times: timeout counts 8 down to 1, and each failed
                    // check sleeps one second. After about 8 seconds the listener is notified even
                    // if detection never succeeded.
                    int timeout = 8;

                    public void run() {
                        // Poll node detection once per second, notifying after success or timeout
                        while (timeout-- > 0) {
                            if (GameMaster.isNodeDetectSucceed()) {
                                Log.i(TAG, "node detect succ");

                                break;
                            } else {
                                try {
                                    Log.i(TAG, "wait node detect...");
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        notifyNetworkAccelerationReady();
                    }
                });

            networkAccelerationReadyThread.start();
        } else {
            notifyNetworkAccelerationReady();
        }
    }

    public boolean init(Context context, NetworkAccelerationStatusListener listener, int networkType, String userId, String channelInfo, String reserved) {
        mContext = context;
        mListener = listener;

        int ret = GameMaster.init(context,
                                  networkType,
                                  userId,
                                  channelInfo,
                                  reserved);
        Log.i(TAG, "init ret:" + ret);

        // On a negative result no readiness wait starts, the listener is never called and init
        // returns false.
        if (ret >= 0) {
            readyNetworkAcceleration();
        }
        return (ret >= 0);
    }

    /** 开启加速。调用后, 网络游戏加速的库才真正生效. **/
    public void startNetworkAcceleration() {
        GameMaster.start(0);
    }

    /** 结束加速。调用后，网络游戏加速的库才真正关闭. **/
    public void stopNetworkAcceleration() {
        GameMaster.stop();
    }

    public void onPause() {
        GameMaster.gameBackground();
    }

    public void onResume() {
        GameMaster.gameForeground();
    }

    public void setNetworkAccelerationTimeOut(int seconds) {
        // The seconds value is stored as a long under KEY_CONNECT_TIMEOUT.
        GameMaster.setLong(GameMaster.KEY_CONNECT_TIMEOUT, seconds);
    }

    public void setNetworkAccelerationIP(String ip) {
        mAccelerationIP = ip;
        GameMaster.setGameServerIP(ip);
    }

    public boolean isNetworkAccelerationReady() {
        return mIsNetworkAccelerationReady;
    }
}
