/*
 * greenDAO master for the call-record database at schema version 1001, holding the single
 * RecordPropertiesDao. OpenHelper creates the table when a new database file is made. newSession
 * hands out RecordDatabaseSession objects that share this master's database and DAO configuration.
 */
package com.evrevia.acr.database;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class RecordDatabaseSchema extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1001;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        RecordPropertiesDao.createTable(db, ifNotExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means a plain CREATE TABLE, which fails if the table exists; onCreate runs
            // only for a new database.
            createAllTables(db, false);
        }
    }

    public RecordDatabaseSchema(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap, and RecordDatabaseSession reads the RecordPropertiesDao
        // entry from that map.
        registerDaoClass((Class) RecordPropertiesDao.class);
    }
    
    public RecordDatabaseSession newSession() {
        // Session scope caches entities by key, so loading the same row twice in one session
        // returns the same CallRecord object.
        return new RecordDatabaseSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public RecordDatabaseSession newSession(IdentityScopeType type) {
        return new RecordDatabaseSession(db, type, daoConfigMap);
    }

}
