/*
 * Describes a choice input as read-only properties: a result key, a label, the offered choices, a
 * free-text switch and extras. The nested factory builds instances and arrays without naming a
 * concrete subclass.
 */
package com.android.tools;

import android.os.Bundle;

/**
 * Holder of the ChoiceInput description that ChoiceBundler and RemoteInputConverter convert.
 */
public class RemoteInputCompat {

    public abstract static class ChoiceInput {
        public abstract String getResultKey();

        public abstract CharSequence getLabel();

        public abstract CharSequence[] getChoices();

        public abstract boolean getAllowFreeFormInput();

        public abstract Bundle getExtras();

        public interface ChoiceInputFactory {
            ChoiceInput create(String resultKey, CharSequence label, CharSequence[] choices,
                    boolean allowFreeFormInput, Bundle extras);

            ChoiceInput[] newArray(int size);
        }
    }
}
