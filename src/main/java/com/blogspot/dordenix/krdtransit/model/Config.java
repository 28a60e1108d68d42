/*
 * Serializable holder for program settings: the chosen sort order, a first-start flag and the
 * timestamp of the last update. The fields are volatile, so writes from one thread are visible to
 * reads on another.
 */
package com.blogspot.dordenix.krdtransit.model;

import java.io.Serializable;

/**
 * Содержит настройки программы.
 * 
 */
public final class Config implements Serializable {

	private static final long serialVersionUID = -6802584859956441186L;

	volatile SortBy sortBy = null;

	volatile Boolean firstStart = true;

    volatile Long lastUpdateTs = 0L;

	public Config() {
	}

	public Config(SortBy sortBy) {
		this.sortBy = sortBy;
	}

	public SortBy getSortBy() {
		return sortBy;
	}

	public void setSortBy(SortBy sortBy) {
		this.sortBy = sortBy;
	}

	public boolean isFirstStart() {
		// A null flag counts as a first start, so only an explicit false turns it off.
		return firstStart == null || firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

    public Long getLastUpdateTs() {
        return lastUpdateTs;
    }

    public void setLastUpdateTs(Long lastUpdateTs) {
        this.lastUpdateTs = lastUpdateTs;
    }
}
