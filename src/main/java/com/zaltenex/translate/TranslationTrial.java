package com.zaltenex.translate;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Per-translator free-trial bookkeeping, kept in the preference store under keys built from the
 * translator class name.
 */
public final class TranslationTrial {
    private static final Object LOCK  = new Object();

    private TranslationTrial() {
    }

    public static long getFreeTranslations() {
    	return 1000; 
    }

    static String countKey(String className) {
        return "com.zaltenex.translate.translatedCount." + className; //$NON-NLS-1$
    }

    static String demoKey(String className) {
        return "translationDemo." + className; //$NON-NLS-1$
    }

    public static void arm(IPreferenceStore store, String className) {
        String demoKey  = demoKey(className);
        String countKey = countKey(className);
        // The count reset and the flag set happen under the same lock that countCompleted uses, so
        // a count never runs against a half-armed trial.
        synchronized (LOCK) {
            store.setValue(countKey, 0L);
            store.setValue(demoKey, true);
        }
    }

    public static boolean isArmed(IPreferenceStore store, String className) {
        return store.getBoolean(demoKey(className));
    }

    public static long getCount(IPreferenceStore store, String className) {
        return store.getLong(countKey(className));
    }

    /**
     * Counts a completed translation for a translator in trial mode.
     * <p>
     * Increments the per-translator count and, once the free translation
     * limit is reached, disarms the trial for that translator.
     *
     * @return true when this call reached the limit and disarmed the trial.
     */
    public static boolean countCompleted(IPreferenceStore store, String className) {
        String demoKey  = demoKey(className);
        String countKey = countKey(className);
        // Read, increment and write under one lock so concurrent completions lose no counts. With
        // a limit of 1000, the 1000th call returns true and disarms; later calls return false and
        // stop counting.
        synchronized (LOCK) {
            if (!store.getBoolean(demoKey))
                return false;
            long count = store.getLong(countKey);
            ++count;
            store.setValue(countKey, count);
            if (count < getFreeTranslations())
                return false;
            store.setValue(demoKey, false);
            return true;
        }
    }

}
