/*
 * Maps CallRecord objects to rows of RECORD_PROPERTIES for greenDAO: an autoincrement _id, a PATH
 * text and a DATA text holding the record's JSON properties. Bind methods write entity fields to
 * statement parameters 1 to 3 in column order. Read methods take them back from a cursor at an
 * offset, and a null id means a row not yet inserted. A unique index on PATH allows one row per
 * path.
 */
package com.evrevia.acr.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "RECORD_PROPERTIES".
 */
public class RecordPropertiesDao extends AbstractDao {

    public static final String TABLENAME = "RECORD_PROPERTIES";

    /**
     * Properties of entity CallRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first number of each Property is its column position; statement parameters are that
         * number plus one, and cursor columns are offset plus it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property Data = new Property(2, String.class, "data", false, "DATA");
    }


    public RecordPropertiesDao(DaoConfig config, RecordDatabaseSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RECORD_PROPERTIES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PATH\" TEXT NOT NULL ," + // 1: path
                "\"DATA\" TEXT NOT NULL );"); // 2: data
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_RECORD_PROPERTIES_PATH_DESC ON \"RECORD_PROPERTIES\"" +
                " (\"PATH\" DESC);");
    }

    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        return updateKey((CallRecord) entity, rowId);
    }
    protected final Long updateKey(CallRecord entity, long rowId) {
        // Puts the row id from the insert on the entity, so getId is non-null from then on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Object getKey(Object entity) {
        return getEntityKey((CallRecord) entity);
    }
    public Long getEntityKey(CallRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    protected final void bindEntity(DatabaseStatement stmt, CallRecord entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns a new AUTOINCREMENT id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getPath());
        // bindString rejects null, matching the NOT NULL columns. A fresh record has null data
        // until setData or a property change, and saveAndGetData fills it.
        stmt.bindString(3, entity.getData());
    }

    /**
     * Same binding as bindEntity, for a raw SQLiteStatement.
     */
    protected final void bindEntityStatement(SQLiteStatement stmt, CallRecord entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getPath());
        stmt.bindString(3, entity.getData());
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindEntityStatement(stmt, (CallRecord) entity);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Object entity) {
        bindEntity(stmt, (CallRecord) entity);
    }

    /** Reads an entity from the cursor starting at the given column offset. */
    @Override
    public CallRecord readEntity(Cursor cursor, int offset) {
        CallRecord entity = new CallRecord();
        readEntityValues(cursor, entity, offset);
        return entity;
    }

    public void readEntityValues(Cursor cursor, CallRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.getString(offset + 1));
        // setData also clears the property cache, so properties are parsed from the row text on
        // next access.
        entity.setData(cursor.getString(offset + 2));
     }

    /** Reads the key column at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected void readEntity(Cursor cursor, Object entity, int offset) {
        readEntityValues(cursor, (CallRecord) entity, offset);
    }

    @Override
    protected boolean hasKey(Object entity) {
        // A key exists only once an id is set, either read from a row or assigned after insert.
        return ((CallRecord) entity).getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    
}
