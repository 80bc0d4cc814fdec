// Stand-in (stubs/): the licence system and its licence server, which cannot be had; it refuses everything.
package com.galvedor.license;

import com.galvedor.ILog;
import com.galvedor.IWebServiceEngine;
import com.galvedor.license.v2.LicenseDocument;
import com.galvedor.prop.PropFactory;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.SigninResult;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Stand-in for the designer's licence system, whose licence server (accounts, e-mail verification,
 * registration, activation, trials) cannot be had. It always refuses: it is never connected (every
 * listener is told so), every server request is refused when made, it grants no licence document and
 * no trial, so {@link #validate()} answers {@link ValidateReply#NOT_REGISTERED} and the licence gate
 * ends in the registration wizard and then locks. The licensee's details are kept in a map; an
 * offline registration is recorded and grants nothing.
 */
public final class DesignerLicenseSystem implements IDesignerLicenseSystem, IBasicUserInfoDetailNames {
	/** The answer to every request that needs the licence server. */
	static final String REFUSED = "The License Server cannot be reached: this installation is not connected to it.";

	private final Map<String, String> details = Collections.synchronizedMap(new HashMap<>());
	private final Set<ILicenseServerListener> listeners = new CopyOnWriteArraySet<>();
	private final String installationID = UUID.randomUUID().toString();
	private volatile ProfilePicture profilePicture;
	private volatile Map<String, String> offlineRegistration;

	@Override
	public void assignCallback(ILicenseCallback callback) {
	}

	@Override
	public void initialize(PropFactory serverFactory, IWebServiceEngine webServiceEngine, long productID, Class<?> runModeClass, File licenseDirectory) {
		ILog.INFO(getClass(), "License system stand-in: no License Server, this installation stays unregistered");
	}

	@Override
	public void dispose() {
		listeners.clear();
	}

	@Override
	public void preOpen() {
	}

	@Override
	public void preClose() {
	}

	/** A new listener is told at once that there is no connection. */
	@Override
	public void addListener(ILicenseServerListener listener) {
		if (listeners.add(listener))
			listener.onClosed(null);
	}

	@Override
	public void removeListener(ILicenseServerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isLicenseServerConfigured() {
		return false;
	}

	@Override
	public boolean isLicenseServerVerifiable() {
		return false;
	}

	@Override
	public ValidateReply validate() {
		return ValidateReply.NOT_REGISTERED;
	}

	@Override
	public LicenseDocument getLicenseDocument() {
		return null;
	}

	@Override
	public Map<String, String> getDetails() {
		return details;
	}

	@Override
	public void setRecoveryEmail(String recoveryEmail) {
		if (recoveryEmail == null || recoveryEmail.isEmpty())
			details.remove(ADDITIONAL_EMAIL);
		else
			details.put(ADDITIONAL_EMAIL, recoveryEmail);
	}

	@Override
	public String getDeveloperID() {
		return null;
	}

	@Override
	public String getDeveloperGroupID() {
		return null;
	}

	@Override
	public String getAppDeveloperID() {
		return null;
	}

	@Override
	public String getInstallationID() {
		return installationID;
	}

	@Override
	public long[] getValidityPeriod() {
		return new long[2];
	}

	@Override
	public boolean isTrialMode() {
		return false;
	}

	@Override
	public long getTrialStarted() {
		return 0;
	}

	@Override
	public long getTrialDuration() {
		return 0;
	}

	@Override
	public long getTrialExtension() {
		return 0;
	}

	@Override
	public ProfilePicture getProfilePicture() {
		return profilePicture;
	}

	@Override
	public void setProfilePicture(ProfilePicture picture) {
		profilePicture = picture;
	}

	@Override
	public void removeProfilePictures() {
		profilePicture = null;
	}

	@Override
	public String verifyEmailTaken(String email, Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String requestEmailVerification(String email, Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String verifyEmailCode(String email, String code, Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String signUp(String email, String password, Map<String, String> details, Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String signIn(String email, String password, String newPassword, BiFunction<SigninResult, String, ?> callback) {
		return REFUSED;
	}

	/** Nobody is signed in; the licensee's details are dropped. */
	@Override
	public void signOut() {
		details.clear();
	}

	@Override
	public String resetPassword(String email, String code, String newPassword, Function<String, ?> callback) {
		return REFUSED;
	}

	/** Recorded (the last one counts); it grants nothing, validate() stays NOT_REGISTERED. */
	@Override
	public void performOfflineRegistration(Map<String, String> details, Object requester) {
		synchronized (details) {
			offlineRegistration = Collections.unmodifiableMap(new LinkedHashMap<>(details));
		}
		ILog.INFO(getClass(), "Offline registration of {} recorded; without the License Server it grants no license", details.get(EMAIL));
	}

	@Override
	public String registerInstallation(String password, Map<String, String> details, Map<String, String> hardwareIdentifications, Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String activate(Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String extendTrial(Function<String, ?> callback) {
		return REFUSED;
	}

	@Override
	public String releaseInstallation(Function<String, ?> callback) {
		return REFUSED;
	}
}
