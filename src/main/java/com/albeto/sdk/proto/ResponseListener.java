package com.albeto.sdk.proto;

/**
 * Callbacks for one device operation. Each event type has its own method, so a listener implements
 * all of them.
 */
public interface ResponseListener {

    void onStart();

    void onProgress(double progress);

    void onRangeChanged(PowerState lastState, PowerState state);

    void onResult(TipsRsp rsq);

    void onEvent(ProtocolConstants.ConnectError error);

    void onStatus(ProtocolConstants.OtaTransferStatus currentStatus);

    void onWifiClosed(WifiCloseRsp rsq);
    
    void onStateChanged(boolean isConnect,int flag,int type);



    void onStop();

    void onPause();

    void onResume();

    void onError();

}
