/*
 * Finds a peer's configuration inputs: the profile file and the relay and rendezvous seed lists.
 * Each is looked up in the working directory first and then in a home directory. Seed locations
 * come from system properties when these are set; otherwise local seed files are tried unless the
 * useDefaultSeedUrl property is "true", and built-in seed URLs are the last fallback. The home
 * directory methods read environment values through Env and fall back on the working directory.
 * Every member is static, so the class holds no per-instance state.
 */
package com.caltavel.jxta;

import com.caltavel.util.Env;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class PeerProfile {

	/**
	 * The Class object is cached in peerProfileClass on first use; loadClass turns a
	 * ClassNotFoundException into NoClassDefFoundError, so class initialization fails instead of
	 * logging with a null category.
	 */
	private static final Logger LOG = Logger.getLogger(PeerProfile.peerProfileClass == null
			? (PeerProfile.peerProfileClass = loadClass("com.caltavel.jxta.PeerProfile")) : PeerProfile.peerProfileClass);

	public static String INFRA_BASE = "CALTAVEL_ROOT_GROUP";
	public static String INFRA_SEED = "net for Caltavel";
	public static String INFRA_NAME = "caltavelNetGroup";
	public static String INFRA_DESC = "Caltavel Infrastructure Group";
	public static String PROPERTY_FILE_NAME = "properties.xml";

	protected static String jxtaProfileName = "jxta_profile.xml";
	protected static String localRelaySeedFileName = "relays";
	protected static String localRendezVousSeedFileName = "rdvs";
	protected static String defaultRelaySeedsUrl = "http://seeds.example/jxta/seeds/relays";
	protected static String defaultRdvSeedsUrl = "http://seeds.example/jxta/seeds/rdvs";
	private static String jxtaHome;
	private static String jxtaHomeDir;
	static Class peerProfileClass;

	/**
	 * Returns null when the profile exists in neither the working directory nor getJxtaHomeDir(),
	 * so callers must handle null.
	 */
	public static File getJxtaProfile() {
		File jxtaProfile = new File(System.getProperty("user.dir"), jxtaProfileName);
		if (jxtaProfile.exists()) {
			return jxtaProfile;
		}

		jxtaProfile = new File(getJxtaHomeDir(), jxtaProfileName);
		if (jxtaProfile.exists()) {
			return jxtaProfile;
		}

		return null;
	}

	/**
	 * Precedence is the relaySeedUrl property, then a "relays" file in user.dir, then one in the
	 * home dir, then the built-in default. For example, with no properties set and the file only
	 * in the home dir, that file's URI is returned. Null comes back only after a URI string fails
	 * to parse and is logged.
	 */
	public static URI getRelayURI() {
		try {
			String relaySeedUrl = System.getProperty("relaySeedUrl");
			if (relaySeedUrl == null) {
				// Setting useDefaultSeedUrl to "true" skips both file checks and goes straight to
				// the default seed URI.
				if (!"true".equals(System.getProperty("useDefaultSeedUrl"))) {
					File localRelayFile = new File(System.getProperty("user.dir"), localRelaySeedFileName);
					if (localRelayFile.exists()) {
						return localRelayFile.toURI();
					}
					localRelayFile = new File(getJxtaHomeDir(), localRelaySeedFileName);
					LOG.info(new StringBuffer().append("localRelayFile=").append(localRelayFile).toString());
					if (localRelayFile.exists()) {
						return localRelayFile.toURI();
					}
				}
				return new URI(defaultRelaySeedsUrl);
			}
			return new URI(relaySeedUrl);
		} catch (URISyntaxException e) {
			LOG.error("", e);
		}
		return null;
	}

	/**
	 * Same precedence as getRelayURI, but with the rdvSeedUrl property and the "rdvs" file, and
	 * without logging the home-dir path.
	 */
	public static URI getRendezVousURI() {
		try {
			String rdvSeedUrl = System.getProperty("rdvSeedUrl");
			if (rdvSeedUrl == null) {
				if (!"true".equals(System.getProperty("useDefaultSeedUrl"))) {
					File localRendezVousFile = new File(System.getProperty("user.dir"), localRendezVousSeedFileName);
					if (localRendezVousFile.exists()) {
						return localRendezVousFile.toURI();
					}
					localRendezVousFile = new File(getJxtaHomeDir(), localRendezVousSeedFileName);
					if (localRendezVousFile.exists()) {
						return localRendezVousFile.toURI();
					}
				}
				return new URI(defaultRdvSeedsUrl);
			}
			return new URI(rdvSeedUrl);
		} catch (URISyntaxException e) {
			LOG.error("", e);
		}
		return null;
	}

	/**
	 * A non-null jxtaHomeDir field wins; otherwise JXTA_HOME_DIR from Env is used. Any exception
	 * from that lookup is logged and falls through to user.dir itself.
	 */
	public static File getJxtaHomeDir() {
		if (jxtaHomeDir == null) {
			try {
				String envJxtHomeDir = Env.get("JXTA_HOME_DIR");
				if (envJxtHomeDir != null) {
					return new File(envJxtHomeDir);
				}
			} catch (Exception e) {
				LOG.error("", e);
			}
		} else {
			return new File(jxtaHomeDir);
		}

		return new File(System.getProperty("user.dir"));
	}

	/**
	 * Mirrors getJxtaHomeDir with JXTA_HOME, but its fallback is the "jxta" subdirectory of
	 * user.dir rather than user.dir itself.
	 */
	public static File getJxtaHome() {
		if (jxtaHome == null) {
			try {
				String envJxtHome = Env.get("JXTA_HOME");
				if (envJxtHome != null) {
					return new File(envJxtHome);
				}
			} catch (Exception e) {
				LOG.error("", e);
			}
		} else {
			return new File(jxtaHome);
		}

		return new File(System.getProperty("user.dir"), "jxta");
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
