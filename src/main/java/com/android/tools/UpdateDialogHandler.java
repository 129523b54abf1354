/*
 * Empty interface with no methods; UpdateManager keeps a static field of this type.
 */
package com.android.tools;

public interface UpdateDialogHandler {
}
