package com.dortevan.et.bootstrap;

public interface BootstrapListener {
	
	void onAppMessage(String msg);
	
	/**
	 * isTimeout is true after the read timeout, false after a socket error or when the peer closes.
	 */
	void onAppDisconnected(boolean isTimeout);

}
