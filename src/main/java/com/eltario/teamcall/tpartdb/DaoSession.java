/*
 * Gives access to GroupModelDao: the constructor takes the config that DaoMaster registered, gives
 * it its own identity scope, builds the DAO and registers it under GroupModel.class for
 * entity-based session calls.
 */
package com.eltario.teamcall.tpartdb;

import java.util.Map;

import com.eltario.teamcall.model.GroupModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@link AbstractDaoSession} 的实现，
 * 用于获取实体表的DAO
 */
public class DaoSession extends AbstractDaoSession {


    private final DaoConfig daoConfig;
    private final GroupModelDao groupModelDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions; if DaoMaster
        // never registered GroupModelDao, get returns null and the clone call throws.
        daoConfig = daoConfigMap.get(GroupModelDao.class).clone();
        daoConfig.initIdentityScope(type);

        groupModelDao = new GroupModelDao(daoConfig, this);

        registerDao(GroupModel.class, groupModelDao);
    }
    
    public GroupModelDao getGroupModelDao() {
        return groupModelDao;
    }

}
