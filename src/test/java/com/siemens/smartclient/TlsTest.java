/*
 * Runs two local VNC servers for the class: one offering only X509Vnc with a certificate made
 * through openssl, and one without encryption. Sessions are opened against them through
 * VncSessionTest. Intents are retargeted to FullBuild.Session or FullBuild.Editor for the full
 * build, and left on the lite classes to check the lite refusals. withValues rewrites a session
 * intent's connection values to enforce encryption or to preload a stored certificate. Sessions
 * are closed after every test and the servers when the class ends.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.siemens.smartclient_us_lite.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/** VeNCrypt against Xtigervnc with X509Vnc and a certificate made at run time. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {

	/**
	 * tls draws green and plain blue, so a pixel tells which server is showing.
	 */
	private static VncServer tls, plain;
	/**
	 * serverCert is the certificate tls presents. otherCert is never served; stored in a profile,
	 * it differs from what the server presents.
	 */
	private static X509Certificate serverCert, otherCert;
	private final VncSessionTest sessions = new VncSessionTest();

	private static X509Certificate makeCertificate(File dir, String name) throws Exception {
		// Makes a self-signed certificate with subject CN=name and an unencrypted RSA key, written
		// to dir as name.pem and name.key. openssl must be on the PATH.
		Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
				"-keyout", new File(dir, name + ".key").getPath(), "-out", new File(dir, name + ".pem").getPath(),
				"-days", "30", "-subj", "/CN=" + name).redirectErrorStream(true).start();
		// Reading the output to the end before waitFor keeps the child from blocking on a full
		// pipe.
		p.getInputStream().readAllBytes();
		p.waitFor();
		try (FileInputStream in = new FileInputStream(new File(dir, name + ".pem"))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// All four files go into one temporary directory; tls is given panel.pem and panel.key.
		File dir = java.nio.file.Files.createTempDirectory("certs").toFile();
		serverCert = makeCertificate(dir, "panel");
		otherCert = makeCertificate(dir, "other");
		tls = VncServer.start("secret", "#00ff00", "-SecurityTypes", "X509Vnc",
				"-X509Cert", new File(dir, "panel.pem").getPath(), "-X509Key", new File(dir, "panel.key").getPath());
		plain = VncServer.start("secret", "#0000ff");
	}

	@AfterClass
	public static void stopServers() {
		tls.close();
		plain.close();
	}

	@After
	public void closeSessions() {
		sessions.closeSessions();
	}

	private static Intent full(Intent intent) {
		// Through FullBuild.Session the TLS server is used after the certificate prompt. On the
		// plain VncCanvasActivity the lite build refuses it.
		return intent.setClass(app(), FullBuild.Session.class);
	}

	/**
	 * The same rebuild as openWithLayout in PanelTest: it loads the values with the intent's key
	 * and IV, sets enforcement and adds the certificate's DER encoding when one is given.
	 */
	private static Intent withValues(Intent intent, boolean enforce, X509Certificate stored) throws Exception {
		ContentValues cv = intent.getParcelableExtra("android.androidVNC.CONNECTION");
		EncryptedConnectionBean bean = new EncryptedConnectionBean(intent.getByteArrayExtra("android.androidVNC.encryptionKey"), cv.getAsByteArray("IV"));
		bean.copyFrom(cv);
		bean.setEnforceEncryption(enforce);
		if (stored != null) {
			bean.setCertificate(stored.getEncoded());
		}
		return intent.putExtra("android.androidVNC.CONNECTION", bean.getValues());
	}

	@Test
	public void anAcceptedCertificateIsKeptAndAskedForAgainOnlyWhenItChanges() throws Exception {
		VncCanvasActivity session = sessions.start(full(VncSessionTest.sessionIntent(tls.port, "secret")));
		// The first connection prompts with the certificate's subject.
		AlertDialog ask = VncSessionTest.awaitDialog();
		assertEquals("Server certificate", shadowOf(ask).getTitle().toString());
		assertTrue(shadowOf(ask).getMessage().toString().contains("CN=panel"));
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// Waits up to 100 × 50 ms = 5 s for the first frame.
		for (int i = 0; i < 100 && session.vncCanvas.getDrawable() == null; i++) {
			settle(50);
		}
		assertEquals(0xff00ff00, VncSessionTest.shownPixel(session, 10, 10));
		session.findViewById(R.id.buttonDisconnect).performClick();
		// Disconnecting asks for confirmation, and accepting it ends the session. By then the
		// accepted certificate is in the stored profile, equal to the server's DER bytes.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		ArrayList<EncryptedConnectionBean> list = profiles(session.getEncryptionKey());
		assertArrayEquals(serverCert.getEncoded(), list.get(0).getCertificate());

		// A new session from the stored values shows the screen without a certificate prompt.
		Intent again = full(new Intent(app(), VncCanvasActivity.class));
		again.putExtras(VncSessionTest.sessionIntent(tls.port, "secret"));
		again.putExtra("android.androidVNC.CONNECTION", list.get(0).getValues());
		VncCanvasActivity second = sessions.open(again);
		assertNotNull(second.vncCanvas.getDrawable());
		assertEquals(View.VISIBLE, second.vncCanvas.getVisibility());

		// A profile holding otherCert meets serverCert, and the prompt warns of a different
		// certificate.
		sessions.start(full(withValues(VncSessionTest.sessionIntent(tls.port, "secret"), false, otherCert)));
		assertTrue(shadowOf(VncSessionTest.awaitDialog()).getMessage().toString().startsWith("The server presents a different certificate"));
	}

	@Test
	public void aDeclinedCertificateClosesTheConnection() throws Exception {
		VncCanvasActivity session = sessions.start(full(VncSessionTest.sessionIntent(tls.port, "secret")));
		// Declining the prompt finishes the activity and leaves getMaintainConnection false.
		press(VncSessionTest.awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
		settle(100);
		assertTrue(session.isFinishing());
		assertFalse(session.rfbConnection.getMaintainConnection());
	}

	@Test
	public void enforcedEncryptionRefusesAPlainServer() throws Exception {
		// With encryption enforced, a server offering none is refused with a message.
		sessions.start(withValues(VncSessionTest.sessionIntent(plain.port, "secret"), true, null));
		assertEquals("The server offers no encrypted connection", shadowOf(VncSessionTest.awaitDialog()).getMessage().toString());
	}

	@Test
	public void theLiteBuildRefusesTls() throws Exception {
		// Without full() the lite session meets the TLS server and refuses it. The dialog's
		// positive button finishes the activity.
		VncCanvasActivity session = sessions.start(VncSessionTest.sessionIntent(tls.port, "secret"));
		AlertDialog lite = VncSessionTest.awaitDialog();
		assertEquals("Encrypted connections are not part of the lite version.", shadowOf(lite).getMessage().toString());
		press(lite, AlertDialog.BUTTON_POSITIVE);
		assertTrue(session.isFinishing());
	}

	@Test
	public void theEditorShowsAndResetsTheCertificate() throws Exception {
		// The session intent with serverCert stored supplies the key and values for the editor,
		// along with an empty app password.
		Intent session = withValues(VncSessionTest.sessionIntent(tls.port, "secret"), false, serverCert);
		Intent edit = new Intent(app(), FullBuild.Editor.class);
		edit.putExtra("android.androidVNC.appPASSWORD", "");
		edit.putExtra("android.androidVNC.encryptionKey", session.getByteArrayExtra("android.androidVNC.encryptionKey"));
		edit.putExtra("android.androidVNC.CONNECTION", (ContentValues) session.getParcelableExtra("android.androidVNC.CONNECTION"));
		EditConnectionActivity editor = Robolectric.buildActivity(FullBuild.Editor.class, edit).setup().get();
		editor.findViewById(R.id.showCertificate).performClick();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("CN=panel"));
		// Reset removes the stored certificate, so showing it again reports none.
		editor.findViewById(R.id.resetCertificate).performClick();
		editor.findViewById(R.id.showCertificate).performClick();
		assertEquals("No certificate stored", shadowOf(dialog()).getMessage().toString());

		// The lite build hides both buttons.
		EditConnectionActivity lite = Robolectric.buildActivity(EditConnectionActivity.class, edit).setup().get();
		// The lite editor, built from the same intent, hides both certificate buttons.
		assertEquals(View.GONE, lite.findViewById(R.id.showCertificate).getVisibility());
		assertEquals(View.GONE, lite.findViewById(R.id.resetCertificate).getVisibility());
	}
}
