/*
 * Generic result callback for an operation: success delivers typed data with a code, and failure
 * delivers an error object, a code and a message.
 */
package com.bradavan.dtcloud.push;

public interface DTIOperateCallback<T> {

    void onSuccess(T data, int code);

    void onFail(Object error, int code, String msg);
}
