/*
 * Keeps character, guild, guild member and extra key/value records in a local SQLite database and
 * exposes them through map-based calls that answer asynchronously. Each public method returns 1 at
 * once and queues a Runnable on a single-thread executor. That Runnable takes a database from the
 * shared SQLiteHelper, turns the caller's map into ContentValues with the typed getters at the end
 * of the class, runs one insert, update, delete or query, and passes a new result map to the
 * listener. Row ids are text built by the makeIdFor helpers from the record's own identifiers, so
 * inserts, updates, deletes and lookups reach the same row only when given the same id parts.
 * Because tasks run one at a time in the order they were queued, a write queued before a read is
 * seen by that read.
 */
package com.zalvovan.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point has the same shape: it captures its arguments in a Runnable, queues it
 * and returns 1 without waiting. The return value therefore carries no outcome. The real result
 * arrives later in the listener's map under "row", "count", "resultData" or "members".
 */
public class ProfileDataHelper {
    // Map key for the guild limit; the table column is named "limits"
    static final String GUILD_LIMIT = "limit";

    /**
     * Shared by every queued task; each task asks it for a readable or writable database instead
     * of caching one, and release closes it.
     */
    private SQLiteHelper sqLiteHelper;
    @Keep
    public interface ProfileDataHelperListener {
        /**
         * Receives a fresh HashMap for every call; its keys depend on the operation, e.g. {"row":
         * 42L} after an insert or {"count": 1} after an update or delete.
         */
        public void onResult(Map<String, Object> resultMap);
    }

    /**
     * One worker thread runs the tasks strictly one after another in the order they were queued.
     * An insert queued before a get for the same id is therefore visible to that get, and database
     * calls from this class never overlap each other.
     */
    private ExecutorService executorService;

    /**
     * Constructing the helper does not open the file; the database is created or upgraded the
     * first time a queued task asks the helper for one.
     */
    public ProfileDataHelper(Context context) {
        sqLiteHelper = new SQLiteHelper(context);
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Closes the database the helper holds open and returns 1; the executor is not shut down here,
     * so a task still queued asks the helper for a database again when it runs.
     */
    @Keep
    public int release() {
        sqLiteHelper.close();
        return 1;
    }

    // --------------------------------------------------------------------- //
    // ExtraKV
    // --------------------------------------------------------------------- //
    interface ExtraKV {
        /**
         * These constants double as column names and as the keys of the maps passed in and
         * returned, so renaming one changes both the schema and the map contract with callers;
         * SQLiteHelper builds its CREATE text from the same constants.
         */
        static final String TABLE_NAME = "extraKV";

        /**
         * Primary key column; its value is never read from the input map but always rebuilt by
         * makeIdForExtraKV.
         */
        static final String id = "id";
        static final String worldId  = "worldId";
        static final String extraKey = "extraKey";
        static final String extraInfo = "extraInfo";
        static final String syncTime = "syncTime";
    }
    /**
     * Builds the primary-key text for an extra key/value row. With extraKey "theme" and worldId
     * "w3" the id is "theme_w3"; with a null or empty worldId it is just "theme", so one key can
     * be stored once without a world and once per world.
     */
    private String makeIdForExtraKV(@NonNull String extraKey, @Nullable String worldId) {
        if (TextUtils.isEmpty(worldId)) {
            return extraKey;
        } else {
            return extraKey + "_" + worldId;
        }
    }

    /**
     * Queues an insert of one extra key/value row built from the map; keys that are missing or of
     * the wrong type are stored as "" for text and -1 for syncTime rather than as NULL.
     */
    @Keep
    public int insertExtraKV(@NonNull Map<String, Object> extraKVInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = extraKVInfoMap;

        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                // Obtained inside the task, on the worker thread, so any file creation or schema
                // upgrade done by the helper happens off the calling thread.
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys

                String extraKey = getStringFromMap(map, ExtraKV.extraKey);
                String worldId = getStringFromMap(map, ExtraKV.worldId);
                // The id comes from the same two map values that are also stored in their own
                // columns, so the row can be found later from extraKey and worldId alone.
                String id = makeIdForExtraKV(extraKey, worldId);

                ContentValues values = new ContentValues();
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                values.put(ExtraKV.extraInfo, getStringFromMap(map, ExtraKV.extraInfo));
                // getLongFromMap accepts an Integer or a Long here; for any other type, e.g. a
                // Double, the stored syncTime is -1.
                values.put(ExtraKV.syncTime, getLongFromMap(map, ExtraKV.syncTime));

                // Insert the new row, returning the primary key value of the new row
                long newRowId = db.insert(ExtraKV.TABLE_NAME, null, values);

                Map<String, Object> result = new HashMap<>();
                // SQLiteDatabase.insert reports failure as -1 instead of throwing. A second insert
                // with an id already present breaks the PRIMARY KEY, so "row" is -1 and the
                // existing row is left untouched.
                result.put("row", newRowId);
                listener.onResult(result);
            }
        };

        // Hands the task to the single worker; the map is only read when the task runs, so changes
        // the caller makes to it after this call can still reach the stored row.
        executorService.execute(insertRunnable);

        // The constant 1 only confirms that the task was queued; the insert outcome is the
        // listener's "row" value.
        return 1;
    }

    /**
     * Rewrites every column of the row whose id is rebuilt from extraKey and worldId. Fields are
     * not merged: a key absent from the map overwrites its column with "" or -1. When no row has
     * that id, nothing is created and "count" is 0.
     */
    @Keep
    public int updateExtraKV(@NonNull Map<String, Object> extraKVInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = extraKVInfoMap;

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String extraKey = getStringFromMap(map, ExtraKV.extraKey);
                String worldId = getStringFromMap(map, ExtraKV.worldId);
                String id = makeIdForExtraKV(extraKey, worldId);

                // New values for the row
                ContentValues values = new ContentValues();
                // Writing id back changes nothing, because it equals the value in the WHERE
                // clause; the primary key never moves through this update.
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                values.put(ExtraKV.extraInfo, getStringFromMap(map, ExtraKV.extraInfo));
                values.put(ExtraKV.syncTime, getLongFromMap(map, ExtraKV.syncTime));

                // Which row to update, based on the ID
                String selection = String.format("%s=?", ExtraKV.id);
                String[] selectionArgs = { id };

                int count = db.update(
                        ExtraKV.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);

                Map<String, Object> result = new HashMap<>();
                // Because id is the primary key, count is 0 or 1.
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(updateRunnable);

        return 1;
    }

    /**
     * Only extraKey and worldId are read from the map; every other entry is ignored, since the row
     * is located purely by its rebuilt id.
     */
    @Keep
    public int deleteExtraKV(@NonNull Map<String, Object> extraKVInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = extraKVInfoMap;

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Define 'where' part of query.
                String extraKey = getStringFromMap(map, ExtraKV.extraKey);
                String worldId = getStringFromMap(map, ExtraKV.worldId);
                String id = makeIdForExtraKV(extraKey, worldId);

                String selection = String.format("%s=?", ExtraKV.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = { id };
                // Issue SQL statement.
                int count = db.delete(ExtraKV.TABLE_NAME, selection, selectionArgs);

                Map<String, Object> result = new HashMap<>();
                // As with update, count is 0 when nothing matched and at most 1 otherwise.
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(deleteRunnable);

        return 1;
    }

    /**
     * Looks up one extra key/value row by the same composite id that insert builds, so
     * guildWorldId must match the worldId given at insert time; null and empty both mean no world.
     */
    @Keep
    public int getExtraKV(@NonNull final String extraKey, @Nullable final String guildWorldId, @NonNull final ProfileDataHelperListener listener) {
        Runnable selectRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // The id column is not selected; callers get worldId and extraKey back as separate
                // values.
                final String[] projections = {
                        ExtraKV.worldId,
                        ExtraKV.extraKey,
                        ExtraKV.extraInfo,
                        ExtraKV.syncTime };

                String id = makeIdForExtraKV(extraKey, guildWorldId);

                String selection = String.format("%s=?", ExtraKV.id);
                String[] selectionArgs = { id };

                String sortOrder = null;
                Cursor cursor =  db.query(
                        ExtraKV.TABLE_NAME,  // The table to query
                        projections,         // The array of columns to return (pass null to get all)
                        selection,           // The columns for the WHERE clause
                        selectionArgs,       // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        sortOrder);             // The sort order

                // Stays empty when nothing matches, so the caller then sees no "resultData" key at
                // all rather than an empty map.
                Map<String, Object> result = new HashMap<>();
                // At most one row can match because id is the primary key, so the put into
                // "resultData" below runs once or not at all.
                while (cursor.moveToNext()) {
                    String worldId = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.worldId));
                    String realExtraKey = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.extraKey));
                    String extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.extraInfo));
                    // insert and update always write syncTime as a number (-1 when missing), so
                    // rows written here have no NULL in this column for getLong to read.
                    long syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(ExtraKV.syncTime));

                    Map<String, Object> extraKvMap = new HashMap<>();
                    extraKvMap.put(ExtraKV.worldId, worldId);
                    extraKvMap.put(ExtraKV.extraKey, realExtraKey);
                    extraKvMap.put(ExtraKV.extraInfo, extraInfo);
                    extraKvMap.put(ExtraKV.syncTime, syncTime);
                    
                    result.put("resultData", extraKvMap);
                }

                // Closed before the callback, so the cursor is not held open while the listener
                // runs.
                cursor.close();
                listener.onResult(result);
            }
        };

        executorService.execute(selectRunnable);

        return 1;
    }

    // --------------------------------------------------------------------- //
    // Guild
    // --------------------------------------------------------------------- //
    interface Guild {
        /**
         * Guild rows follow the ExtraKV pattern: the constants serve as column names and map keys,
         * and the id column is built rather than supplied.
         */
        static final String TABLE_NAME = "guild";

        static final String id = "id";
        static final String worldId  = "worldId";
        static final String name = "name";
        static final String guildId = "guildId";
        static final String markUrl = "markUrl";
        static final String note = "note";
        static final String lv = "lv";
        static final String createUtcTimestamp = "createUtcTimestamp";
        static final String modifyUtcTimestamp = "modifyUtcTimestamp";
        /**
         * Because the column name differs from the map key GUILD_LIMIT, insert, update and get
         * translate between the two explicitly; reading the caller's map with Guild.limit would
         * miss the value.
         */
        static final String limit = "limits";
        static final String count = "count";
        static final String region = "region";
        static final String syncTime = "syncTime";
        static final String extraInfo = "extraInfo";
    }
    /**
     * Same rule as the extra key/value id: guildId "g7" in world "w2" gives "g7_w2", and with no
     * world the id is "g7". Guild member ids use this value as their prefix.
     */
    private String makeIdForGuild(@NonNull String guildId, @Nullable String worldId) {
        if (TextUtils.isEmpty(worldId)) {
            return guildId;
        } else {
            return guildId + "_" + worldId;
        }
    }

    /**
     * Queues an insert of one guild row. lv, limit and count go through getIntFromMap, so they
     * must arrive as Integer; a Long such as 5L is stored as -1.
     */
    @Keep
    public int insertGuild(@NonNull Map<String, Object> guildInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = guildInfoMap;

        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys

                String guildGuildId = getStringFromMap(map, Guild.guildId);
                String guildWorldId = getStringFromMap(map, Guild.worldId);
                String id = makeIdForGuild(guildGuildId, guildWorldId);

                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, guildWorldId);
                values.put(Guild.name, getStringFromMap(map, Guild.name));
                values.put(Guild.guildId, guildGuildId);
                values.put(Guild.markUrl, getStringFromMap(map, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(map, Guild.note));
                values.put(Guild.lv, getIntFromMap(map, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(map, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(map, Guild.modifyUtcTimestamp));
                values.put(Guild.limit, getIntFromMap(map, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(map, Guild.count));
                values.put(Guild.region, getStringFromMap(map, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(map, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(map, Guild.extraInfo));

                // Insert the new row, returning the primary key value of the new row
                long newRowId = db.insert(Guild.TABLE_NAME, null, values);

                Map<String, Object> result = new HashMap<>();
                // Same -1 convention as the extra key/value insert when the composite id already
                // exists.
                result.put("row", newRowId);
                listener.onResult(result);
            }
        };

        executorService.execute(insertRunnable);

        return 1;
    }

    /**
     * Overwrites the whole guild row identified by guildId and worldId. Missing fields become ""
     * or -1, and no row is created when none matches, which is reported as "count" 0.
     */
    @Keep
    public int updateGuild(@NonNull Map<String, Object> guildInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = guildInfoMap;

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String guildGuildId = getStringFromMap(map, Guild.guildId);
                String guildWorldId = getStringFromMap(map, Guild.worldId);
                String id = makeIdForGuild(guildGuildId, guildWorldId);

                // New values for the row
                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, guildWorldId);
                values.put(Guild.name, getStringFromMap(map, Guild.name));
                values.put(Guild.guildId, guildGuildId);
                values.put(Guild.markUrl, getStringFromMap(map, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(map, Guild.note));
                values.put(Guild.lv, getIntFromMap(map, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(map, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(map, Guild.modifyUtcTimestamp));
                values.put(Guild.limit, getIntFromMap(map, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(map, Guild.count));
                values.put(Guild.region, getStringFromMap(map, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(map, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(map, Guild.extraInfo));

                // Which row to update, based on the ID
                String selection = String.format("%s=?", Guild.id);
                String[] selectionArgs = { id };

                // Returns the number of rows changed, 0 or 1 given the primary key.
                int count = db.update(
                        Guild.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);

                Map<String, Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(updateRunnable);

        return 1;
    }

    /**
     * Removes only the guild row itself; member rows stored under the same guildId stay in the
     * member table unless deleteGuildMembers is also called.
     */
    @Keep
    public int deleteGuild(@NonNull Map<String, Object> guildInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = guildInfoMap;

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Define 'where' part of query.
                String guildGuildId = getStringFromMap(map, Guild.guildId);
                String guildWorldId = getStringFromMap(map, Guild.worldId);
                String id = makeIdForGuild(guildGuildId, guildWorldId);

                String selection = String.format("%s=?", Guild.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = { id };
                // Issue SQL statement.
                int count = db.delete(Guild.TABLE_NAME, selection, selectionArgs);

                Map<String, Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(deleteRunnable);

        return 1;
    }

    /**
     * Returns at most one guild under "resultData"; a null or empty worldId reaches only the row
     * that was stored with no world.
     */
    @Keep
    public int getGuild(@NonNull final String guildGuildId, @Nullable final String guildWorldId, @NonNull final ProfileDataHelperListener listener) {
        Runnable selectRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // The projection leaves out id; the caller gets guildId and worldId as separate
                // values.
                final String[] projections = {
                        Guild.worldId,
                        Guild.name,
                        Guild.guildId,
                        Guild.markUrl,
                        Guild.note,
                        Guild.lv,
                        Guild.createUtcTimestamp,
                        Guild.modifyUtcTimestamp,
                        Guild.limit,
                        Guild.count,
                        Guild.region,
                        Guild.syncTime,
                        Guild.extraInfo };

                // Matches on the composite id, as update and delete do, so each world's row of the
                // guild is found on its own.
                String selection = String.format("%s=?", Guild.id);
                String[] selectionArgs = { makeIdForGuild(guildGuildId, guildWorldId) };

                String sortOrder = null;
                Cursor cursor =  db.query(
                        Guild.TABLE_NAME,  // The table to query
                        projections,         // The array of columns to return (pass null to get all)
                        selection,           // The columns for the WHERE clause
                        selectionArgs,       // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        sortOrder);             // The sort order

                Map<String, Object> result = new HashMap<>();
                while (cursor.moveToNext()) {
                    String worldId = cursor.getString(cursor.getColumnIndexOrThrow(Guild.worldId));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(Guild.name));
                    String guildId = cursor.getString(cursor.getColumnIndexOrThrow(Guild.guildId));
                    String markUrl = cursor.getString(cursor.getColumnIndexOrThrow(Guild.markUrl));
                    String note = cursor.getString(cursor.getColumnIndexOrThrow(Guild.note));
                    int lv = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.lv));
                    long createUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.createUtcTimestamp));
                    long modifyUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.modifyUtcTimestamp));
                    // Read from the limits column but handed back under GUILD_LIMIT, mirroring the
                    // renaming done on insert and update.
                    int limit = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.limit));
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.count));
                    String region = cursor.getString(cursor.getColumnIndexOrThrow(Guild.region));
                    long syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.syncTime));
                    String extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Guild.extraInfo));


                    Map<String, Object> guildMap = new HashMap<>();
                    guildMap.put(Guild.worldId, worldId);
                    guildMap.put(Guild.name, name);
                    guildMap.put(Guild.guildId, guildId);
                    guildMap.put(Guild.markUrl, markUrl);
                    guildMap.put(Guild.note, note);
                    guildMap.put(Guild.createUtcTimestamp, createUtcTimestamp);
                    guildMap.put(Guild.modifyUtcTimestamp, modifyUtcTimestamp);
                    guildMap.put(Guild.extraInfo, extraInfo);
                    guildMap.put(Guild.lv, lv);
                    guildMap.put(GUILD_LIMIT, limit);
                    guildMap.put(Guild.count, count);
                    guildMap.put(Guild.syncTime, syncTime);
                    guildMap.put(Guild.region, region);

                    // Replaced on each loop pass, but with id as primary key the loop produces at
                    // most one map.
                    result.put("resultData", guildMap);
                }

                cursor.close();
                listener.onResult(result);
            }
        };

        executorService.execute(selectRunnable);

        return 1;
    }

    // --------------------------------------------------------------------- //
    // GuildMember
    // --------------------------------------------------------------------- //
    interface GuildMember {
        /**
         * Member rows carry guildId and worldId as plain columns, so a guild's whole roster can be
         * selected or deleted without knowing each member's id.
         */
        static final String TABLE_NAME = "guildMember";

        static final String id = "id";
        static final String guildId  = "guildId";
        static final String worldId = "worldId";
        static final String playerId = "playerId";
        static final String profileId = "profileId";
        static final String representative = "representative";
        static final String profileName = "profileName";
        static final String characterId = "characterId";
        static final String authority = "authority";
        static final String greeting = "greeting";
        static final String extraInfo = "extraInfo";
        static final String createUtcTimestamp = "createUtcTimestamp";
        static final String modifyUtcTimestamp = "modifyUtcTimestamp";
        static final String gameAccessUtcTimeStamp = "gameAccessUtcTimeStamp";
        static final String accessTime = "accessTime";
        static final String syncTime = "syncTime";
        static final String status = "status";
        static final String lv = "lv";
    }

    /**
     * Prefixes the member's own ids with the guild key from makeIdForGuild: guild "g7" in world
     * "w2", player "p9" and character "c1" give "g7_w2_p9_c1", and without a character "g7_w2_p9".
     * The same player can therefore be stored under several guild and world pairs.
     */
    private String makeIdForGuildMember(@NonNull String guildKey, @NonNull String playerId, @Nullable String characterId) {
        if (TextUtils.isEmpty(characterId)) {
            return guildKey + "_" + playerId;
        } else {
            return guildKey + "_" + playerId + "_" + characterId;
        }
    }

    /**
     * Adds one member to the guild named by guildId and worldId. Those two come from the
     * parameters, not from the map, while the player, character and remaining fields come from the
     * map. A repeated composite id yields "row" = -1.
     */
    @Keep
    public int insertGuildMembers(@NonNull final String guildId, @Nullable final String worldId, @NonNull Map<String, Object> guildMemberInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = guildMemberInfoMap;

        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys

                String guildMemberPlayerId = getStringFromMap(map, GuildMember.playerId);
                String guildMemberCharacterId = getStringFromMap(map, GuildMember.characterId);
                // The guild part of the id is built from the parameters exactly as for guild rows,
                // so a null or empty worldId leaves the world out of the member id.
                String id = makeIdForGuildMember(makeIdForGuild(guildId, worldId), guildMemberPlayerId, guildMemberCharacterId);

                ContentValues values = new ContentValues();
                values.put(GuildMember.id, id);
                values.put(GuildMember.guildId, guildId);
                // Unlike the other inserts, worldId is stored as given, so a null parameter
                // becomes SQL NULL here instead of ""; such rows are reached only by the
                // guildId-only selection in get and delete.
                values.put(GuildMember.worldId, worldId);
                values.put(GuildMember.playerId, guildMemberPlayerId);
                values.put(GuildMember.profileId, getStringFromMap(map, GuildMember.profileId));
                values.put(GuildMember.representative, getStringFromMap(map, GuildMember.representative));
                values.put(GuildMember.profileName, getStringFromMap(map, GuildMember.profileName));
                values.put(GuildMember.characterId, guildMemberCharacterId);
                values.put(GuildMember.authority, getStringFromMap(map, GuildMember.authority));
                values.put(GuildMember.greeting, getStringFromMap(map, GuildMember.greeting));
                values.put(GuildMember.extraInfo, getStringFromMap(map, GuildMember.extraInfo));
                values.put(GuildMember.createUtcTimestamp, getLongFromMap(map, GuildMember.createUtcTimestamp));
                values.put(GuildMember.modifyUtcTimestamp, getLongFromMap(map, GuildMember.modifyUtcTimestamp));
                values.put(GuildMember.gameAccessUtcTimeStamp, getLongFromMap(map, GuildMember.gameAccessUtcTimeStamp));
                values.put(GuildMember.accessTime, getLongFromMap(map, GuildMember.accessTime));
                values.put(GuildMember.syncTime, getLongFromMap(map, GuildMember.syncTime));
                values.put(GuildMember.status, getIntFromMap(map, GuildMember.status));
                values.put(GuildMember.lv, getIntFromMap(map, GuildMember.lv));

                // Insert the new row, returning the primary key value of the new row
                long newRowId = db.insert(GuildMember.TABLE_NAME, null, values);

                Map<String, Object> result = new HashMap<>();
                result.put("row", newRowId);
                listener.onResult(result);
            }
        };

        executorService.execute(insertRunnable);

        return 1;
    }

    /**
     * Deletes every member row of the guild in one statement rather than a single member; "count"
     * is the number of rows removed and can be any size.
     */
    @Keep
    public int deleteGuildMembers(@NonNull final String guildId, @NonNull final String worldId, @NonNull final ProfileDataHelperListener listener) {

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Define 'where' part of query.
                String selection;
                String[] selectionArgs;
                // An empty or null worldId widens the delete to the guild's members in all worlds,
                // including rows stored with a NULL worldId; a non-empty one limits it to an exact
                // worldId match.
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[] { guildId };
                } else {
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[] { guildId, worldId };
                }

                // Issue SQL statement.
                int count = db.delete(GuildMember.TABLE_NAME, selection, selectionArgs);

                Map<String, Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(deleteRunnable);

        return 1;
    }

    /**
     * Lists the members of one guild, optionally narrowed to one world, and always answers with a
     * "members" list that is empty when nothing matches.
     */
    @Keep
    public int getGuildMembers(@NonNull final String guildId, @Nullable final String worldId, @NonNull final ProfileDataHelperListener listener) {
        Runnable selectRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // guildId, worldId and id are not selected, since the caller already supplied the
                // guild it filters on.
                final String[] projections = {
                        GuildMember.playerId,
                        GuildMember.profileId,
                        GuildMember.representative,
                        GuildMember.profileName,
                        GuildMember.characterId,
                        GuildMember.authority,
                        GuildMember.greeting,
                        GuildMember.extraInfo,
                        GuildMember.createUtcTimestamp,
                        GuildMember.modifyUtcTimestamp,
                        GuildMember.gameAccessUtcTimeStamp,
                        GuildMember.accessTime,
                        GuildMember.syncTime,
                        GuildMember.status,
                        GuildMember.lv
                };

                String selection;
                String[] selectionArgs;
                // Same filter as deleteGuildMembers, so a get and a delete with the same arguments
                // cover the same rows.
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[] { guildId };
                } else {
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[] { guildId, worldId };
                }

                String sortOrder = null;
                Cursor cursor =  db.query(
                        GuildMember.TABLE_NAME,  // The table to query
                        projections,         // The array of columns to return (pass null to get all)
                        selection,           // The columns for the WHERE clause
                        selectionArgs,       // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        sortOrder);             // The sort order

                Map<String, Object> result = new HashMap<>();
                // Unlike the single-row getters, every matching row is kept, in whatever order the
                // query returns them, since no sort order is given.
                List<Map<String, Object>> members = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String playerId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.playerId));
                    String profileId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.profileId));
                    String representative = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.representative));
                    String profileName = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.profileName));
                    String characterId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.characterId));
                    String authority = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.authority));
                    String greeting = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.greeting));
                    String extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.extraInfo));
                    long createUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.createUtcTimestamp));
                    long modifyUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.modifyUtcTimestamp));
                    long gameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.gameAccessUtcTimeStamp));
                    long accessTime = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.accessTime));
                    long syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.syncTime));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(GuildMember.status));
                    int lv = cursor.getInt(cursor.getColumnIndexOrThrow(GuildMember.lv));

                    Map<String, Object> guildMemberMap = new HashMap<>();
                    guildMemberMap.put(GuildMember.playerId, playerId);
                    guildMemberMap.put(GuildMember.profileId, profileId);
                    guildMemberMap.put(GuildMember.representative, representative);
                    guildMemberMap.put(GuildMember.profileName, profileName);
                    guildMemberMap.put(GuildMember.characterId, characterId);
                    guildMemberMap.put(GuildMember.authority, authority);
                    guildMemberMap.put(GuildMember.greeting, greeting);
                    guildMemberMap.put(GuildMember.extraInfo, extraInfo);
                    guildMemberMap.put(GuildMember.createUtcTimestamp, createUtcTimestamp);
                    guildMemberMap.put(GuildMember.modifyUtcTimestamp, modifyUtcTimestamp);
                    guildMemberMap.put(GuildMember.gameAccessUtcTimeStamp, gameAccessUtcTimeStamp);
                    guildMemberMap.put(GuildMember.accessTime, accessTime);
                    guildMemberMap.put(GuildMember.syncTime, syncTime);
                    guildMemberMap.put(GuildMember.status, status);
                    guildMemberMap.put(GuildMember.lv, lv);

                    members.add(guildMemberMap);
                }

                cursor.close();
                // Put after the loop so the key is present even when no row matched.
                result.put("members", members);
                listener.onResult(result);
            }
        };

        executorService.execute(selectRunnable);

        return 1;
    }

    // --------------------------------------------------------------------- //
    // Character
    // --------------------------------------------------------------------- //
    interface Character {
        /**
         * Character rows are keyed by player and character only; worldId is an ordinary column and
         * plays no part in the id.
         */
        static final String TABLE_NAME = "character";

        static final String id = "id";
        static final String joinedCountryCode  = "joinedCountryCode";
        static final String region = "region";
        static final String playerId = "playerId";
        static final String worldId = "worldId";
        static final String representative = "representative";
        static final String profileName = "profileName";
        static final String greeting = "greeting";
        static final String lv = "lv";
        static final String characterId = "characterId";
        static final String profileSeq = "profileSeq";
        static final String profileId = "profileId";
        static final String extraInfo = "extraInfo";
        static final String profileImgURL = "profileImgURL";
        static final String accessTime = "accessTime";
        static final String gameAccessUtcTimeStamp = "gameAccessUtcTimeStamp";
        static final String pCreateUtcTimeStamp = "pCreateUtcTimeStamp";
        static final String pModifyUtcTimeStamp = "pModifyUtcTimeStamp";
        static final String createUtcTimeStamp = "createUtcTimeStamp";
        static final String modifyUtcTimeStamp = "modifyUtcTimeStamp";
        static final String syncTime = "syncTime";
        static final String guildSummary = "guildSummary";
    }

    /**
     * Player "p9" with character "c1" gives "p9_c1"; with a null or empty character the id is just
     * "p9".
     */
    private String makeIdForCharacter(@NonNull String playerId, @Nullable String characterId) {
        if (TextUtils.isEmpty(characterId)) {
            return playerId;
        } else {
            return playerId + "_" + characterId;
        }
    }

    /**
     * Queues an insert of one character. guildSummary must be given as a String, because
     * getStringFromMap turns a map or JSONObject into "", and getCharacter later parses that text
     * as a JSON object.
     */
    @Keep
    public int insertCharacter(@NonNull Map<String, Object> characterInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = characterInfoMap;

        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys

                String characterPlayerId = getStringFromMap(map, Character.playerId);
                String characterCharacterId = getStringFromMap(map, Character.characterId);
                // Only playerId and characterId shape the id, so two maps that differ only in
                // worldId target the same row.
                String id = makeIdForCharacter(characterPlayerId, characterCharacterId);

                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(map, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(map, Character.region));
                values.put(Character.playerId, characterPlayerId);
                values.put(Character.worldId, getStringFromMap(map, Character.worldId));
                values.put(Character.representative, getStringFromMap(map, Character.representative));
                values.put(Character.profileName, getStringFromMap(map, Character.profileName));
                values.put(Character.greeting, getStringFromMap(map, Character.greeting));
                values.put(Character.lv, getIntFromMap(map, Character.lv));
                values.put(Character.characterId, characterCharacterId);
                values.put(Character.profileSeq, getStringFromMap(map, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(map, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(map, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(map, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(map, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(map, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(map, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(map, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(map, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(map, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(map, Character.syncTime));
                values.put(Character.guildSummary, getStringFromMap(map, Character.guildSummary));

                // Insert the new row, returning the primary key value of the new row
                long newRowId = db.insert(Character.TABLE_NAME, null, values);

                Map<String, Object> result = new HashMap<>();
                result.put("row", newRowId);
                listener.onResult(result);
            }
        };

        executorService.execute(insertRunnable);

        return 1;
    }

    /**
     * Overwrites all columns of the character row found by playerId and characterId, with "" or -1
     * for absent keys; a missing row is not created and gives "count" 0.
     */
    @Keep
    public int updateCharacter(@NonNull Map<String, Object> characterInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = characterInfoMap;

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String characterPlayerId = getStringFromMap(map, Character.playerId);
                String characterCharacterId = getStringFromMap(map, Character.characterId);
                String id = makeIdForCharacter(characterPlayerId, characterCharacterId);

                // New values for the row
                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(map, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(map, Character.region));
                values.put(Character.playerId, characterPlayerId);
                values.put(Character.worldId, getStringFromMap(map, Character.worldId));
                values.put(Character.representative, getStringFromMap(map, Character.representative));
                values.put(Character.profileName, getStringFromMap(map, Character.profileName));
                values.put(Character.greeting, getStringFromMap(map, Character.greeting));
                values.put(Character.lv, getIntFromMap(map, Character.lv));
                values.put(Character.characterId, characterCharacterId);
                values.put(Character.profileSeq, getStringFromMap(map, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(map, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(map, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(map, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(map, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(map, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(map, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(map, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(map, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(map, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(map, Character.syncTime));
                values.put(Character.guildSummary, getStringFromMap(map, Character.guildSummary));

                // Which row to update, based on the ID
                String selection = String.format("%s=?", Character.id);
                String[] selectionArgs = { id };

                int count = db.update(
                        Character.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);

                Map<String, Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(updateRunnable);

        return 1;
    }

    /**
     * Removes at most one row, located by the composite id; all other map entries are ignored.
     */
    @Keep
    public int deleteCharacter(@NonNull Map<String, Object> characterInfoMap, @NonNull final ProfileDataHelperListener listener) {
        final Map<String, Object> map = characterInfoMap;

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Define 'where' part of query.
                String characterPlayerId = getStringFromMap(map, Character.playerId);
                String characterCharacterId = getStringFromMap(map, Character.characterId);
                String id = makeIdForCharacter(characterPlayerId, characterCharacterId);

                String selection = String.format("%s=?", Character.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = { id };
                // Issue SQL statement.
                int count = db.delete(Character.TABLE_NAME, selection, selectionArgs);

                Map<String, Object> result = new HashMap<>();
                result.put("count", count);
                listener.onResult(result);
            }
        };

        executorService.execute(deleteRunnable);

        return 1;
    }

    /**
     * Answers with a list under "resultData": one character when characterId is given, otherwise
     * every character stored for the player.
     */
    @Keep
    public int getCharacter(@NonNull final String playerId, @Nullable final String characterId, @NonNull final ProfileDataHelperListener listener) {
        Runnable selectRunnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                final String[] projections = {
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
                };

                String selection;
                String[] selectionArgs;
                // Without a characterId the query compares the playerId column rather than the id,
                // so it returns all of the player's rows, both those stored with and without a
                // characterId.
                if (TextUtils.isEmpty(characterId)) {
                    selection = String.format("%s=?", Character.playerId);
                    selectionArgs = new String[] { playerId };
                } else {
                    // With a characterId the id is rebuilt, e.g. "p9_c1", and compared with the
                    // primary key, so at most one row matches.
                    String id = makeIdForCharacter(playerId, characterId);
                    selection = String.format("%s=?", Character.id);
                    selectionArgs = new String[] { id };
                }

                String sortOrder = null;
                Cursor cursor =  db.query(
                        Character.TABLE_NAME,  // The table to query
                        projections,         // The array of columns to return (pass null to get all)
                        selection,           // The columns for the WHERE clause
                        selectionArgs,       // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        sortOrder);             // The sort order

                Map<String, Object> result = new HashMap<>();
                List<Map<String, Object>> characters = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String joinedCountryCode = cursor.getString(cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                    String region = cursor.getString(cursor.getColumnIndexOrThrow(Character.region));
                    String characterPlayerId = cursor.getString(cursor.getColumnIndexOrThrow(Character.playerId));
                    String worldId = cursor.getString(cursor.getColumnIndexOrThrow(Character.worldId));
                    String representative = cursor.getString(cursor.getColumnIndexOrThrow(Character.representative));
                    String profileName = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileName));
                    String greeting = cursor.getString(cursor.getColumnIndexOrThrow(Character.greeting));
                    int lv = cursor.getInt(cursor.getColumnIndexOrThrow(Character.lv));
                    String characterCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(Character.characterId));
                    String profileSeq = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileSeq));
                    String profileId = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileId));
                    String extraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Character.extraInfo));
                    String profileImgURL = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileImgURL));
                    long accessTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.accessTime));
                    long gameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                    long pCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                    long pModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                    long createUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                    long modifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                    long syncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.syncTime));
                    String guildSummary = cursor.getString(cursor.getColumnIndexOrThrow(Character.guildSummary));

                    Map<String, Object> characterMap = new HashMap<>();
                    characterMap.put(Character.joinedCountryCode, joinedCountryCode);
                    characterMap.put(Character.region, region);
                    characterMap.put(Character.playerId, characterPlayerId);
                    characterMap.put(Character.worldId, worldId);
                    characterMap.put(Character.representative, representative);
                    characterMap.put(Character.profileName, profileName);
                    characterMap.put(Character.greeting, greeting);
                    characterMap.put(Character.lv, lv);
                    characterMap.put(Character.characterId, characterCharacterId);
                    characterMap.put(Character.profileSeq, profileSeq);
                    characterMap.put(Character.profileId, profileId);
                    characterMap.put(Character.extraInfo, extraInfo);
                    characterMap.put(Character.profileImgURL, profileImgURL);
                    characterMap.put(Character.accessTime, accessTime);
                    characterMap.put(Character.gameAccessUtcTimeStamp, gameAccessUtcTimeStamp);
                    characterMap.put(Character.pCreateUtcTimeStamp, pCreateUtcTimeStamp);
                    characterMap.put(Character.pModifyUtcTimeStamp, pModifyUtcTimeStamp);
                    characterMap.put(Character.createUtcTimeStamp, createUtcTimeStamp);
                    characterMap.put(Character.modifyUtcTimeStamp, modifyUtcTimeStamp);
                    characterMap.put(Character.syncTime, syncTime);

                    // guildSummary is stored as JSON text but returned as a map; an empty column
                    // leaves the key out of the character map altogether.
                    if (!TextUtils.isEmpty(guildSummary)) {
                        try {
                            Map<String, Object> guildSummaryMap = new HashMap<>();

                            // Only a JSON object is accepted; text that is not an object, such as
                            // "[1]" or "abc", throws JSONException and the key is left out.
                            JSONObject itemObject = new JSONObject(guildSummary);
                            Iterator<String> itemIterator = itemObject.keys();
                            while (itemIterator.hasNext()) {
                                String key = itemIterator.next();
                                // Values are copied one level deep as JSONObject.get returns them,
                                // so nested objects and arrays stay JSONObject and JSONArray
                                // instances, and a JSON null stays JSONObject.NULL.
                                guildSummaryMap.put(key, itemObject.get(key));
                            }
                            // An empty object "{}" is treated like a missing summary and is not
                            // added.
                            if (!guildSummaryMap.isEmpty()) {
                                characterMap.put(Character.guildSummary, guildSummaryMap);
                            }
                        } catch (JSONException e) {
                            // The parse error is only printed; the character is still added to the
                            // list, just without guildSummary.
                            e.printStackTrace();
                        }
                    }

                    characters.add(characterMap);
                }

                cursor.close();
                // Always present, even as an empty list, unlike the single-row getters.
                result.put("resultData", characters);
                listener.onResult(result);
            }
        };

        executorService.execute(selectRunnable);

        return 1;
    }

    /**
     * Owns the database file and its schema. The four CREATE statements are assembled from the
     * same column constants that the queries use, so column names in schema and queries always
     * agree.
     */
    public class SQLiteHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        private static final int DATABASE_VERSION = 1;
        /**
         * The helper opens the file by this name; changing it starts a new empty database instead
         * of reading the old file.
         */
        private static final String DATABASE_NAME = "profile.character.db";

        /**
         * Column types follow the %s positions, so the order of the arguments decides each
         * column's type: id is the TEXT primary key, lv and the seven time fields are INTEGER, and
         * the rest are TEXT. A new column needs a placeholder and an argument at the same
         * position.
         */
        private final String SQL_CHARACTER_CREATE_ENTRIES = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT)",
                Character.TABLE_NAME, Character.id, Character.joinedCountryCode, Character.region, Character.playerId, Character.worldId, Character.representative, Character.profileName, Character.greeting, Character.lv, Character.characterId, Character.profileSeq, Character.profileId, Character.extraInfo, Character.profileImgURL, Character.accessTime, Character.gameAccessUtcTimeStamp, Character.pCreateUtcTimeStamp, Character.pModifyUtcTimeStamp, Character.createUtcTimeStamp, Character.modifyUtcTimeStamp, Character.syncTime, Character.guildSummary);
        private final String SQL_CHARACTER_DELETE_ENTRIES = String.format("DROP TABLE IF EXISTS %s", Character.TABLE_NAME);

        /**
         * Same positional rule: lv, the two timestamps, limits, count and syncTime are INTEGER;
         * the other columns are TEXT.
         */
        private final String SQL_GUILD_CREATE_ENTRIES = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER,%s TEXT)",
                Guild.TABLE_NAME, Guild.id, Guild.worldId, Guild.name, Guild.guildId, Guild.markUrl, Guild.note, Guild.lv, Guild.createUtcTimestamp, Guild.modifyUtcTimestamp, Guild.limit, Guild.count, Guild.region, Guild.syncTime, Guild.extraInfo);
        private final String SQL_GUILD_DELETE_ENTRIES = String.format("DROP TABLE IF EXISTS %s", Guild.TABLE_NAME);

        /**
         * Ten TEXT columns follow the key, then seven INTEGER columns from createUtcTimestamp
         * through lv.
         */
        private final String SQL_GUILD_MEMBER_CREATE_ENTRIES = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER)",
                GuildMember.TABLE_NAME, GuildMember.id, GuildMember.guildId, GuildMember.worldId, GuildMember.playerId, GuildMember.profileId, GuildMember.representative, GuildMember.profileName, GuildMember.characterId, GuildMember.authority, GuildMember.greeting, GuildMember.extraInfo, GuildMember.createUtcTimestamp, GuildMember.modifyUtcTimestamp, GuildMember.gameAccessUtcTimeStamp, GuildMember.accessTime, GuildMember.syncTime, GuildMember.status, GuildMember.lv);
        private final String SQL_GUILD_DELETE_MEMBER_ENTRIES = String.format("DROP TABLE IF EXISTS %s", GuildMember.TABLE_NAME);

        /**
         * A TEXT key, three TEXT columns and an INTEGER syncTime.
         */
        private final String SQL_EXTRAKV_CREATE_ENTRIES = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s TEXT,%s TEXT,%s TEXT,%s INTEGER)",
                ExtraKV.TABLE_NAME, ExtraKV.id, ExtraKV.worldId, ExtraKV.extraKey, ExtraKV.extraInfo, ExtraKV.syncTime);
        private final String SQL_EXTRAKV_DELETE_ENTRIES = String.format("DROP TABLE IF EXISTS %s", ExtraKV.TABLE_NAME);

        public SQLiteHelper(@NonNull Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs when the file does not yet exist, on the worker thread of whichever task first asks
         * for a database; all four tables are created together.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CHARACTER_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_MEMBER_CREATE_ENTRIES);
            db.execSQL(SQL_EXTRAKV_CREATE_ENTRIES);
        }

        /**
         * DROP TABLE IF EXISTS lets this run even when some of the tables were never created, and
         * every stored row is lost, since nothing is copied over.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Discard all tables and start over
            db.execSQL(SQL_CHARACTER_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_MEMBER_ENTRIES);
            db.execSQL(SQL_EXTRAKV_DELETE_ENTRIES);
            // Rebuilding through onCreate keeps a single definition of the schema for both fresh
            // and upgraded files.
            onCreate(db);
        }

        /**
         * A file with a higher version than DATABASE_VERSION is handled the same way, by dropping
         * and recreating all tables instead of failing to open.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Text fields never reach the database as NULL through this path: an absent key, a null value
     * or a non-String value such as 5 or a map all become "". After a round trip a missing value
     * looks the same as an empty string.
     */
    private String getStringFromMap(@NonNull Map<String, Object> map, @NonNull String key) {
        Object value = map.get(key);

        if (value == null) {
            return "";
        } else {
            try {
                return (String) value;
            } catch (ClassCastException e) {
                return "";
            }
        }
    }

    /**
     * Casting an Object to int unboxes through Integer, so only an Integer value works: 7 gives 7,
     * while 7L, 7.0 or "7" throw ClassCastException and give -1, the same as a missing key.
     */
    private int getIntFromMap(@NonNull Map<String, Object> map, @NonNull String key) {
        Object value = map.get(key);

        if (value == null) {
            return -1;
        } else {
            try {
                return (int) value;
            } catch (ClassCastException e) {
                return -1;
            }
        }
    }

    /**
     * Widens Integer to long and unboxes Long; any other type, e.g. a Double or a String, falls
     * into the catch and gives -1, as a missing key does. A stored -1 therefore looks the same as
     * a real value of -1.
     */
    private long getLongFromMap(@NonNull Map<String, Object> map, @NonNull String key) {
        Object value = map.get(key);

        if (value == null) {
            return -1;
        } else {
            try {
                long longValue;
                // The Integer case is checked first, because a (long) cast on an Object holding an
                // Integer would throw ClassCastException.
                if (value instanceof Integer) {
                    longValue = (int)value;
                } else {
                    longValue = (long)value;
                }
                return longValue;
            } catch (ClassCastException e) {
                return -1;
            }
        }
    }
}
