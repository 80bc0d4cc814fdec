/*
 * Checks the free translation trial, counted per translator key in a preference store. arm starts
 * the count for one key. countCompleted adds one completed translation and returns true only when
 * the count reaches getFreeTranslations, which also disarms that key.
 */
package com.zaltenex.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

class TranslationTrialTest {
    private static final String GOOGLE = "com.zaltenex.translate.google.GoogleTranslate", AZURE = "com.zaltenex.translate.microsoft.AzureCognitiveServices";

    @Test
    void trialStopsAtItsLimitPerTranslator() {
        PreferenceStore store = new PreferenceStore();
        // Before arm, countCompleted counts nothing and returns false.
        assertFalse(TranslationTrial.countCompleted(store, GOOGLE), "not armed: nothing counted");
        assertEquals(0, TranslationTrial.getCount(store, GOOGLE));

        TranslationTrial.arm(store, GOOGLE);
        TranslationTrial.arm(store, AZURE);
        // The loop runs getFreeTranslations() - 1 times, so the next call is the last free one:
        // with 10 free, nine calls return false and the tenth returns true.
        for (long i = 1; i < TranslationTrial.getFreeTranslations(); i++)
            assertFalse(TranslationTrial.countCompleted(store, GOOGLE));
        assertTrue(TranslationTrial.isArmed(store, GOOGLE));
        assertTrue(TranslationTrial.countCompleted(store, GOOGLE), "the last free translation ends the trial");
        assertFalse(TranslationTrial.isArmed(store, GOOGLE));
        // Once disarmed, a further call returns false and the count stays at the limit.
        assertFalse(TranslationTrial.countCompleted(store, GOOGLE), "ends once");
        assertEquals(TranslationTrial.getFreeTranslations(), TranslationTrial.getCount(store, GOOGLE));

        assertTrue(TranslationTrial.isArmed(store, AZURE), "the other translator keeps its own count");
        assertFalse(TranslationTrial.countCompleted(store, AZURE));
        assertEquals(1, TranslationTrial.getCount(store, AZURE));
    }
}
