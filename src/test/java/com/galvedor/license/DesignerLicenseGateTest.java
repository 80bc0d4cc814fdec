/*
 * Tests DesignerLicenseGate, which turns a validation reply plus facts about registration, license
 * server and trial into an Action. Every invalid or missing reply gives LOCK. Facts.of takes the
 * reply, the license document, and whether an app developer ID is known. It also takes whether a
 * license server is configured and verifiable, the trial start, duration and extension, and the
 * current time. decide adds two flags, passed here as afterDialog and expired. A fixed NOW keeps
 * the trial arithmetic independent of the clock.
 */
package com.galvedor.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.SystemConfig;
import com.galvedor.license.DesignerLicenseGate.Action;
import com.galvedor.license.DesignerLicenseGate.Facts;
import com.galvedor.license.v2.LicenseDocument;
import com.galvedor.license.v2.LicenseState;

import org.junit.jupiter.api.Test;

class DesignerLicenseGateTest {
	/**
	 * Milliseconds per day, and the fixed instant used as the current time.
	 */
	private static final long DAY = 86_400_000L, NOW = 1_750_000_000_000L;

	/** The facts as SetupWizard.collectFacts reads them. */
	private static Facts facts(IDesignerLicenseSystem ls) {
		LicenseDocument document = ls.getLicenseDocument();
		ValidateReply reply = ls.validate();
		assertSame(document, ls.getLicenseDocument(), "collectFacts loops unless the document stays the same");
		return Facts.of(reply, document, ls.getAppDeveloperID() != null, ls.isLicenseServerConfigured(), ls.isLicenseServerVerifiable(),
				ls.getTrialStarted(), ls.getTrialDuration(), ls.getTrialExtension(), NOW);
	}

	private static Action decide(ValidateReply reply, boolean afterDialog, boolean expired) {
		// A configured and verifiable server with no document, no developer ID and no trial, so
		// only the reply and the two flags vary.
		return DesignerLicenseGate.decide(Facts.of(reply, null, false, true, true, 0, 0, 0, NOW), afterDialog, expired).action();
	}

	private static Action trial(long daysLeft, boolean afterDialog) {
		// The trial started one day before NOW and runs 30 days plus an extension of (daysLeft -
		// 29) days, so it ends daysLeft days after NOW. For daysLeft 20 that is 30 - 9 = 21 days
		// from a start one day back.
		return DesignerLicenseGate.decide(Facts.of(ValidateReply.VALID_TRIAL, null, false, true, true, NOW - DAY, 30 * DAY, daysLeft * DAY - 29 * DAY, NOW),
				afterDialog, false).action();
	}

	@Test
	void standInStartEndsInWizardThenLock() throws Exception {
		LicenseSystem loader = LicenseSystem.getInstance();
		loader.prepare(this);
		// Every fact in this test comes from the implementation the loader returns for the
		// designer interface.
		IDesignerLicenseSystem ls = (IDesignerLicenseSystem) loader.getInstanceImplementation(loader, IDesignerLicenseSystem.class);
		assertTrue(DesignerLicenseGate.isEnforcing());
		assertTrue(DesignerLicenseGate.applies(true, SystemConfig.isDevelopmentMode, SystemConfig.VERSION_BUILD, "org.eclipse.ui.ide.workbench", ls.isLicenseServerConfigured()));
		// A fresh installation goes to the setup wizard first.
		assertEquals(Action.WIZARD, DesignerLicenseGate.decide(facts(ls), false, false).action());

		ls.getDetails().put("IZS-Email", "a@b.cc");
		// An offline registration with only an email does not register the installation: after the
		// dialog the gate locks, and it still describes the installation as not registered.
		ls.performOfflineRegistration(ls.getDetails(), null);
		assertEquals(Action.LOCK, DesignerLicenseGate.decide(facts(ls), true, false).action());
		// A canceled registration also locks.
		assertEquals(Action.LOCK, DesignerLicenseGate.lockOrWarn("Registration was canceled").action());
		assertEquals("This installation is not registered", DesignerLicenseGate.describe(facts(ls)));
	}

	@Test
	void noStartIsExempt() {
		// With the first two arguments true the gate applies, even for the JUnit runtime
		// application id.
		assertTrue(DesignerLicenseGate.applies(true, true, "1.0.0.202501010000", "org.eclipse.pde.junit.runtime.coretestapplication", false));
		// With the first two arguments false it does not apply.
		assertFalse(DesignerLicenseGate.applies(false, false, "1.0.0", null, false));
	}

	@Test
	void licensedStartsProceed() {
		assertEquals(Action.PROCEED, decide(ValidateReply.VALID, false, false));
		// A valid offline registration still shows a banner, and a pending activation shows a
		// warning.
		assertEquals(Action.BANNER, decide(ValidateReply.REGISTERED_VALID_OFFLINE, false, false));
		assertEquals(Action.WARN, decide(ValidateReply.VALID_ACTIVATION_REQUIRED, false, false));
		// Twenty days of trial left give a note, three days a banner.
		assertEquals(Action.NOTE, trial(20, false));
		assertEquals(Action.BANNER, trial(3, false));
	}

	@Test
	void unregisteredStartsRegisterFirstThenLock() {
		assertEquals(Action.WIZARD, decide(ValidateReply.NOT_REGISTERED, false, false));
		assertEquals(Action.WIZARD, decide(ValidateReply.TRAIL_EXPIRED, false, false));
		// An ended trial goes to the wizard on the first check and locks once the dialog has run.
		assertEquals(Action.WIZARD, trial(0, false));
		assertEquals(Action.LOCK, trial(0, true));
		assertEquals(Action.LOCK, decide(ValidateReply.LICENSEE_MISSING, true, false));
		Facts known = Facts.of(ValidateReply.NOT_REGISTERED, null, true, true, true, 0, 0, 0, NOW);
		// With an app developer ID known, an unregistered start is offered registration instead of
		// the wizard, then locks after the dialog.
		assertEquals(Action.OFFER, DesignerLicenseGate.decide(known, false, false).action());
		assertEquals(Action.LOCK, DesignerLicenseGate.decide(known, true, false).action());
	}

	@Test
	void waitsOnlyWhileAnAnswerCanCome() {
		// No reply yet means waiting, unless waiting has expired.
		assertEquals(Action.WAIT, decide(ValidateReply.NOT_INITIALIZED, false, false));
		assertEquals(Action.LOCK, decide(ValidateReply.NOT_INITIALIZED, false, true));
		// An unverifiable reply keeps waiting even after the dialog while a configured server
		// could still answer.
		assertEquals(Action.WAIT, decide(ValidateReply.NOT_VERIFIABLE, true, false));
		assertEquals(Action.LOCK, decide(ValidateReply.NOT_VERIFIABLE, false, true));
		Facts noServer = Facts.of(ValidateReply.NOT_VERIFIABLE, null, false, false, false, 0, 0, 0, NOW);
		// With no license server configured or verifiable, no answer can come, so the gate locks
		// at once.
		assertEquals(Action.LOCK, DesignerLicenseGate.decide(noServer, false, false).action());
	}

	@Test
	void invalidLicensesLock() {
		// String.valueOf puts the failing reply in the message, including "null".
		for (ValidateReply r : new ValidateReply[] { ValidateReply.ACTIVATION_PERIOD_EXHAUSTED, ValidateReply.REVOKED, ValidateReply.EXPIRED,
				ValidateReply.AFTER_VALIDITY_PERIOD, ValidateReply.BEFORE_VALIDITY_PERIOD, ValidateReply.DEACTIVATED, ValidateReply.BROKEN, null })
			assertEquals(Action.LOCK, decide(r, false, false), String.valueOf(r));
	}

	@Test
	void releaseNeedsConnectionAndLiveLicense() {
		// Release needs the first argument true and a license that is ACTIVE or ISSUED; RELEASED
		// or no state refuses it.
		assertTrue(DesignerLicenseGate.isReleasable(true, LicenseState.ACTIVE));
		assertTrue(DesignerLicenseGate.isReleasable(true, LicenseState.ISSUED));
		assertFalse(DesignerLicenseGate.isReleasable(false, LicenseState.ACTIVE));
		assertFalse(DesignerLicenseGate.isReleasable(true, LicenseState.RELEASED));
		assertFalse(DesignerLicenseGate.isReleasable(true, null));
	}
}
