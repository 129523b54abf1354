/*
 * Empty interface with no methods; ConfigStore keeps a field of this type.
 */
package com.android.tools;

public interface ConfigSource {
}
