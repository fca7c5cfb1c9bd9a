package com.mivaro.accountmanager.callback;

import org.json.JSONObject;

/**
 * 请求结果的回调
 * 
 */
public interface RequestResultListener {

    /**
     * Gets every parsed answer of an account request, with the request's type (1 login, 2 logout,
     * 3 other).
     */
    void dealWithRequestResult(JSONObject result, int requestType);
}
