package com.alnora.gsjyg.total.network;

/**
 * Gets the IOStatusObject of a server API call.
 */
public interface ServerConnectionReturn {
    void ServerConnectionReturn(Object o);
}
