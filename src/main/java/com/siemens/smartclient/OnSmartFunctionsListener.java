/*
 * RfbConnection calls some of these methods directly on the thread that runs the protocol, such as
 * the write-access and certificate callbacks. It posts others, such as view updates, keyboard
 * requests and active-user changes, to the main looper, so implementations must expect calls on
 * both threads.
 */
package com.siemens.smartclient;

import android.content.res.Resources;

import java.security.cert.X509Certificate;

/**
 * What RfbConnection tells the screen that shows the session, and asks of it.
 */
public interface OnSmartFunctionsListener {

	/** A panel wants its write-access password before it takes input from this client. */
	void onAuthNeeded();

	void onAuthGranted();

	void onAuthRefused();

	void showKeyboard(boolean status);

	/** The first framebuffer update has arrived. */
	void onConnectionCompleted();

	/** A later framebuffer update has been drawn into the pixels. */
	void updateView();

	void onConnectionClosed();

	boolean liteVersion();

	/**
	 * Checked during the handshake; true makes the connection end with any server that offers no
	 * TLS.
	 */
	boolean shouldEnforceEncryption();

	/** Blocks the connection until the user has accepted or declined the certificate. */
	void verifyCertificate(X509Certificate certificate);

	void setActiveUser(boolean activeUser);

	void setMousePosition(int x, int y);

	Resources getActivityResources();
}
