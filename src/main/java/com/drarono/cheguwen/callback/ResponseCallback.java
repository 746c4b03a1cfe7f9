/*
 * Single callback that receives a parsed result and an error message.
 */
package com.drarono.cheguwen.callback;

/**
 * 响应接口
 */
public interface ResponseCallback<T> {

	void onResponse(T data, String errMsg);
}
