/*
 * Connects the inherited Azure Translator client to a per-class workspace property container that
 * holds its subscription key. The no-argument constructor and configure both read the key from
 * that container and pass it to setSubscriptionKey, logging a warning instead of failing when it
 * is rejected. configure first runs AzureKeyDialog, which writes a validated key into the same
 * container, so the re-read picks up the new key.
 */
package com.zaltenex.translate.microsoft;

import com.zaltenex.WorkspaceProperties;
import com.zaltenex.translate.IEditorTranslator;
import com.zaltenex.translate.TranslatorKeySettings;
import com.zaltenex.translate.TranslatorKeys;
import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.widgets.Shell;

/**
 * Editor translator for Azure Cognitive Services Translator, with the subscription key kept in the workspace
 * properties.
 */
public class AzureCognitiveServices extends com.galvedor.translate.microsoft.AzureCognitiveServices implements IEditorTranslator {

	/**
	 * Returns null when the workspace has no container; every caller here checks for that and then
	 * skips key handling.
	 */
	static PropCnr getSettings() {
		return WorkspaceProperties.getPropertyContainer(AzureCognitiveServices.class);
	}

	public AzureCognitiveServices() {
		super();
		PropCnr settings = getSettings();
		if (settings != null) {
			try {
				setSubscriptionKey(TranslatorKeySettings.getKey(settings));
			} catch (Exception e) {
				ILog.WARNING(getClass(), "Azure Cognitive Services is not properly configured: " + e.getMessage());
			}
		}
	}

	/**
	 * Constructs an instance of Microsoft Translator with the specified subscription key.
	 * 
	 * @param subscriptionKey
	 *            the Key.
	 * @throws UnsupportedEncodingException
	 * @throws IllegalArgumentException
	 */
	AzureCognitiveServices(String subscriptionKey) throws UnsupportedEncodingException, IllegalArgumentException {
		// Used by the key dialog to test a typed key without reading or writing workspace
		// settings.
		setSubscriptionKey(subscriptionKey);
	}

	@Override
	public boolean configure(Shell shell) {
		AzureKeyDialog dialog = new AzureKeyDialog(shell);
		if (dialog.showDialog()) {
			PropCnr settings = getSettings();
			if (settings != null) {
				try {
					setSubscriptionKey(TranslatorKeySettings.getKey(settings));
					return true;
				} catch (Exception e) {
					ILog.WARNING(getClass(), "Azure Cognitive Services is not properly configured: " + e.getMessage());
				}
			}
		}
		return false;
	}

	public static void setDemo() {
		PropCnr settings = getSettings();
		if (settings != null) {
			// Only the settings change; an existing instance keeps its old key until it is
			// reconstructed or reconfigured.
			String key = TranslatorKeys.getMicrosoftKey();
			if (key != null) {
				TranslatorKeySettings.setKey(settings, key);
			}
		}
	}

	@Override
	public void deconfigure() {
		super.deconfigure();
		PropCnr settings = getSettings();
		if (settings != null) {
			TranslatorKeySettings.removeKey(settings);
			// Also drops the language list that AzureKeyDialog stores next to the key.
			settings.removeProp2("languages");
		}
	}

}
