package com.alnora.gsjyg.total.network;

/**
 * A server call's outcome: status 111 with the reply as raw, or 333 when the call failed.
 */
public class IOStatusObject {
    private int status;
    private String raw;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
