package com.garretor.jxta.config;

import com.garretor.jxta.presence.PresenceData;
import com.garretor.jxta.presence.PresenceDataJDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Exposes the configuration data used by the application.<br>
 * It's the bridge between property and gui.
 * 
 */
public class AppConfig {
	private static final Logger LOG = Logger.getLogger(AppConfig.class
			.getName());

	/**
	 * Null when the system property is unset, in which case both the input and output streams fail
	 * to open.
	 */
	protected final String PRESENCE_FILE_PATH = System
			.getProperty("JXTA_PRESENCE_DATA");

	private PresenceData presenceData = null;

	public AppConfig() {
		config();
	}

	/**
	 * Configuration steps: - Show signup dialog - User follows and hits ok or
	 * cancel
	 */
	public void config() {
		Properties prop = null;
		InputStream in = null;
		FileOutputStream out = null;

		// check if the file already exists, otherwise call setup form
		try {
			in = new FileInputStream(PRESENCE_FILE_PATH);
		} catch (Exception ez) {
			// open the properties file for output (setup)
			try {
				System.out.println("initializing property file");

				presenceData = new PresenceData();
				PresenceDataJDialog dialog = new PresenceDataJDialog(
						null, presenceData);
				dialog.setVisible(true);
				if (dialog.isOk()) {
					presenceData = dialog.getData();

					// will save it just the first time; a cancelled signup leaves no file, so the
					// next start asks again
					out = new FileOutputStream(PRESENCE_FILE_PATH);
					out.write(("presence=" + presenceData).getBytes());

					out.close();
				} else {
					LOG.error("Cannot continue because signup aborted");
					System.exit(-1);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// After first-time setup the file is not read back; presenceData already holds the
			// dialog's result.
			return;
		}

		System.out.println("reading property file");

		if (in != null) {
			// load the properties
			try {
				prop = new Properties();
				prop.load(in);
				in.close();
			} catch (IOException e) {
				LOG.error("Error reading " + PRESENCE_FILE_PATH);
				return;
			}
			// The stored value is whatever PresenceData's toString produced when first written, so
			// that format and this constructor must stay in step; a missing key passes null.
			presenceData = new PresenceData(prop.getProperty(
					"presence", null));
			// This flag is set only when the file is read; on the first-run path the method
			// returns before reaching it.
			System.setProperty("net.jxta.impl.IPUtils.localOnly", "true");
		} else {
			LOG.debug(PRESENCE_FILE_PATH + " cannot be found");
		}
	}

	public PresenceData getPresenceData() {
		return presenceData;
	}

	public void setPresenceData(PresenceData presenceData) {
		this.presenceData = presenceData;
	}
}
