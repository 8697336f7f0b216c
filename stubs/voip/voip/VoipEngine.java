package voip;

/**
 * Stand-in for the VoIP engine (SIP signalling, media and the audio device), which is not rebuilt
 * here: it only keeps the registration it is given and its log level.
 */
public class VoipEngine {
	private static final VoipEngine sInstance = new VoipEngine();

	private int mLogLevel;
	private String mRegistration;

	public static VoipEngine getInstance() {
		return sInstance;
	}

	public synchronized void setLogLevel(int level) {
		mLogLevel = level;
	}

	public synchronized int getLogLevel() {
		return mLogLevel;
	}

	/** Registers user:password at host; the registration is user@host. */
	public synchronized void register(String user, String password, String host) {
		mRegistration = user + "@" + host;
	}

	public synchronized String getRegistration() {
		return mRegistration;
	}
}
