package com.novell.nds.dirxml.engine.act;

import com.novell.act.ActCredentialHandle;
import com.novell.nds.dirxml.engine.StatusLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * The activation check of the engine and its drivers.
 *
 * A driver or the engine is activated only by a valid credential for its
 * product: each check reads the credentials installed on the server from the
 * activation library and has the library validate them. Without one, the driver
 * (the engine) runs in evaluation mode, which ends EVALUATION_PERIOD after its
 * first check; from then on its state is NOT_ACTIVATED and the caller shuts it
 * down. The start of each evaluation is kept in EVALUATION_FILE, beside the
 * engine's work queues, and read back at every check, so a new start of the
 * engine does not begin a new evaluation.
 */
public abstract class DirXMLAct
{
	/** State: not activated, or the evaluation has expired */
	public static final int NOT_ACTIVATED = 0;
	/** State: running in evaluation mode until the expiration */
	public static final int EVALUATION = 1;
	/** State: activated by a valid credential */
	public static final int ACTIVATED = 2;

	/** The length of an evaluation: 90 days */
	private static final long EVALUATION_PERIOD = 90L * 24L * 60L * 60L * 1000L;

	/** The product and version a credential must hold to activate the engine */
	private static final String ENGINE_PRODUCT = "engine";
	/**
	 * A valid credential holding the engine at this version or later activates it.
	 */
	private static final int ENGINE_VERSION = 1;

	/** The platform a credential component must name (or leave empty) to match */
	public static final String platformString = "java";

	/** Start of the evaluation of each driver (entry ID) and of the engine ("engine"), in ms */
	public static final String EVALUATION_FILE = "dxact.properties";

	/**
	 * The result of an activation check.
	 */
	public static class ActivationState
	{
		private int state;
		private Date expiration;

		ActivationState(int state, Date expiration)
		{
			this.state = state;
			this.expiration = expiration;
		}

		/**
		 * @return NOT_ACTIVATED, EVALUATION or ACTIVATED
		 */
		public int getState()
		{
			return state;
		}

		/**
		 * @return when the state ends, null if it does not end
		 */
		public Date getExpiration()
		{
			return expiration;
		}
	}

	/**
	 * Checks the activation of a driver.
	 *
	 * @param entryID the entry ID of the driver
	 * @param idString the identity the driver reported, may be null
	 * @param idVersion the version the driver reported
	 */
	public static synchronized ActivationState checkDriverActivation(long entryID, String idString, int idVersion)
	{
		// A valid credential wins over any recorded evaluation, even an expired one.
		if (hasValidCredential(idString, idVersion)) {
			return new ActivationState(ACTIVATED, null);
		}
		// Each driver has its own evaluation, keyed by its entry ID as text. Both checks are
		// synchronized on the class, so the read and the write of EVALUATION_FILE by two checks
		// cannot interleave.
		return evaluationState(String.valueOf(entryID));
	}

	/**
	 * Checks the activation of the engine.
	 */
	public static synchronized ActivationState checkEngineActivation()
	{
		if (hasValidCredential(ENGINE_PRODUCT, ENGINE_VERSION)) {
			return new ActivationState(ACTIVATED, null);
		}
		return evaluationState(ENGINE_PRODUCT);
	}

	/**
	 * @return the latest expiration an evaluation begun now can have
	 */
	public static Date getMaxEvaluationExpiration()
	{
		// Measured from now, not from any recorded start.
		return new Date(System.currentTimeMillis() + EVALUATION_PERIOD);
	}

	/**
	 * Reads the credentials installed on the server, has the activation library
	 * validate each and looks for the product in the valid ones.
	 *
	 * @return whether a valid credential holds the product at reqVersion or later
	 */
	private static boolean hasValidCredential(String product, int reqVersion)
	{
		// With no installed credentials the loop never runs and the check falls back to
		// evaluation.
		byte[][] installed = ActCredentialHandle.getInstalledCredentials();
		for (int i = 0; i < installed.length; i++) {
			Credential credential = new Credential(installed[i]);
			ActCredentialHandle handle = new ActCredentialHandle(installed[i]);
			credential.setCredentialHandle(handle);
			// Components are added only when the library reports the credential VALID. An invalid
			// credential is still asked checkForProduct, but it holds no components.
			credential.setValid(handle.validate() == ActCredentialHandle.VALID);
			if (credential.isValid()) {
				String[] components = handle.getComponents();
				for (int j = 0; j < components.length; j++) {
					credential.addComponent(components[j]);
				}
			}
			if (credential.checkForProduct(product, reqVersion)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * EVALUATION until the expiration of the evaluation recorded under the key,
	 * begun and recorded now if there is none, NOT_ACTIVATED from then on, or when
	 * the record cannot be read (9111) or written (9104).
	 */
	private static ActivationState evaluationState(String key)
	{
		// A relative path, so it resolves against the working directory of the process.
		File file = new File(EVALUATION_FILE);
		Properties starts = new Properties();
		String recorded;
		long start;
		try {
			// A missing file counts as an empty one: every key starts its evaluation now.
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				try {
					starts.load(in);
				} finally {
					in.close();
				}
			}
			recorded = starts.getProperty(key);
			// A recorded value that is not a number throws here and ends in NOT_ACTIVATED with
			// error 9111.
			start = recorded == null ? System.currentTimeMillis() : Long.parseLong(recorded);
		} catch (Exception e) {
			StatusLog.logError(9111, e);
			return new ActivationState(NOT_ACTIVATED, null);
		}
		// Only a new start is written back. An existing record is never moved forward.
		if (recorded == null) {
			starts.setProperty(key, String.valueOf(start));
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					// The whole set is rewritten, keeping the starts of the other keys.
					starts.store(out, null);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				StatusLog.logError(9104, e);
				return new ActivationState(NOT_ACTIVATED, null);
			}
		}
		Date expiration = new Date(start + EVALUATION_PERIOD);
		// The evaluation expires at the expiration instant itself. For example, a start of 0
		// expires at 7,776,000,000 ms, which is 90 days.
		if (expiration.getTime() <= System.currentTimeMillis()) {
			return new ActivationState(NOT_ACTIVATED, expiration);
		}
		return new ActivationState(EVALUATION, expiration);
	}
}
