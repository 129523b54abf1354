/*
 * Stores and reads reading-background presets in the brightness_presets table of the database that
 * ReaderDao.db opens. save writes a whole list inside one transaction, and getPresets reads every
 * row back into BrightnessPreset objects ordered by id. Both use the shared singleton, whose
 * context getInstance refreshes on every call.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The brightness_presets table of reading backgrounds; the first launch fills it.
 */
public class BrightnessPresetStore {
    private static BrightnessPresetStore instance;
    private Context context;

    /**
     * Creates the singleton on first use and stores the application context on every call, so the
     * instance never keeps a caller's activity alive.
     */
    public static BrightnessPresetStore getInstance(Context context) {
        if (instance == null) {
            instance = new BrightnessPresetStore();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void save(List<BrightnessPreset> presets) {
        SQLiteDatabase db = ReaderDao.db(context);
        db.beginTransaction();
        try {
            for (BrightnessPreset preset : presets) {
                ContentValues v = new ContentValues();
                v.put("id", preset.getId());
                v.put("name", preset.getName());
                v.put("type", preset.getType());
                v.put("bg_image", preset.getBgImage());
                v.put("text_color", preset.getTextColor());
                v.put("title_text_color", preset.getTitleColor());
                v.put("create_time", preset.getCreateTime());
                // insertOrThrow throws on a constraint failure such as a duplicate id;
                // setTransactionSuccessful is then skipped and endTransaction rolls back every row
                // written so far, so a list is saved whole or not at all.
                db.insertOrThrow("brightness_presets", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<BrightnessPreset> getPresets() {
        List<BrightnessPreset> presets = new ArrayList<>();
        // Null columns and selection read every row of the table, and the last argument orders the
        // rows by id ascending.
        Cursor c = ReaderDao.db(context).query("brightness_presets", null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                presets.add(new BrightnessPreset(ReaderDao.getLong(c, "id"), ReaderDao.getString(c, "name"),
                        ReaderDao.getInteger(c, "type"), ReaderDao.getString(c, "bg_image"),
                        ReaderDao.getInteger(c, "text_color"), ReaderDao.getInteger(c, "title_text_color"),
                        ReaderDao.getInteger(c, "create_time")));
            }
        } finally {
            c.close();
        }
        return presets;
    }
}
