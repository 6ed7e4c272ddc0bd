package com.dortevan.et.bootstrap;

public interface BootstrapListener {
	
	void onAppMessage(String msg);
	
	/**
	 * isTimeout is true after the read timeout, false after a socket error.
	 */
	void onAppDisconnected(boolean isTimeout);

}
