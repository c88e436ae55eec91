package com.ds.app;

import com.ds.server.eumus.ConfigCode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * With caching on, the caches are refreshed every app.cache.lifeTime ms.
 */
class CacheRefreshTest {
    @Test
    void cachedAppsAreRefreshedEveryLifeTime() throws Exception {
        System.setProperty("app.cache.enabled", "true");
        System.setProperty("app.cache.lifeTime", "200");
        TestData.create();
        AppCacheManager cacheManager = AppCacheManager.getInstance(ConfigCode.app);
        assertEquals("财务管理", cacheManager.getAppByID("a3").getName());
        TestData.sql("UPDATE DS_APP SET APPNAME = '财务' WHERE APPID = 'a3'");
        for (int i = 0; i < 50 && !"财务".equals(cacheManager.getAppByID("a3").getName()); i++) {
            Thread.sleep(100);
        }
        assertEquals("财务", cacheManager.getAppByID("a3").getName());
    }
}
