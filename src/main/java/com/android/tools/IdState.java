/*
 * Pairs a map of current IdRecords, keyed by id, with a list of IdChanges. Both getters return the
 * live collections, so callers change the state in place.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved state of the id trackers: the current record per key and the change history.
 */
public class IdState {
    private Map<String, IdRecord> records = new HashMap<>();
    private List<IdChange> changes = new ArrayList<>();

    public Map<String, IdRecord> getRecords() {
        return records;
    }

    public List<IdChange> getChanges() {
        return changes;
    }
}
