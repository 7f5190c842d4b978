/*
 * Keeps per-recording property data in a greenDAO SQLite database as CallRecord rows, each holding
 * a path and a data string. Each record's data is also mirrored into a .json file in a hidden
 * .props folder beside the recording. Every DAO call goes through one lazily opened session held
 * in a static field. findByPath falls back to the JSON file when no row matches, and save writes
 * the row, retrying while the database is locked, then writes the file in the background.
 * migrateLegacy moves older data from a preferences store, or from JSON files in the All folder,
 * into the database.
 */
package com.evrevia.acr.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.evrevia.acr.uafs.Storage;

import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import app.helpers.FileNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RecordPropertiesStore {
    /**
     * Serializes the check-and-create of .props folders across concurrent background writes
     * started by save.
     */
    private static final Object propsDirLock = new Object();
    /**
     * The one session behind every DAO; it is set and cleared only inside the synchronized getDao
     * and resetDao.
     */
    private static RecordDatabaseSession database = null;

    private static String propsDir(String folder) {
        return folder + File.separator + ".props";
    }

    /**
     * With "/" as the separator, folder "All" and name "rec1" give "All/.props/rec1.json".
     */
    private static String jsonPath(String folder, String name) {
        return propsDir(folder) + File.separator + name + ".json";
    }

    /**
     * Deletes each record's JSON mirror first, then all rows in one deleteInTx transaction. The
     * list must hold CallRecord objects for the loop cast to succeed.
     */
    public static void deleteProperties(Context appContext, List items) {
        for (CallRecord record : (List<CallRecord>) items) {
            FileNames.PathParts parts = FileNames.split(record.getPath());

            FileNames.delete(appContext, jsonPath(parts.dir, parts.name));
        }

        getDao(appContext).deleteInTx(items);
    }

    /**
     * Opens the database on a background thread so later callers find the session ready. A failure
     * is ignored, and the next getDao simply tries again because the field is still null.
     */
    public static void warmUp(Context appContext) {
        AppExecutors.background.execute(new Runnable() {
            public void run() {
                try {
                    getDao(appContext);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls open the database once. The application context
     * is preferred for the long-lived session, and the given context is used only when it has
     * none.
     */
    public static synchronized RecordPropertiesDao getDao(Context context) {
        if (database == null) {
            Context ctx = context.getApplicationContext();
            if (ctx == null) {
                ctx = context;
            }

            org.greenrobot.greendao.database.DatabaseOpenHelper helper = new RecordPropertiesOpenHelper(ctx, "record-properties-db");
            // Getting the writable database here creates the "record-properties-db" file on first
            // use. On a version change, the empty onUpgrade in RecordPropertiesOpenHelper runs.
            RecordDatabaseSchema schema = new RecordDatabaseSchema(helper.getWritableDb());
            database = schema.newSession();
        }

        return database.getRecordPropertiesDao();
    }

    /**
     * Legacy keys are bare names that get an "All/" prefix. Each key is saved through save and
     * then removed, so an interrupted run leaves only keys not yet migrated.
     */
    public static void migrateLegacy(Context context) {
        RecordPropertiesDao dao = getDao(context);
        PrefStore prefStore = new PrefStore(context, "RecordsPropertiesPrefs");
        // Copied so that removing keys inside the loop cannot change the set being iterated.
        Set<String> keys = new HashSet<String>(prefStore.getAllKeys());

        // copy entries from the legacy prefs store
        for (String k : keys) {
            Map map = new HashMap();
            String path = "All" + File.separator + k;
            prefStore.loadMap(k, map);

            CallRecord record = new CallRecord();
            record.setPath(path);
            record.setPropertiesMap(map);

            // Going through save also writes the record's JSON file under All/.props.
            RecordPropertiesStore.save(context, "All" + File.separator + k, record);
            prefStore.removeSync(k);
        }

        // if still empty - copy from props folder
        if (dao.count() == 0) {
            try {
                // These files already exist, so rows are inserted directly, without retry or file
                // writes. A CreateFileException stops this step quietly.
                storage.StorageFile folder = Storage.resolveFile(context, propsDir("All"));

                for (storage.StorageFile file : folder.listFiles()) {
                    String name = file.getName();

                    if (name != null && name.endsWith(".json")) {
                        String data = readText(file);
                        CallRecord item = new CallRecord();
                        String fname = FileNames.split(name).name;
                        // Same "All/" path form as the legacy branch, so findByPath later matches
                        // these rows.
                        String key = "All" + File.separator + fname;
                        item.setPath(key);
                        item.setData(data);
                        dao.insert(item);
                    }
                }
            } catch (Storage.CreateFileException e) {
            }
        }
    }

    /**
     * Returns the first row whose path matches exactly. Otherwise createFromFile builds and stores
     * a row from the JSON file, or from "{}" if the file can't be read. The result is therefore
     * never null, and the next call finds the stored row.
     */
    public static synchronized CallRecord findByPath(Context context, String path) {
        RecordPropertiesDao dao = getDao(context);
        List items = dao.queryBuilder().where(RecordPropertiesDao.Properties.Path.eq(path)).list();
        return items.isEmpty() ? createFromFile(context, path) : (CallRecord) items.get(0);
    }


    /**
     * If two rows share a path, the one later in query order replaces the earlier one in the map.
     */
    public static Map getAllByPath(Context context) {
        RecordPropertiesDao dao = getDao(context);
        List items = dao.queryBuilder().list();
        Map map = new HashMap();

        for (CallRecord record : (List<CallRecord>) items) {
            map.put(record.getPath(), record);
        }

        return map;
    }

    /**
     * Joins lines with "\n" and adds no trailing newline, so "a\nb\n" on disk reads back as
     * "a\nb". Both this reader and save use the platform default charset. An IOException yields
     * "{}", the empty-object default used elsewhere.
     */
    private static String readText(storage.StorageFile file) {
        InputStream in = null;
        try {
            in = file.openInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line;
            boolean first = true;

            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                    builder.append(line);
                } else {
                    builder.append("\n");
                    builder.append(line);
                }
            }

            reader.close();
            return builder.toString();
        } catch (IOException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            return "{}";
        }
    }

    /**
     * Always inserts a new row, even if one for the path exists, so callers check first as
     * findByPath does.
     */
    public static CallRecord createFromFile(Context context, String path) {
        final FileNames.PathParts parts = FileNames.split(path);
        String data = "{}";
        final CallRecord record = new CallRecord();
        record.setPath(path);

        try {
            storage.StorageFile file = Storage.resolveFile(context, jsonPath(parts.dir, parts.name));
            data = readText(file);
        } catch (Exception e) {
        }

        record.setData(data);

        final RecordPropertiesDao dao = getDao(context);

        runWithRetry(new Runnable() {
            @Override
            public void run() {
                dao.insert(record);
            }
        });

        return record;
    }

    /**
     * Clearing the field makes getDao open a new session on this call.
     */
    public static synchronized RecordPropertiesDao resetDao(Context context) {
        if (database != null) {
            database = null;
        }
        return getDao(context);
    }

    /**
     * The row is written on the calling thread and the JSON file later on a background executor,
     * so the file can lag behind the database.
     */
    public static void save(Context context, String path, CallRecord originalRecord) {
        final FileNames.PathParts parts = FileNames.split(path);
        final RecordPropertiesDao dao = getDao(context);

        // a record without id takes over the data of the stored record for its path
        final CallRecord record;
        // For example, a record built by migrateLegacy has no id. If a row already exists for its
        // path, that row is updated with the new data, so no second row is inserted.
        if (originalRecord.getId() == null) {
            List items = dao.queryBuilder().where(RecordPropertiesDao.Properties.Path.eq(originalRecord.getPath())).list();
            if (!items.isEmpty()) {
                record = (CallRecord) items.get(0);
                record.setData(originalRecord.getData());
            } else {
                record = originalRecord;
            }
        } else {
            record = originalRecord;
        }

        runWithRetry(new Runnable() {
            @Override
            public void run() {
                if (record.getId() != null) {
                    dao.update(record);
                } else {
                    dao.insert(record);
                }
            }
        });

        // Read once here, so the background write uses the data as it was when save ran.
        final String data = record.getData();

        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream fout = null;
                try {
                    synchronized (propsDirLock) {
                        String propsDir = propsDir(parts.dir);
                        storage.StorageFile propsDirF = Storage.resolveFile(context, propsDir);
                        // checked each time: the recordings folder may be another one by now
                        if (!propsDirF.exists()) {
                            propsDirF.mkdirs();
                        }
                    }

                    storage.StorageFile recordPropsF = Storage.resolveFile(context, jsonPath(parts.dir, parts.name));
                    fout = recordPropsF.openOutputStream();
                    fout.write(data.getBytes());
                    fout.flush();
                    fout.close();
                } catch (Storage.CreateFileException | IOException | NullPointerException e) {
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });
    }

    // runs the action, retrying up to five times after a short pause while the database is locked
    private static void runWithRetry(Runnable r) {
        // There are six attempts in all. Attempts i = 0 to 4 each sleep via AppUtils.sleep(10)
        // after a lock error, and at i = 5 the lock exception is rethrown to the caller.
        for (int i = 0; ; ++i) {
            try {
                r.run();
                return;
            } catch (SQLiteDatabaseLockedException e) {
                if (i >= 5) {
                    throw e;
                }
                AppUtils.sleep(10);
            }
        }
    }

    /**
     * onUpgrade is overridden with an empty body, so a schema version change leaves existing
     * tables untouched.
     */
    public static class RecordPropertiesOpenHelper extends RecordDatabaseSchema.OpenHelper {
        public RecordPropertiesOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        }
    }
}
