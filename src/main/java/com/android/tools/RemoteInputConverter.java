package com.android.tools;

import android.app.RemoteInput;

/**
 * Converts between platform RemoteInput objects and their ChoiceInput descriptions.
 */
public class RemoteInputConverter {

    /**
     * Builds one platform RemoteInput per entry, in the same order. A null array gives null, and
     * an empty array gives an empty one.
     */
    public static RemoteInput[] toRemoteInputs(RemoteInputSpec.ChoiceInput[] srcArray) {
        if (srcArray == null) {
            return null;
        }

        RemoteInput[] remoteInputs = new RemoteInput[srcArray.length];
        for (int i = 0; i < srcArray.length; i++) {
            RemoteInputSpec.ChoiceInput choiceInput = srcArray[i];
            remoteInputs[i] = new RemoteInput.Builder(choiceInput.getResultKey())
                    .setLabel(choiceInput.getLabel())
                    .setChoices(choiceInput.getChoices())
                    .setAllowFreeFormInput(choiceInput.getAllowFreeFormInput())
                    .addExtras(choiceInput.getExtras())
                    .build();
        }

        return remoteInputs;
    }

    /**
     * This is the reverse of toRemoteInputs. The factory supplies both the array and the element
     * type, so the caller decides the concrete ChoiceInput type.
     */
    public static RemoteInputSpec.ChoiceInput[] fromRemoteInputs(
            RemoteInput[] srcArray, RemoteInputSpec.ChoiceInput.Factory factory) {
        if (srcArray == null) {
            return null;
        }

        RemoteInputSpec.ChoiceInput[] compatArray = factory.newArray(srcArray.length);
        for (int i = 0; i < srcArray.length; i++) {
            RemoteInput remoteInput = srcArray[i];
            compatArray[i] = factory.create(remoteInput.getResultKey(), remoteInput.getLabel(),
                    remoteInput.getChoices(), remoteInput.getAllowFreeFormInput(),
                    remoteInput.getExtras());
        }
        return compatArray;
    }

}
