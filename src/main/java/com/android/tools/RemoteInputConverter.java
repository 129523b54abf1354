/*
 * Converts arrays between the platform's RemoteInput and RemoteInputCompat.ChoiceInput, copying
 * result key, label, choices, free-form flag and extras field by field. Both directions keep
 * length and order, and a null array maps to null.
 */
package com.android.tools;

import android.app.RemoteInput;

/**
 * Converts between platform RemoteInput objects and their ChoiceInput descriptions.
 */
public class RemoteInputConverter {

    public static RemoteInput[] toRemoteInputs(RemoteInputCompat.ChoiceInput[] srcArray) {
        if (srcArray == null) {
            return null;
        }

        // Each element is rebuilt through RemoteInput.Builder keyed by its result key; an empty
        // input yields an empty array.
        RemoteInput[] remoteInputs = new RemoteInput[srcArray.length];
        for (int i = 0; i < srcArray.length; i++) {
            RemoteInputCompat.ChoiceInput choiceInput = srcArray[i];
            remoteInputs[i] = new RemoteInput.Builder(choiceInput.getResultKey())
                    .setLabel(choiceInput.getLabel())
                    .setChoices(choiceInput.getChoices())
                    .setAllowFreeFormInput(choiceInput.getAllowFreeFormInput())
                    .addExtras(choiceInput.getExtras())
                    .build();
        }

        return remoteInputs;
    }

    public static RemoteInputCompat.ChoiceInput[] fromRemoteInputs(
            RemoteInput[] srcArray, RemoteInputCompat.ChoiceInput.ChoiceInputFactory factory) {
        if (srcArray == null) {
            return null;
        }

        // The factory creates both the array and each element, so the concrete ChoiceInput type
        // comes from the caller.
        RemoteInputCompat.ChoiceInput[] compatArray = factory.newArray(srcArray.length);
        for (int i = 0; i < srcArray.length; i++) {
            RemoteInput remoteInput = srcArray[i];
            compatArray[i] = factory.create(remoteInput.getResultKey(), remoteInput.getLabel(),
                    remoteInput.getChoices(), remoteInput.getAllowFreeFormInput(),
                    remoteInput.getExtras());
        }
        return compatArray;
    }

}
