package com.welriren.impl.load;

public interface ImageLoadCallback {

    void onLoaded(Object result);

    void onFailed();
}
