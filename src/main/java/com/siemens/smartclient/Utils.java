/*
 * Gathers small helpers that the activities call directly: short toasts, Yes/No and fatal-error
 * dialogs, memory figures, dp-to-pixel conversion, the Wi-Fi hardware-address seed, and a readable
 * summary of an X.509 certificate. The methods share no state. Each one takes its context or
 * resources from the caller, except getMacSeed, which reads the application context from
 * AppResources.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.util.TypedValue;
import android.widget.Toast;

import com.siemens.info.AppResources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Small helpers shared by the activities: toasts, standard dialogs, unit conversion and
 * certificate text.
 */
public class Utils {

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Does the same as showToast, with the arguments in the opposite order.
	 */
	public static void openToast(String message, Context context) {
		showToast(context, message);
	}

	/**
	 * The dialog that tells of a lite limit; the caller shows it.
	 */
	public static AlertDialog liteVersionAlert(Context context, int messageId) {
		// Only creates the dialog. The OK button has a null listener, so a click just dismisses
		// the dialog.
		return new AlertDialog.Builder(context)
				.setMessage(messageId)
				.setPositiveButton("OK", null)
				.create();
	}

	public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		// Creates a new MemoryInfo on every call, which the ActivityManager then fills in.
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	public static void showYesNoPrompt(Context context, String title, String message,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		// Shows the dialog at once and returns nothing, so the caller cannot dismiss it later.
		// Dismissal happens through the two listeners or a cancel.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Yes", onYes)
				.setNegativeButton("No", onNo)
				.show();
	}

	/**
	 * The seed of the old password encryption: the hardware address of the device's Wi-Fi.
	 */
	@SuppressWarnings("deprecation")
	public static String getMacSeed() {
		// Takes its context from AppResources instead of from a parameter, so AppResources must
		// already hold a context when this runs.
		WifiManager wifi = (WifiManager) AppResources.getContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static int convertDpToPixel(float dp, Resources resources) {
		// The cast truncates instead of rounding. At a density factor of 1.5, 10 dp gives 15.0 and
		// becomes 15, while 1 dp gives 1.5 and becomes 1.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	/**
	 * A dialog that cannot be dismissed otherwise; its button finishes the activity.
	 */
	public static void showFatalErrorMessage(final Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle("Error")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishing the activity is the only way out, because the dialog cannot be
						// cancelled.
						activity.finish();
					}
				})
				.show();
	}

	/**
	 * Builds a multi-line text of subject, issuer, validity dates and fingerprint. A failure to
	 * encode the certificate is passed up to the caller as CertificateEncodingException.
	 */
	public static String displayStringForCertificate(X509Certificate certificate) throws CertificateEncodingException {
		StringBuilder sb = new StringBuilder();
		sb.append("Subject: ").append(certificate.getSubjectX500Principal().getName()).append("\n\n");
		sb.append("Issuer: ").append(certificate.getIssuerX500Principal().getName()).append("\n\n");
		sb.append("Valid from: ").append(certificate.getNotBefore()).append("\n");
		sb.append("Valid until: ").append(certificate.getNotAfter()).append("\n\n");
		sb.append("SHA-256 fingerprint: ");
		try {
			// Hashes the DER encoding of the certificate, so the result matches a SHA-256
			// fingerprint taken from the same encoded certificate.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
			for (int i = 0; i < digest.length; i++) {
				// With a Byte argument, %02X formats negative values as unsigned. For example, -1
				// becomes "FF".
				sb.append(String.format("%02X", digest[i]));
				// A colon goes between hex pairs but not after the last one. The 32-byte digest
				// gives 32 pairs and 31 colons, for 95 characters.
				if (i < digest.length - 1) {
					sb.append(':');
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// If SHA-256 is unavailable, the fingerprint is a single dash and the rest of the text
			// is kept.
			sb.append('-');
		}
		return sb.toString();
	}
}
