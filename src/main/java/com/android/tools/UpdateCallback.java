/*
 * Listener handed to each download, told when it starts, its progress, and errors with a code and
 * message.
 */
package com.android.tools;

public  interface UpdateCallback {
  public abstract void onStart();

  public abstract void onProgress(int progress);

  public abstract void onError(int code, String message);
}
