package com.ds.app;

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

/**
 * The shipped queries with a top id list configured and the optional appBrief column unmapped.
 */
class QueryConfigTest {
    private static AppManager manager;

    @BeforeAll
    static void configure() throws Exception {
        String queries;
        try (InputStream in = QueryConfigTest.class.getClassLoader().getResourceAsStream("app-queries.xml")) {
            queries = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Path file = Files.createTempFile("app-queries", ".xml");
        Files.write(file, queries.replace("topIds=\"\"", "topIds=\"a3;a2\"")
                .replace("<column key=\"appBrief\" name=\"APPBRIEF\"/>", "").getBytes(StandardCharsets.UTF_8));
        file.toFile().deleteOnExit();
        System.setProperty("app.queries", file.toString());
        TestData.create();
        manager = AppManagerFactory.getAppManager(ConfigCode.app);
    }

    @Test
    void topAppsComeFromTheTopIdListBeforeTheTopQuery() {
        assertEquals(Arrays.asList("a3", "a2"), ids(manager.getTopApps()));
    }

    @Test
    void unmappedBriefStaysUnset() throws Exception {
        assertNull(manager.getAppByID("a1").getBrief());
        assertEquals("办公系统", manager.getAppByID("a1").getName());
    }
}
