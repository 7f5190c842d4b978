/*
 * Per-session holder of the RecordPropertiesDao, built from the master's shared configuration with
 * its own identity scope.
 */
package com.evrevia.acr.database;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class RecordDatabaseSession extends AbstractDaoSession {

    private final RecordPropertiesDao recordPropertiesDao;
    private final DaoConfig daoConfig ;

    public RecordDatabaseSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning gives this session its own config copy, so the identity scope set next belongs
        // to this session alone. The map must hold a RecordPropertiesDao entry, or get returns
        // null and clone throws.
        daoConfig = daoConfigMap.get(RecordPropertiesDao.class).clone();
        daoConfig.initIdentityScope(type);

        recordPropertiesDao = new RecordPropertiesDao(daoConfig, this);

        // Lets generic session calls on CallRecord objects find this DAO.
        registerDao(CallRecord.class, recordPropertiesDao);
    }

    public RecordPropertiesDao getRecordPropertiesDao() {
        return recordPropertiesDao;
    }

}
