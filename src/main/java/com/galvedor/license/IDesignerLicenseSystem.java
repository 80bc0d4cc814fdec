package com.galvedor.license;

import com.galvedor.IWebServiceEngine;
import com.galvedor.license.v2.LicenseDocument;
import com.galvedor.prop.PropFactory;
import com.galvedor.user.SigninResult;

import java.io.File;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The licence system of the designer: the licence of this installation, the licensee's account on
 * the licence server and the requests made to that server.
 * <p>
 * Requests to the server are asynchronous: the method returns null when the request was sent, or the
 * reason it could not be sent; the callback later gets null on success or the reason of the failure
 * (its return value is ignored). Callbacks and listener calls may come on any thread.
 */
public interface IDesignerLicenseSystem {

	/** Sets the product's side of the licence system. */
	void assignCallback(ILicenseCallback callback);

	/**
	 * Starts the licence system.
	 * @param serverFactory the property factory of the server model
	 * @param webServiceEngine the product's outgoing connection settings (proxies)
	 * @param productID the product the licence is for
	 * @param runModeClass the class holding the run mode of the product
	 * @param licenseDirectory the directory the licence system keeps its files in
	 */
	void initialize(PropFactory serverFactory, IWebServiceEngine webServiceEngine, long productID, Class<?> runModeClass, File licenseDirectory) throws Exception;

	/** Stops the licence system. */
	void dispose();

	/** A licence user interface opens (the system may connect or refresh). */
	void preOpen();

	/** The licence user interface opened by preOpen closes. */
	void preClose();

	void addListener(ILicenseServerListener listener);

	void removeListener(ILicenseServerListener listener);

	/** @return true while connected to the licence server */
	boolean isConnected();

	/** @return true when a licence server is configured */
	boolean isLicenseServerConfigured();

	/** @return true when the licence server's answers can be verified */
	boolean isLicenseServerVerifiable();

	/** @return the validation of this installation's licence */
	ValidateReply validate();

	/** @return the licence document of this installation (the same object until it changes), or null */
	LicenseDocument getLicenseDocument();

	/** @return the licensee's details by name ({@link com.galvedor.user.IBasicUserInfoDetailNames}), a map the caller may change */
	Map<String, String> getDetails();

	/** Sets the licensee's recovery e-mail (null for none). */
	void setRecoveryEmail(String recoveryEmail);

	/** @return the developer ID of the signed-in licensee, or null */
	String getDeveloperID();

	/** @return the developer group ID of the licensee, or null */
	String getDeveloperGroupID();

	/** @return the app developer ID of the licensee, or null */
	String getAppDeveloperID();

	/** @return the ID of this installation */
	String getInstallationID();

	/** @return the licence's validity period {from, to} in milliseconds, 0 for no bound */
	long[] getValidityPeriod();

	boolean isTrialMode();

	/** @return the start of the trial in milliseconds, 0 when no trial was started */
	long getTrialStarted();

	/** @return the length of the trial in milliseconds */
	long getTrialDuration();

	/** @return the extension of the trial in milliseconds */
	long getTrialExtension();

	/** @return the licensee's profile picture, or null */
	ProfilePicture getProfilePicture();

	void setProfilePicture(ProfilePicture picture);

	/** Removes the licensee's profile pictures. */
	void removeProfilePictures();

	/** Asks whether an e-mail is taken: the callback gets null when it is free. */
	String verifyEmailTaken(String email, Function<String, ?> callback);

	/** Asks the server to mail a verification code to the e-mail. */
	String requestEmailVerification(String email, Function<String, ?> callback);

	/** Checks the verification code mailed to the e-mail. */
	String verifyEmailCode(String email, String code, Function<String, ?> callback);

	/** Creates the licensee's account. */
	String signUp(String email, String password, Map<String, String> details, Function<String, ?> callback);

	/**
	 * Signs in, changing the password when newPassword is not null; the callback gets the result and
	 * the reason of a failure (or null).
	 */
	String signIn(String email, String password, String newPassword, BiFunction<SigninResult, String, ?> callback);

	/** Signs the licensee out. */
	void signOut();

	/** Sets a new password with the code mailed by requestEmailVerification. */
	String resetPassword(String email, String code, String newPassword, Function<String, ?> callback);

	/**
	 * Registers this installation offline: the details are kept until the licence server can be
	 * reached.
	 * @param requester the user interface asking
	 */
	void performOfflineRegistration(Map<String, String> details, Object requester);

	/** Registers this installation, identified by its hardware, for the signed-in licensee. */
	String registerInstallation(String password, Map<String, String> details, Map<String, String> hardwareIdentifications, Function<String, ?> callback);

	/** Activates the licence of this installation; returns "" when it is already active. */
	String activate(Function<String, ?> callback);

	/** Extends the trial. */
	String extendTrial(Function<String, ?> callback);

	/** Releases this installation from its licence. */
	String releaseInstallation(Function<String, ?> callback);
}
