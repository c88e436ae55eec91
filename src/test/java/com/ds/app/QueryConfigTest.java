/*
 * Rewrites the shipped app-queries.xml before the database and the manager are set up. The copy
 * sets topIds to "a3;a2", removes the column mappings of several optional keys and drops the
 * Module-App query. The file is written to a temporary path that the system property app.queries
 * points to. The tests then check that top apps follow the id list, that the app list still loads,
 * and that fields with no mapping keep their defaults and are not written back.
 */
package com.ds.app;

import com.ds.app.database.DbDeskTopProperty;
import com.ds.app.database.DbModuleProperty;
import com.ds.server.eumus.ConfigCode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Scanner;

import static com.ds.app.TestData.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shipped queries with a top id list configured, the optional columns appBrief, macbar,
 * macshortcut, rightbar, desktopLocation, ifSSO and moduleType unmapped and the optional
 * Module-App query left out.
 */
class QueryConfigTest {
    private static AppManager manager;

    @BeforeAll
    static void configure() throws Exception {
        String queries;
        try (InputStream in = QueryConfigTest.class.getClassLoader().getResourceAsStream("app-queries.xml")) {
            // The delimiter \A matches only at the start of the input, so the single token is the
            // whole file.
            queries = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Path file = Files.createTempFile("app-queries", ".xml");
        // The first regex removes each opening column tag of the listed keys up to its first '>'.
        // In the second, (?s) lets .*? run across line breaks, and the lazy match stops at the
        // first </query>, so only the Module-App element is removed.
        Files.write(file, queries.replace("topIds=\"\"", "topIds=\"a3;a2\"")
                .replaceAll("<column key=\"(appBrief|macbar|macshortcut|rightbar|desktopLocation|ifSSO|moduleType)\"[^>]*>", "")
                .replaceAll("(?s)<query name=\"Module-App\">.*?</query>", "")
                .getBytes(StandardCharsets.UTF_8));
        file.toFile().deleteOnExit();
        // Set before TestData.create and getAppManager so that both see the rewritten queries.
        System.setProperty("app.queries", file.toString());
        TestData.create();
        manager = AppManagerFactory.getAppManager(ConfigCode.app);
    }

    @Test
    void topAppsComeFromTheTopIdListBeforeTheTopQuery() {
        // Top apps follow the order of the id list, a3 and then a2, not their app index.
        assertEquals(Arrays.asList("a3", "a2"), ids(manager.getTopApps()));
    }

    @Test
    void appListIsReadWithoutTheModuleAppQuery() {
        // The order is depth-first from a1: a2, then a2's sub-app a4, then a3, even without the
        // Module-App query.
        assertEquals(Arrays.asList("a1", "a2", "a4", "a3"), ids(manager.getAppList()));
    }

    @Test
    void unmappedBriefStaysUnset() throws Exception {
        // The fixture stores 总入口 as a1's brief, but with appBrief unmapped it stays null.
        assertNull(manager.getAppByID("a1").getBrief());
        assertEquals("办公系统", manager.getAppByID("a1").getName());
    }

    @Test
    void moduleWithoutSsoFlagAndTypeHasACacheSize() throws Exception {
        // With ifSSO and moduleType unmapped the module still loads and reports a positive cache
        // size.
        assertTrue(AppRoManager.getInstance().getModuleByID("m1").getCachedSize() > 0);
    }

    @Test
    void unmappedSettingColumnsKeepTheirDefaultsAndAreNotWritten() throws Exception {
        AppCacheManager cacheManager = AppCacheManager.getInstance(ConfigCode.app);
        DbDeskTopProperty desktop = cacheManager.getDeskTopPropertyByID("p1");
        // Macbar and macshortcut read as "[]" and rightbar as ["jame","mainpanel"], although the
        // fixture row stores other values.
        assertEquals(Arrays.asList("[]", "[]", "[\"jame\",\"mainpanel\"]"),
                Arrays.asList(desktop.getMacbar(), desktop.getMacshortcut(), desktop.getRightbar()));
        desktop.update();
        desktop.commit(null);
        // THEMEID keeps blue, while the replaced row has a null MACBAR, so unmapped columns are
        // left out of the write.
        assertEquals(Arrays.asList("blue", null), Arrays.asList(TestData.sql("SELECT THEMEID FROM DS_DESKTOPPROPERTY"),
                TestData.sql("SELECT MACBAR FROM DS_DESKTOPPROPERTY")));

        DbModuleProperty window = cacheManager.getModulePropertyByID("mp1");
        assertNull(window.getDesktopLocation());
        window.update();
        window.commit(null);
        // The width stays 400 and DESKTOPLOCATION is stored as null, because the location is no
        // longer mapped.
        assertEquals(Arrays.asList(400, null), Arrays.asList(TestData.sql("SELECT WIDTH FROM DS_MODULEPROPERTY"),
                TestData.sql("SELECT DESKTOPLOCATION FROM DS_MODULEPROPERTY")));
    }
}
