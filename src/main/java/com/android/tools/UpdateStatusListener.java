/*
 * Receives each status code handled by UpdateManager.dispatch, after that status's action has run.
 */
package com.android.tools;

public abstract interface UpdateStatusListener {
  public abstract void onStatus(int status);
}
