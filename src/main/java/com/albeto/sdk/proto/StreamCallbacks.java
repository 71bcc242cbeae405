/*
 * Groups the callback types that the stream interfaces mix in. Each setter interface takes the
 * implementing type as C and returns it, so setters can be chained. The data, short-data and
 * original-data setters each take a VoiceDataListener of the data type D.
 */
package com.albeto.sdk.proto;

public interface StreamCallbacks {
    interface ErrorCallback {
        void onError(ProtocolConstants.DataErrorCode errorCode);
    }
    
    interface ErrorCallbackSetter<C> {
        
        C setErrorCallback(ErrorCallback callBack);
        
    }
    
    interface FinishCallback {
        void finish(int commandId);
    }
    
    interface FinishCallbackSetter<C> {
        
        C setFinishCallBack(FinishCallback callBack);
        
    }
    
    interface DataCallbackSetter<C, D> {
        
        C setDataCallback(VoiceDataListener<D> listener);
        
    }
    
    interface ShortDataCallbackSetter<C, D> {
        
        C setShortDataCallback(VoiceDataListener<D> listener);
        
    }
    
    interface OriginalDataCallbackSetter<C, D> {
        
        C setOriginalDataCallBack(VoiceDataListener<D> listener);
        
    }
    
}
