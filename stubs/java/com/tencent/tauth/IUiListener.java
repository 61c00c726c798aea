package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's result callback: told how a share that QQ handled ended.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
