/*
 * Tracks one device identifier over time: subclasses supply fetchId, and refresh compares the
 * sanitized value with the stored record. When the value differs, refresh updates the record,
 * bumps its change count and appends an IdChange. The history drops its oldest entry once it grows
 * past ten. restore seeds the record and the matching changes from a saved IdState, and
 * isUnderLimit reports whether the record has changed at most twenty times.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class HistoryTracker {
  private final String key;
  private IdRecord record;
  private List<IdChange> history;
  private final int MAX_HISTORY = 10;
  private final int MAX_COUNT = 20;

  public HistoryTracker(String key) {
    this.key = key;
  }

  private boolean recordIfChanged() {
    boolean changed = false;
    IdRecord current = this.record;
    int oldCount;
    if (current == null) {
      oldCount = 0;
    } else {
      oldCount = current.getCount();
    }
    String oldValue;
    if (current == null) {
      oldValue = null;
    } else {
      oldValue = current.getValue();
    }
    String newValue = sanitize(fetchId());
    // A null value (missing, blank, "0" or any casing of "unknown") or an unchanged value leaves
    // the record and history untouched, and the method returns false.
    if ((newValue == null) || (newValue.equals(oldValue))) {
      return changed;
    }
    if (current == null) {
      current = new IdRecord();
    }
    current.setValue(newValue);
    current.setTimestamp(System.currentTimeMillis());
    // The count carries over from the previous record, so the first value ever seen gives a count
    // of 1.
    current.setCount(oldCount + 1);
    IdChange change = new IdChange();
    change.setKey(this.key);
    change.setNewValue(newValue);
    change.setOldValue(oldValue);
    change.setTimestamp(current.getTimestamp());

    if (this.history == null) {
      this.history = new ArrayList(2);
    }
    this.history.add(change);

    // keep only the most recent changes
    if (this.history.size() > MAX_HISTORY) {
      // Each call adds one entry, so removing the head trims the list back after the eleventh
      // change: that change pushes the size to 11 and drops the first entry.
      this.history.remove(0);
    }
    this.record = current;
    changed = true;

    return changed;
  }

  public abstract String fetchId();

  public IdRecord getRecord() {
    return this.record;
  }

  public String sanitize(String value) {
    String result = null;
    if (value == null) {
      return result;
    }
    value = value.trim();
    if ((value.length() == 0) || ("0".equals(value))) {
      return result;
    }
    if ("unknown".equals(value.toLowerCase(Locale.US))) {
      return result;
    }
    result = value;
    return result;
  }

  public List<IdChange> getHistory() {
    return this.history;
  }

  public void restore(IdState state) {
    // The record becomes null if the state has no entry for this key. Matching changes are
    // appended to any existing history, with no trimming to MAX_HISTORY.
    this.record = state.getRecords().get(this.key);
    List<IdChange> changes = state.getChanges();
    if ((changes != null) && (changes.size() > 0)) {
      if (this.history == null) {
        this.history = new ArrayList();
      }
      Iterator<IdChange> iterator = changes.iterator();
      while (iterator.hasNext()) {
        IdChange change = iterator.next();
        if (this.key.equals(change.key)) {
          this.history.add(change);
        }
      }
    }
  }


  public void setHistory(List<IdChange> history) {
    this.history = history;
  }

  public String getKey() {
    return this.key;
  }

  public boolean refresh() {
    return this.recordIfChanged();
  }

  public boolean isUnderLimit() {
    boolean underLimit = true;
    int count = 0;
    if (this.record != null) {
      count = this.record.getCount();
    }
    // A count of exactly 20 still passes; 21 or more fails.
    if (count > MAX_COUNT) {
      underLimit = false;
    }
    return underLimit;
  }
}
