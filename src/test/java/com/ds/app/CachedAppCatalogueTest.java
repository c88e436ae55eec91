package com.ds.app;

import com.ds.app.database.DbModuleProperty;
import com.ds.app.database.DbPersonModuleProperty;
import com.ds.server.eumus.ConfigCode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.ds.app.TestData.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The catalogue with caching on: everything is loaded once, at the start, and served from the
 * caches. Each test leaves the rows it changes as they were.
 */
class CachedAppCatalogueTest {
    private static AppManager manager;
    private static AppCacheManager cacheManager;

    @BeforeAll
    static void startWithCaching() {
        System.setProperty("app.cache.enabled", "true");
        TestData.create();
        manager = AppManagerFactory.getAppManager(ConfigCode.app);
        cacheManager = AppCacheManager.getInstance(ConfigCode.app);
    }

    @Test
    void lookupsAreServedFromTheCachesUntilReloadedOrRemoved() throws Exception {
        assertSame(manager.getAppByID("a3"), manager.getAppByID("a3"));
        assertThrows(AppNotFoundException.class, () -> manager.getAppByID("nope"));
        TestData.sql("UPDATE DS_APP SET APPNAME = APPNAME || '*'");
        TestData.sql("UPDATE DS_MODULE SET NAME = NAME || '*'");
        try {
            assertEquals("财务管理", cacheManager.getAppByID("a3").getName());
            assertEquals("报销", cacheManager.getModuleByID("m3").getName());

            cacheManager.removeApp("a3");
            assertEquals("财务管理*", cacheManager.getAppByID("a3").getName());
            cacheManager.removeModule("m3");
            assertEquals("报销*", cacheManager.getModuleByID("m3").getName());
            assertEquals("人事管理", cacheManager.getAppByID("a2").getName());
            cacheManager.reloadCache();
            assertEquals("人事管理*", cacheManager.getAppByID("a2").getName());
        } finally {
            TestData.sql("UPDATE DS_APP SET APPNAME = LEFT(APPNAME, LENGTH(APPNAME) - 1)");
            TestData.sql("UPDATE DS_MODULE SET NAME = LEFT(NAME, LENGTH(NAME) - 1)");
        }
        cacheManager.reloadAll();
        assertEquals("人事管理", cacheManager.getAppByID("a2").getName());
    }

    @Test
    void rightsAndAppLinksAreLoadedWithoutDoubles() throws Exception {
        TestData.assertRights(manager);
        cacheManager.reloadCache();
        TestData.assertRights(manager);
        assertEquals(Arrays.asList("a2"), ids(manager.getModuleByID("m2").getAppList()));
    }

    @Test
    void grantIsSeenAtOnce() throws Exception {
        assertEquals(Arrays.asList(), ids(manager.getPersonByModuleId("m4")));
        manager.addModule2Person("p3", "m4");
        assertEquals(Arrays.asList("p3"), ids(manager.getPersonByModuleId("m4")));
        manager.removeModule4Person("p3", "m4");
        assertEquals(Arrays.asList(), ids(manager.getPersonByModuleId("m4")));
    }

    @Test
    void settingsComeFromTheCachesWithEveryStoredColumnAndAreReadBackAfterCommit() throws Exception {
        assertEquals("[\"clock\"]", cacheManager.getDeskTopPropertyByID("p1").getWidget());
        DbModuleProperty window = cacheManager.getModulePropertyByModuleId("m2");
        assertSame(window, cacheManager.getModulePropertyByID("mp1"));
        assertEquals("left", window.getDesktopLocation());
        window.update();
        window.commit(null);
        assertEquals("left", TestData.sql("SELECT DESKTOPLOCATION FROM DS_MODULEPROPERTY"));

        DbPersonModuleProperty entry = cacheManager.getPersonModulePropertyByID("pm1", "p1");
        assertEquals("请假", entry.getName());
        entry.setName("休假");
        entry.update();
        entry.commit(null);
        assertEquals("休假", cacheManager.getPersonModulePropertyByID("pm1", "p1").getName());
        entry.setName("请假");
        entry.update();
        entry.commit(null);
        assertEquals(0L, TestData.sql("SELECT COUNT(*) FROM DS_PERSONMODULEPROPERTY WHERE CAST(CREATTIME AS TIME) = '00:00:00'"));
    }
}
