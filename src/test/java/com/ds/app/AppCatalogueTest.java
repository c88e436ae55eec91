package com.ds.app;

import com.ds.app.database.DbApp;
import com.ds.app.filter.RightAppFilter;
import com.ds.app.filter.RightModuleFilter;
import com.ds.app.proxy.AppProxy;
import com.ds.app.proxy.ModuleProxy;
import com.ds.org.PersonNotFoundException;
import com.ds.server.eumus.ConfigCode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static com.ds.app.TestData.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The catalogue with caching off, as the shipped settings have it: every lookup reads the database.
 */
class AppCatalogueTest {
    private AppManager manager;

    @BeforeEach
    void createDatabase() {
        TestData.create();
        manager = AppManagerFactory.getAppManager(ConfigCode.app);
    }

    @Test
    void appListHoldsEachAppWithItsModuleIds() {
        List<App> apps = manager.getAppList();
        assertEquals(Arrays.asList("a1", "a2", "a4", "a3"), ids(apps));
        for (App app : apps) {
            assertEquals(Arrays.asList("m" + app.getID().substring(1)), ((DbApp) app).getModuleIdList());
        }
        apps.sort(null);
        assertEquals(Arrays.asList("a3", "a1", "a2", "a4"), ids(apps));
    }

    @Test
    void appsAndModulesAreFoundByIdAndUnknownIdsThrow() throws Exception {
        assertEquals("人事管理", manager.getAppByID("a2").getName());
        assertEquals("总入口", manager.getAppByID("a1").getBrief());
        assertNull(manager.getAppByID("a2").getBrief());
        assertEquals("人事管理", ((DbApp) manager.getAppByID("a2")).clone().getName());
        assertThrows(AppNotFoundException.class, () -> manager.getAppByID("nope"));
        assertThrows(ModuleNotFoundException.class, () -> manager.getModuleByID("nope"));
        assertThrows(ModuleNotFoundException.class, () -> manager.getModuleByServiceID("nope"));
        assertThrows(ModuleNotFoundException.class, () -> manager.getPersonByModuleId("nope"));
        assertThrows(ModuleNotFoundException.class, () -> manager.getRoleByAppId("nope"));
        assertThrows(ModuleNotFoundException.class, () -> manager.getPersonByAppId("nope"));
        TestData.sql("DROP TABLE DS_APP");
        assertThrows(AppNotFoundException.class, () -> manager.getAppByID("a1"));
    }

    @Test
    void topAppsComeFromTheTopQueryElseARootAppIsCreated() throws Exception {
        assertEquals(Arrays.asList("a1"), ids(manager.getTopApps()));

        TestData.sql("DELETE FROM DS_APP");
        List<App> top = manager.getTopApps();
        assertEquals(1, top.size());
        App stored = manager.getAppByID(top.get(0).getID());
        assertEquals("应用中心", stored.getName());
        assertEquals("00000000-0000-0000-0000-000000000000", stored.getParentId());
        assertEquals(ids(top), ids(manager.getTopApps()));
        TestData.sql("DROP TABLE DS_APP");
        assertEquals(Arrays.asList(), manager.getTopApps());
    }

    @Test
    void appTreeIsWalkedDownAndUp() throws Exception {
        App root = manager.getAppByID("a1");
        assertEquals(Arrays.asList("a2", "a3"), ids(root.getChildrenList()));
        assertEquals(Arrays.asList("a2", "a4", "a3"), ids(root.getChildrenRecursivelyList()));
        assertEquals(Arrays.asList("a2", "a1"), ids(manager.getAppByID("a4").getAllParent()));
        assertEquals(Arrays.asList(), root.getAllParent());
        assertEquals(Arrays.asList("m1"), ids(root.getModuleList()));
        assertEquals(Arrays.asList("m1", "m2", "m4", "m3"), ids(root.getModuleListRecursively()));
    }

    @Test
    void modulesAreFoundByIdAndServiceIdWithTheirEnglishNames() throws Exception {
        assertEquals("请假申请", manager.getModuleByID("m2").getName());
        assertEquals("m3", manager.getModuleByServiceID("s3").getID());
        List<Module> moduleList = manager.getModuleList();
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4"), ids(moduleList));
        moduleList.sort(null);
        assertEquals(Arrays.asList("m4", "m3", "m2", "m1"), ids(moduleList));
        assertEquals("tongxunlu", ((ModuleProxy) manager.getModuleByID("m1")).getEnName());
        assertEquals("Leave", ((ModuleProxy) manager.getModuleByID("m2")).getEnName());

        TestData.sql("UPDATE DS_MODULE SET ENNAME = 'Leave' WHERE MODULEID = 'm3'");
        AppRoManager modules = AppRoManager.getInstance();
        assertNotEquals(modules.getModuleByID("m2"), modules.getModuleByID("m3"));
        assertTrue(modules.getModuleByID("m3").compareTo(modules.getModuleByID("m2")) < 0);
        assertEquals(modules.getModuleByID("m1"), modules.getModuleByID("m1"));
        modules.removeModule("m2");
        assertEquals("请假申请", modules.getModuleByID("m2").getName());
        assertEquals(manager.getModuleByID("m2"), manager.getModuleByID("m2"));
        assertNotEquals(manager.getModuleByID("m2"), manager.getModuleByID("m3"));
        assertTrue(manager.getAppByID("a2").getModuleList().contains(manager.getModuleByID("m2")));
    }

    @Test
    void everyLookupReadsTheDatabase() throws Exception {
        manager.getAppByID("a3");
        manager.getModuleByID("m3");
        TestData.sql("UPDATE DS_APP SET APPNAME = '财务' WHERE APPID = 'a3'");
        TestData.sql("UPDATE DS_MODULE SET NAME = '费用' WHERE MODULEID = 'm3'");
        assertEquals("财务", manager.getAppByID("a3").getName());
        assertEquals("费用", manager.getModuleByID("m3").getName());
    }

    @Test
    void rightsComeFromRolesOrgsAndGrantsLessDisabledPersons() throws Exception {
        TestData.assertRights(manager);
    }

    @Test
    void appRoleAndDisabledPersonListsLoadOnceAndDoNotGrow() throws Exception {
        DbApp app = (DbApp) manager.getAppByID("a2");
        app.getRoleList();
        app.getDisablePersonList();
        TestData.sql("DELETE FROM DS_APP_ROLE");
        TestData.sql("DELETE FROM DS_APP_DISABLEPERSON");
        assertEquals(Arrays.asList("r1"), app.getRoleIdList());
        assertEquals(Arrays.asList("p4"), ids(app.getDisablePersonList()));
    }

    @Test
    void moduleIsGrantedTakenBackSuspendedAndResumed() throws Exception {
        manager.addModule2Person("p2", "m3");
        assertEquals(Arrays.asList("p2"), ids(manager.getPersonByModuleId("m3")));
        manager.suspendModule("p2", "m3");
        assertEquals(Arrays.asList(), ids(manager.getPersonByModuleId("m3")));
        manager.resumeModule("p2", "m3");
        assertEquals(Arrays.asList("p2"), ids(manager.getPersonByModuleId("m3")));
        manager.removeModule4Person("p2", "m3");
        assertEquals(Arrays.asList(), ids(manager.getPersonByModuleId("m3")));

        assertThrows(ModuleNotFoundException.class, () -> manager.addModule2Person("p2", "nope"));
        assertThrows(PersonNotFoundException.class, () -> manager.addModule2Person("nope", "m3"));
        assertThrows(PersonNotFoundException.class, () -> manager.suspendModule("nope", "m2"));
        assertEquals(Arrays.asList(), ids(manager.getPersonByModuleId("m3")));

        TestData.sql("DROP TABLE DS_MODULE_PERSON");
        TestData.sql("DROP TABLE DS_MODULE_DISABLEPERSON");
        assertThrows(ModuleNotFoundException.class, () -> manager.addModule2Person("p2", "m3"));
        assertThrows(ModuleNotFoundException.class, () -> manager.removeModule4Person("p2", "m3"));
        assertThrows(ModuleNotFoundException.class, () -> manager.suspendModule("p2", "m3"));
        assertThrows(ModuleNotFoundException.class, () -> manager.resumeModule("p2", "m3"));
    }

    @Test
    void rightsFilteredViewKeepsListedModulesAndTheAppsThatHoldThem() throws Exception {
        AppProxy view = new AppProxy(manager.getAppByID("a1"), new RightAppFilter(),
                new RightModuleFilter(Arrays.asList("m2", "m4")));
        assertEquals(Arrays.asList(), ids(view.getModuleList()));
        assertEquals(Arrays.asList("a2"), ids(view.getChildrenList()));
        assertEquals(Arrays.asList("a2"), view.getChildIdList());
        assertEquals(Arrays.asList("a2", "a4"), ids(view.getChildrenRecursivelyList()));
        assertEquals(Arrays.asList("m2", "m4"), ids(view.getModuleListRecursively()));

        AppProxy child = new AppProxy(manager.getAppByID("a2"), null, new RightModuleFilter(Arrays.asList("m2")));
        assertEquals(Arrays.asList("m2"), child.getModuleIdList());
    }
}
