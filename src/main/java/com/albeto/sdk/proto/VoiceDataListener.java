package com.albeto.sdk.proto;

/**
 * voice data listener
 *
 * @param <D> the type of voice data
 */
public interface VoiceDataListener<D> {

    /**
     * when receive voice data callback this method
     *
     * @param data the data
     */
    void receiveVoiceData(D data,long timeStamp);
}
