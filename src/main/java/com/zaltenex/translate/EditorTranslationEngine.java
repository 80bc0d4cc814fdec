/*
 * Extends the translation engine with translators whose class names come from a comma-separated
 * preference, and runs a free trial for them. initialize must run first: on the first start it
 * arms the trial for both imported translator classes and selects them, then constructs the
 * engine. The constructor loads the translators and computes a ready-state message. Accepting the
 * configuration dialog reloads the translators, while resetting the translators or expiring the
 * trial deconfigures them. Requests use the first translator that handles a language pair, and
 * each new queue is told whether that translator is still in its trial.
 */
package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.zaltenex.translate.google.GoogleTranslate;
import com.zaltenex.translate.microsoft.AzureCognitiveServices;
import com.galvedor.ILog;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.translate.TranslationQueue;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class EditorTranslationEngine extends TranslationEngine {
    /**
     * Preference key holding translator class names separated by commas; an empty value leaves no
     * translators.
     */
    public final static String TRANSLATORS_KEY = "com.zaltenex.translators"; //$NON-NLS-1$

    /**
     * Set only from loadTranslators, which always returns an array, so this is never null after
     * construction.
     */
    private IEditorTranslator [] translators;
    private boolean      anyReady;
    private boolean      hasWarnings;
    /**
     * Null when at least one translator is ready; otherwise a message saying why none is.
     */
    private String       readyState;

    public static void initialize() {
        Activator activator = Activator.getInstance();
        if (activator != null) {
            IPreferenceStore store = activator.getPreferenceStore();
            // First time started, set translators to use the free trial
            if (!store.getBoolean("com.zaltenex.translators.translationStart")) { //$NON-NLS-1$
                store.setValue("com.zaltenex.translators.translationStart", true); //$NON-NLS-1$
                AzureCognitiveServices.setDemo();
                // Arming sets this translator's count to zero and its trial flag to true.
                TranslationTrial.arm(store, AzureCognitiveServices.class.getName());
                GoogleTranslate.setDemo();
                TranslationTrial.arm(store, GoogleTranslate.class.getName());
                store.setValue("com.zaltenex.translators.demo", true); //$NON-NLS-1$
                // Both class names become the active list, joined by a comma as loadTranslators
                // expects.
                store.setValue(TRANSLATORS_KEY, AzureCognitiveServices.class.getName() + ',' + GoogleTranslate.class.getName());
            }

            // The armed flag makes this run once per store: in demo mode every listed translator
            // is re-armed, which resets its count to zero, and empty names are skipped.
            if (!store.getBoolean("com.zaltenex.translators.armed")) { //$NON-NLS-1$
                if (store.getBoolean("com.zaltenex.translators.demo")) //$NON-NLS-1$
                    for (String className : store.getString(TRANSLATORS_KEY).split(",")) //$NON-NLS-1$
                        if (!className.isEmpty())
                            TranslationTrial.arm(store, className);

                store.setValue("com.zaltenex.translators.armed", true); //$NON-NLS-1$
            }
            new EditorTranslationEngine();
        }
    }

    static void resetTrial() {
        Activator activator = Activator.getInstance();
        if (activator != null) {
            IPreferenceStore store = activator.getPreferenceStore();
            // Clearing translationStart makes initialize re-arm both imported translators and
            // select them again.
            store.setValue("com.zaltenex.translators.translationStart", false); //$NON-NLS-1$
            initialize();
        }
    }

    static void disableTranslators() {
        Activator activator = Activator.getInstance();
        if (activator != null) {
            IPreferenceStore store = activator.getPreferenceStore();
            // An empty list makes the next loadTranslators call return no translators.
            store.setValue(TRANSLATORS_KEY, ""); //$NON-NLS-1$
            store.setValue("com.zaltenex.translators.demo", false); //$NON-NLS-1$
        }

        // Runs even without an activator and deconfigures every existing queue.
        for (TranslationQueue queue : TranslationEngine.getInstance().getQueues())
            queue.deconfigure();
    }

    static void resetTranslators() {
        disableTranslators();

        TranslationEngine instance = TranslationEngine.getInstance();
        // Only an engine of this class holds translators to deconfigure; the ready state is then
        // recomputed from what remains.
        if (instance instanceof EditorTranslationEngine) {
            EditorTranslationEngine engine = (EditorTranslationEngine) instance;
            for (IEditorTranslator translator : engine.translators)
                translator.deconfigure();
            engine.updateReadyState();
            engine.clearLanguageQueue();
        }
    }

    static void expireTrial() {
        resetTranslators();

        // The message quotes the limit from TranslationTrial, which is 1000 translations per
        // translator.
        Activator.messageBoxAsync("Translation Engines Trial", //$NON-NLS-1$
                                  "The first " + TranslationTrial.getFreeTranslations() + " free translations have been used.\n\nTo keep on using automatic translation, configure the translation engines with your own key.", //$NON-NLS-1$ //$NON-NLS-2$
                                  SWT.ICON_INFORMATION | SWT.OK);
    }

    static IEditorTranslator createTranslator(String className) throws InstantiationException,
                                                                       IllegalAccessException,
                                                                       ClassNotFoundException,
                                                                       IllegalArgumentException,
                                                                       InvocationTargetException,
                                                                       NoSuchMethodException,
                                                                       SecurityException
    {
        // The class needs a no-argument constructor and must implement IEditorTranslator;
        // otherwise a reflection exception or a ClassCastException reaches the caller.
        Class<?> clazz = Class.forName(className);
        return (IEditorTranslator) clazz.getDeclaredConstructor().newInstance();
    }

    /**
     * Casts the global engine, so it throws ClassCastException if that engine is of another class.
     */
    public static void configure(Shell shell) {
        ((EditorTranslationEngine) TranslationEngine.getInstance()).applyConfiguration(shell);
    }

    static IEditorTranslator [] loadTranslators() {
        ArrayList<IEditorTranslator> translators = new ArrayList<>();
        Activator activator = Activator.getInstance();
        if (activator != null) {
            IPreferenceStore store = activator.getPreferenceStore();
            String translatorNames = store.getString(TRANSLATORS_KEY);
            if (translatorNames != null && !translatorNames.isEmpty()) {
                // Names are not trimmed, so 'a, b' looks up ' b'. Each failure is logged and
                // skipped, so one bad name doesn't drop the others.
                for (String className : translatorNames.split(",")) { //$NON-NLS-1$
                    try {
                        translators.add(createTranslator(className));
                    } catch (Exception e) {
                        ILog.WARNING(EditorTranslationEngine.class, "Failed creating translator " + className, e); //$NON-NLS-1$
                    }
                }
            }
        }
        // Empty, never null, when there is no activator or no names.
        return translators.toArray(new IEditorTranslator[translators.size()]);
    }

    private EditorTranslationEngine() {
        super(true);
        translators = loadTranslators();
        // The ready state is computed at once, so getReadyState is meaningful right after
        // construction.
        updateReadyState();
    }

    private void applyConfiguration(Shell shell) {
        TranslatorConfigDialog dialog = new TranslatorConfigDialog(shell);
        // Translators are reloaded only when open returns true.
        if (dialog.open()) {
            translators = loadTranslators();
            updateReadyState();
            clearLanguageQueue();
        }
    }

    /**
     * A translator whose state is null counts as ready. E.g. one ready and one failing translator
     * give a warning message, but readyState stays null because one ready translator is enough.
     * Supported languages are refreshed only for ready translators.
     */
    private void updateReadyState() {
        String message;
        if (translators.length == 0) {
            message = "Translation engine is not configured"; //$NON-NLS-1$
            readyState = message;
            anyReady = false;
            hasWarnings = false;
        } else {
            anyReady = false;
            hasWarnings = false;

            String list = ""; //$NON-NLS-1$
            for (IEditorTranslator translator : translators) {
                // This local shadows the field, which is set only after the loop.
                String readyState = translator.getReadyState();
                if (readyState == null) {
                    readyState = "Ready"; //$NON-NLS-1$
                    anyReady = true;
                    translator.updateSupportedLanguages();
                } else
                    hasWarnings = true;
                if (!list.isEmpty())
                    list += ", "; //$NON-NLS-1$
                list += translator.getName() + " is " + readyState; //$NON-NLS-1$
            }
            if (hasWarnings) {
                message = "Translation engine loaded, warning: " + list; //$NON-NLS-1$
                readyState = anyReady ? null : message;
            } else {
                message = "Translation engine ready: " + list; //$NON-NLS-1$
                readyState = null;
            }
        }
        // Logged as a warning whenever no translator is ready, including when none is configured.
        if (!anyReady)
            ILog.WARNING(getClass(), message);
        else
            ILog.INFO(getClass(), message);
    }

    @Override
    protected TranslationQueue newTranslationQueue(String sourceLanguage, String targetLanguage, ITranslator translator) {
        Activator activator = Activator.getInstance();
        // Trial state is looked up by the translator's class name, matching the keys armed in
        // initialize.
        boolean demo = activator != null && TranslationTrial.isArmed(activator.getPreferenceStore(), translator.getClass().getName());
        // Codes are mapped to the translator's own codes when it knows them, and unknown codes
        // pass through unchanged. A null source language stays null.
        String translatorTargetLanguage = translator.getLanguageCode(targetLanguage);
        if (translatorTargetLanguage != null)
            targetLanguage = translatorTargetLanguage;
        if (sourceLanguage != null) {
            String translatorSourceLanguage = translator.getLanguageCode(sourceLanguage);
            if (translatorSourceLanguage != null)
                sourceLanguage = translatorSourceLanguage;
        }
        return new AsyncTranslationQueue(sourceLanguage, targetLanguage, translator, demo);
    }

    @Override
    public ITranslator getTranslator(String sourceLanguage, String targetLanguage) {
        // The order of the preference list sets priority: the first translator able to handle the
        // pair wins.
        for (IEditorTranslator translator : translators)
            if (translator.canTranslate(sourceLanguage, targetLanguage))
                return translator;
        return null;
    }

    public String getReadyState() {
        return readyState;
    }

    @Override
    public boolean isLanguageHandled(String language) {
        for (IEditorTranslator translator : translators)
            if (translator.isLanguageHandled(language))
                return true;
        return false;
    }

    @Override
    public Proxy getProxy(URL url) {
        Activator activator = Activator.getInstance();
        // Without an activator, connections go direct.
        return activator != null ? activator.getProxy(url) : Proxy.NO_PROXY;
    }

    @Override
    public void configureProxy(HttpURLConnection connection) {
        Activator activator = Activator.getInstance();
        if (activator != null)
            activator.configureProxy(connection);
    }
}
