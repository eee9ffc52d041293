/*
 * Callback that receives one result object, such as GetAllDataAsyncTask's MainActivityDataReturn.
 */
package com.alnora.gsjyg.total.network;

public interface ServerConnectionReturn2 {
    void ServerConnectionReturn2(Object o);
}
