package com.galvedor.license;

import com.galvedor.ILog;
import com.galvedor.license.v2.LicenseDocument;
import com.galvedor.license.v2.LicenseState;

/**
 * The licence gate of the designer: from the licence system's facts it decides what a start does.
 * The licence is enforced: a start without a valid licence, trial or offline registration first gets
 * the registration wizard (or the offer to register), and is locked when that did not help.
 */
public final class DesignerLicenseGate {
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** From this many days before the end of a trial, every start shows a reminder. */
	private static final long TRIAL_REMINDER_DAYS = 7;

	/** What a start does. */
	public enum Action {
		/** Ask again a little later (the licence system is still starting or connecting). */
		WAIT,
		/** Proceed; the message is logged only. */
		NOTE,
		/** Proceed, showing the message discreetly. */
		BANNER,
		/** Proceed, showing the message as a warning. */
		WARN,
		/** Ask whether to register now, then decide again. */
		OFFER,
		/** Open the registration wizard, then decide again. */
		WIZARD,
		/** Disable the designer, for the reason in the message. */
		LOCK,
		/** Proceed. */
		PROCEED
	}

	/** The action and its message (null for none). */
	public record Decision(Action action, String message) {
	}

	/**
	 * The state behind a decision, read from the licence system at one moment ({@code now}, in
	 * milliseconds like the trial times).
	 */
	public record Facts(ValidateReply reply, LicenseDocument document, boolean hasAppDeveloperID, boolean serverConfigured,
			boolean serverVerifiable, long trialStarted, long trialDuration, long trialExtension, long now) {

		public static Facts of(ValidateReply reply, LicenseDocument document, boolean hasAppDeveloperID, boolean serverConfigured,
				boolean serverVerifiable, long trialStarted, long trialDuration, long trialExtension, long now) {
			return new Facts(reply != null ? reply : ValidateReply.BROKEN, document, hasAppDeveloperID, serverConfigured,
					serverVerifiable, trialStarted, trialDuration, trialExtension, now);
		}

		/** @return the whole days left of the trial, rounded up; 0 or less once it has ended */
		long trialDaysLeft() {
			long left = trialStarted + trialDuration + trialExtension - now;
			return left > 0 ? (left + DAY - 1) / DAY : 0;
		}
	}

	private DesignerLicenseGate() {
	}

	/** @return true: the licence is enforced, a start without licence ends locked */
	public static boolean isEnforcing() {
		return true;
	}

	/**
	 * Whether the gate runs for this start: for every start that has a licence system. No development
	 * mode, build, application or missing server configuration exempts a start; they are logged.
	 */
	public static boolean applies(boolean hasLicenseSystem, boolean developmentMode, String versionBuild, String application, boolean licenseServerConfigured) {
		ILog.FINE(DesignerLicenseGate.class, "License gate for {} {} (development mode {}, license server configured {}): {}",
				application, versionBuild, developmentMode, licenseServerConfigured, hasLicenseSystem ? "applies" : "no license system");
		return hasLicenseSystem;
	}

	/**
	 * @param afterDialog true once the registration wizard or the offer has been shown in this start
	 * @param expired true when waiting is no longer allowed
	 */
	public static Decision decide(Facts facts, boolean afterDialog, boolean expired) {
		ValidateReply reply = facts.reply();
		switch (reply) {
		case VALID:
			return new Decision(Action.PROCEED, null);
		case VALID_TRIAL:
			long days = facts.trialDaysLeft();
			if (days <= 0)
				return unregistered(facts, afterDialog, "The trial period has ended");
			String left = "The trial period ends in " + days + (days == 1 ? " day" : " days");
			return days > TRIAL_REMINDER_DAYS ? new Decision(Action.NOTE, left + ".")
					: new Decision(Action.BANNER, left + ": please register this installation.");
		case REGISTERED_VALID_OFFLINE:
			return new Decision(Action.BANNER, "This installation is registered offline: connect to the License Server to complete the registration.");
		case VALID_ACTIVATION_REQUIRED:
			return new Decision(Action.WARN, "The license of this installation must be activated: press \"Activate\" on the licensee page.");
		case NOT_INITIALIZED:
			return expired ? new Decision(Action.LOCK, "The license system did not start") : new Decision(Action.WAIT, null);
		case NOT_VERIFIABLE:
			// Worth waiting only while a server that can verify the license may still answer.
			return !expired && facts.serverConfigured() && facts.serverVerifiable() ? new Decision(Action.WAIT, null)
					: new Decision(Action.LOCK, "The license of this installation cannot be verified");
		case NOT_REGISTERED:
		case LICENSEE_MISSING:
		case TRAIL_EXPIRED:
			return unregistered(facts, afterDialog, text(reply));
		default:
			return new Decision(Action.LOCK, text(reply));
		}
	}

	/** Registration first; once it was offered or shown, the start is locked. */
	private static Decision unregistered(Facts facts, boolean afterDialog, String reason) {
		if (afterDialog)
			return new Decision(Action.LOCK, reason);
		return new Decision(facts.hasAppDeveloperID() ? Action.OFFER : Action.WIZARD, reason);
	}

	/** The decision for a start that ended with the reason given (a failed or canceled registration). */
	public static Decision lockOrWarn(String status) {
		return new Decision(isEnforcing() ? Action.LOCK : Action.WARN, status);
	}

	/** @return the licence state for the licensee page */
	public static String describe(Facts facts) {
		ValidateReply reply = facts.reply();
		LicenseDocument document = facts.document();
		String account = document != null && document.getAccountName() != null ? " (" + document.getAccountName() + ")" : "";
		if (reply == ValidateReply.VALID_TRIAL && facts.trialStarted() > 0)
			return "Trial, " + Math.max(0, facts.trialDaysLeft()) + " days left" + account;
		return text(reply) + account;
	}

	private static String text(ValidateReply reply) {
		return switch (reply) {
		case VALID -> "Valid";
		case VALID_TRIAL -> "Trial";
		case VALID_ACTIVATION_REQUIRED -> "Valid, activation required";
		case ACTIVATION_PERIOD_EXHAUSTED -> "The activation period is exhausted, the license must be activated";
		case NOT_REGISTERED -> "This installation is not registered";
		case REGISTERED_VALID_OFFLINE -> "Registered offline";
		case TRAIL_EXPIRED -> "The trial period has ended";
		case REVOKED -> "The license has been revoked";
		case EXPIRED -> "The license has expired";
		case AFTER_VALIDITY_PERIOD -> "The license validity period has ended";
		case BEFORE_VALIDITY_PERIOD -> "The license validity period has not started";
		case DEACTIVATED -> "This installation has been deactivated";
		case NOT_VERIFIABLE -> "The license cannot be verified";
		case NOT_INITIALIZED -> "The license system is starting";
		case LICENSEE_MISSING -> "The license has no licensee";
		case BROKEN -> "The license data is damaged";
		};
	}

	/** @return true when this installation can be released: connected, with an issued or active licence */
	public static boolean isReleasable(boolean connected, LicenseState state) {
		return connected && (state == LicenseState.ISSUED || state == LicenseState.ACTIVE);
	}

	/** @return the question asked before releasing the installation from the licence of the account (null if unknown) */
	public static String releaseQuestion(String accountName) {
		return "Do you wish to release this installation from the license"
				+ (accountName != null ? " of \"" + accountName + "\"" : "") + "?\n\n"
				+ "The license can then be used on another installation, and here the zalteNex functions are disabled from the next "
				+ "start until this installation is registered again.";
	}

	/** @return the message shown when the installation has been released */
	public static String releasedMessage() {
		return "This installation has been released from its license. The zalteNex functions are disabled from the next start "
				+ "until it is registered again.";
	}
}
