/*
 * Wraps one DBNetworkUtil network status set at construction. The field is package-private, so
 * code in this package can also change it.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.utils.DBNetworkUtil;

public class EvtNetworkStatusChanged {

	DBNetworkUtil.DBNetworkStatus status;
	
	public EvtNetworkStatusChanged(DBNetworkUtil.DBNetworkStatus status) {
		super();
		this.status = status;
	}

	public DBNetworkUtil.DBNetworkStatus getStatus() {
		return status;
	}
	
	
}
