/*
 * Callback pair: success carries nothing, failure carries an untyped error object.
 */
package com.android.devicecontrol.repository;

public interface IResponse {
    void onSuccess();

    void onError(Object error);
}
