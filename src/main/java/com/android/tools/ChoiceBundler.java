/*
 * Converts RemoteInputCompat.ChoiceInput objects to Bundles and back using five fixed keys, so
 * toBundle and fromBundle must use the same key strings. Rebuilding goes through a
 * ChoiceInputFactory, which supplies each instance and the typed array. A null array maps to null,
 * and an empty array to an empty one.
 */
package com.android.tools;

import android.os.Bundle;

public class ChoiceBundler {
    static Bundle toBundle(RemoteInputCompat.ChoiceInput choice) {
        Bundle b = new Bundle();
        b.putString("resultKey", choice.getResultKey());
        b.putCharSequence("label", choice.getLabel());
        b.putCharSequenceArray("choices", choice.getChoices());
        b.putBoolean("allowFreeFormInput", choice.getAllowFreeFormInput());
        b.putBundle("extras", choice.getExtras());
        return b;
    }

    /**
     * Keys missing from the bundle come back as null, and allowFreeFormInput comes back as false,
     * following Bundle's getter defaults.
     */
    static RemoteInputCompat.ChoiceInput fromBundle(Bundle b, RemoteInputCompat.ChoiceInput.ChoiceInputFactory factory) {
        return factory.create(b.getString("resultKey"), b.getCharSequence("label"),
                b.getCharSequenceArray("choices"), b.getBoolean("allowFreeFormInput"),
                b.getBundle("extras"));
    }

    /**
     * Every element must be non-null, because toBundle calls its getters directly.
     */
    public static Bundle[] toBundles(RemoteInputCompat.ChoiceInput[] choices) {
        if (choices == null) {
            return null;
        }
        Bundle[] bundles = new Bundle[choices.length];
        for (int i = 0; i < choices.length; i++) {
            bundles[i] = toBundle(choices[i]);
        }
        return bundles;
    }

    public static RemoteInputCompat.ChoiceInput[] fromBundles(Bundle[] bundles, RemoteInputCompat.ChoiceInput.ChoiceInputFactory factory) {
        if (bundles == null) {
            return null;
        }
        // The factory creates the array, so the element type is the one the factory chooses.
        RemoteInputCompat.ChoiceInput[] choices = factory.newArray(bundles.length);
        for (int i = 0; i < bundles.length; i++) {
            choices[i] = fromBundle(bundles[i], factory);
        }
        return choices;
    }
}
