/*
 * Result of a home-list download, fixed at construction: STATUS_OK or STATUS_FAILED, plus the
 * tours parsed, which may be empty or partial on failure.
 */
package com.alnora.gsjyg.total.fragment;

import java.util.List;

/**
 * The home list as the data server sent it.
 */
public class MainActivityDataReturn {
    public static final int STATUS_OK = 1;
    public static final int STATUS_FAILED = 0;

    private final int status;
    private final List<Object> lists;

    public MainActivityDataReturn(int status, List<Object> lists) {
        this.status = status;
        this.lists = lists;
    }

    public int getStatus() {
        return status;
    }

    public List<Object> getLists() {
        return lists;
    }
}
