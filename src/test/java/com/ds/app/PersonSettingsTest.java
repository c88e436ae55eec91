/*
 * Exercises three kinds of per-person settings read through AppCacheManager: the desktop row,
 * module window properties and desktop module entries. Each test loads an object, changes it with
 * setters, calls update() and then commit(). A null connection makes commit run on its own
 * connection; a caller's connection makes it wait for the caller's commit. The tests then read the
 * stored values back with separate SQL. The database is rebuilt before every test, so changes made
 * by one test never reach the next.
 */
package com.ds.app;

import com.ds.app.database.DbDeskTopProperty;
import com.ds.app.database.DbModuleProperty;
import com.ds.app.database.DbPersonModuleProperty;
import com.ds.server.eumus.ConfigCode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A person's desktop, module windows and desktop module entries, with caching off.
 */
class PersonSettingsTest {
    private AppCacheManager cacheManager;

    @BeforeEach
    void createDatabase() {
        TestData.create();
        cacheManager = AppCacheManager.getInstance(ConfigCode.app);
    }

    @Test
    void desktopRowIsReplacedOnCommitAndReadBack() throws Exception {
        // The fixture's desktop row for p1 carries theme blue, macbar ["mail"] and rightbar [].
        DbDeskTopProperty desktop = cacheManager.getDeskTopPropertyByID("p1");
        assertEquals("blue", desktop.getThemeId());
        assertEquals("[\"mail\"]", desktop.getMacbar());
        assertEquals("[]", desktop.getRightbar());
        desktop.setThemeId("red");
        desktop.update();
        // update() alone is not enough to store the change; commit(null) writes it on its own
        // connection.
        desktop.commit(null);

        DbDeskTopProperty stored = cacheManager.getDeskTopPropertyByID("p1");
        assertEquals("red", stored.getThemeId());
        assertEquals("[\"clock\"]", stored.getWidget());
        assertEquals("[\"note\"]", stored.getMacshortcut());
        // Committing keeps exactly one desktop row, but its SETTINGID is no longer the fixture's
        // s1, so the row is replaced rather than updated in place.
        assertEquals(1L, TestData.sql("SELECT COUNT(*) FROM DS_DESKTOPPROPERTY"));
        assertNotEquals("s1", TestData.sql("SELECT SETTINGID FROM DS_DESKTOPPROPERTY"));
        // An empty person id throws rather than returning an empty desktop.
        assertThrows(DeskTopPropertyNotFoundException.class, () -> cacheManager.getDeskTopPropertyByID(""));
        cacheManager.getDeskTopPropertyCache().clear();
        // After the cache is cleared, looking up p1 still gives the committed theme, so this cache
        // fills itself from the database on a miss.
        assertEquals("red", ((DbDeskTopProperty) cacheManager.getDeskTopPropertyCache().get("p1")).getThemeId());
    }

    @Test
    void moduleWindowIsReadByModuleOrIdChangedAndDeleted() throws Exception {
        DbModuleProperty window = cacheManager.getModulePropertyByModuleId("m2");
        // Looking the window up by module m2 finds the property mp1.
        assertEquals("mp1", window.getID());
        assertEquals("left", window.getDesktopLocation());
        cacheManager.getModulePrivateProcertyCache().clear();
        // The private cache is keyed by property id and the public cache by module id; both refill
        // after being cleared.
        assertEquals("m2", ((DbModuleProperty) cacheManager.getModulePrivateProcertyCache().get("mp1")).getModuleId());
        cacheManager.getModulePublicProcertyCache().clear();
        assertEquals("mp1", ((DbModuleProperty) cacheManager.getModulePublicProcertyCache().get("m2")).getID());
        window.setWidth(500);
        window.update();
        window.commit(null);

        DbModuleProperty stored = cacheManager.getModulePropertyByID("mp1");
        // The fixture row holds height 300 and width 400, so only the width moves to 500, while
        // height, x, y and the location are unchanged.
        assertEquals(Arrays.asList(500, 300, 10, 20), Arrays.asList(stored.getWidth(), stored.getHeight(),
                stored.getX(), stored.getY()));
        assertEquals("left", stored.getDesktopLocation());
        try (Connection c = TestData.connect()) {
            // The delete runs on a caller's connection, which is closed at the end of the block.
            stored.deleteModuleProperty(c);
        }
        // After the delete, a lookup of mp1 does not throw; it returns an object whose module id
        // is null.
        assertNull(cacheManager.getModulePropertyByID("mp1").getModuleId());
        assertThrows(ModuleNotFoundException.class, () -> cacheManager.getModulePropertyByID(""));
        assertThrows(ModuleNotFoundException.class, () -> cacheManager.getModulePropertyByModuleId(""));
    }

    @Test
    void personModuleEntryIsReadWithItsChildrenAndChanged() throws Exception {
        // The lookup needs both the entry id and the person id.
        DbPersonModuleProperty entry = cacheManager.getPersonModulePropertyByID("pm1", "p1");
        assertEquals("请假", entry.getName());
        List<String> children = new ArrayList<String>();
        for (DbPersonModuleProperty child : entry.getChildModuleList()) {
            children.add(child.getID() + " " + child.getName());
        }
        // The children follow the order of the stored CHILDMODULE list 'pm2,pm3'.
        assertEquals(Arrays.asList("pm2 报销", "pm3 打卡"), children);
        // Constructed from module m3 and person p1, the entry resolves to the stored id pm2.
        assertEquals("pm2", new DbPersonModuleProperty("m3", ConfigCode.app, "p1").getID());
        entry.setName("休假");
        entry.update();
        entry.commit(null);

        assertEquals("休假", cacheManager.getPersonModulePropertyByID("pm1", "p1").getName());
        // After the commit, no creation time has been cut to midnight, so the time of day survives
        // the write.
        assertEquals(0L, TestData.sql("SELECT COUNT(*) FROM DS_PERSONMODULEPROPERTY WHERE CAST(CREATTIME AS TIME) = '00:00:00'"));
        assertThrows(ModuleNotFoundException.class, () -> cacheManager.getPersonModulePropertyByID("", "p1"));
        assertThrows(ModuleNotFoundException.class, () -> cacheManager.getPersonModulePropertyByID("nope", "p1"));
    }

    @Test
    void commitOnACallersConnectionWaitsForTheCallersCommit() throws Exception {
        DbDeskTopProperty desktop = cacheManager.getDeskTopPropertyByID("p1");
        desktop.setThemeId("red");
        desktop.update();
        DbModuleProperty window = cacheManager.getModulePropertyByID("mp1");
        window.setWidth(500);
        window.update();
        DbPersonModuleProperty entry = cacheManager.getPersonModulePropertyByID("pm1", "p1");
        entry.setName("休假");
        entry.update();
        try (Connection c = TestData.connect()) {
            desktop.commit(c);
            window.commit(c);
            entry.commit(c);
            // Before c.commit(), reads on other connections still see the fixture values (blue,
            // width 400, 请假), so none of the three commits made its change visible on its own.
            assertEquals(Arrays.asList("blue", 400, "请假"), stored());
            c.commit();
        }
        // Once the caller commits, all three changes appear together.
        assertEquals(Arrays.asList("red", 500, "休假"), stored());
    }

    @Test
    void failedCommitIsReportedAndRolledBackOnlyOnItsOwnConnection() throws Exception {
        // "%201s" pads "x" with leading spaces to 201 characters; the test expects that length to
        // make each write fail.
        String tooLong = String.format("%201s", "x");
        DbDeskTopProperty desktop = cacheManager.getDeskTopPropertyByID("p1");
        desktop.setThemeId(tooLong);
        desktop.update();
        DbModuleProperty window = cacheManager.getModulePropertyByID("mp1");
        window.setDesktopLocation(tooLong);
        window.update();
        DbPersonModuleProperty entry = cacheManager.getPersonModulePropertyByID("pm1", "p1");
        entry.setName(tooLong);
        entry.update();
        assertThrows(SQLException.class, () -> desktop.commit(null));
        assertThrows(SQLException.class, () -> window.commit(null));
        assertThrows(SQLException.class, () -> entry.commit(null));
        // After a failed commit on its own connection, nothing of the change is left in the
        // database.
        assertEquals(Arrays.asList("blue", 400, "请假"), stored());
        try (Connection c = TestData.connect()) {
            assertThrows(SQLException.class, () -> desktop.commit(c));
            assertThrows(SQLException.class, () -> window.commit(c));
            assertThrows(SQLException.class, () -> entry.commit(c));
            // A failure on the caller's connection leaves that connection open; closing it stays
            // the caller's job.
            assertFalse(c.isClosed());
        }

        TestData.sql("UPDATE DS_PERSONMODULEPROPERTY SET CREATTIME = NULL WHERE ID = 'pm2'");
        DbPersonModuleProperty undated = cacheManager.getPersonModulePropertyByID("pm2", "p1");
        undated.update();
        // With CREATTIME set to null, commit fails with NullPointerException instead of an
        // SQLException.
        assertThrows(NullPointerException.class, () -> undated.commit(null));
        TestData.sql("UPDATE DS_PERSONMODULEPROPERTY SET NAME = '费用' WHERE ID = 'pm2'");
        // A plain UPDATE through a new connection still succeeds afterwards, so the failed commit
        // leaves the row writable.
        assertEquals(1L, TestData.sql("SELECT COUNT(*) FROM DS_PERSONMODULEPROPERTY WHERE NAME = '费用'"));
    }

    private static List<Object> stored() {
        // Each value comes from its own connection and is the first value of its query, so this
        // relies on the desktop and module property tables holding one row each.
        return Arrays.asList(TestData.sql("SELECT THEMEID FROM DS_DESKTOPPROPERTY"),
                TestData.sql("SELECT WIDTH FROM DS_MODULEPROPERTY"),
                TestData.sql("SELECT NAME FROM DS_PERSONMODULEPROPERTY WHERE ID = 'pm1'"));
    }
}
