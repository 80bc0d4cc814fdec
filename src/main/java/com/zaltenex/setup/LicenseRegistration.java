package com.zaltenex.setup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The online registration of this installation for the signed-in licensee, run when the setup
 * wizard finishes: the licensee's details and the hardware identifications go to the licence
 * system, and the registration waits for its answer, for the connection to close or for a timeout.
 */
final class LicenseRegistration {
	private static final long TIMEOUT_SECONDS = 120;
	private final SetupWizard wizard;
	private final String password;
	private final Map<String, String> details;
	private final CountDownLatch ended = new CountDownLatch(1);
	private volatile boolean answered, canceled;
	private volatile String failure;

	LicenseRegistration(SetupWizard wizard, String password, Map<String, String> details) {
		this.wizard = wizard;
		this.password = password;
		this.details = details;
	}

	/** @return 1 when registered, else 0 with the reason set as the feedback's return code */
	int register(UIFeedBack<String> feedBack) {
		Map<String, String> hardware;
		synchronized (wizard.hardwareIdentifications) {
			hardware = new HashMap<>(wizard.hardwareIdentifications);
		}
		String error = wizard.licenseSystem.registerInstallation(password, details, hardware, reply -> {
			failure = reply;
			answered = true;
			ended.countDown();
			return null;
		});
		if (error != null) {
			feedBack.setReturnCode(error);
			return 0;
		}
		feedBack.updateFeedBack("Waiting for the License Server...");
		try {
			ended.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!answered)
			failure = canceled ? "The connection to the License Server was closed" : "The License Server did not answer";
		if (failure != null) {
			feedBack.setReturnCode(failure);
			return 0;
		}
		return 1;
	}

	/** Ends a waiting registration: the connection to the License Server has closed. */
	void cancel() {
		canceled = true;
		ended.countDown();
	}
}
