package com.android.devicecontrol.repository;

import com.brimevia.services.newapiretrofit.models.Error;

/**
 * IRepositoryResponse must be implemented by any class that wish to receive data.
 * An instance of it is passed as a callback to the repository operations.
 */
public interface IRepositoryResponse {
    /**
     * a callback that will be called if the request was successful
     */
    void onSuccess(Object result);

    /**
     * a callback that will be called if the request failed
     */
    void onError(Error error);
}
