/*
 * Lets a caller show and hide its own dialog around a request.
 */
package com.mivaro.accountmanager.callback;

/**
 * 自定义对话框的回调: shown in place of the request's own progress dialog.
 * 
 */
public interface DialogCallback {

    void onCustomDialogShow();

    void onCustomDialogDismiss();
}
