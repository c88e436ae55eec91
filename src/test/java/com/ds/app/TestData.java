package com.ds.app;

import com.ds.org.Person;
import com.ds.org.Role;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Builds the test database from the shipped schema, on the URL of the shipped settings:
 * <pre>
 * org o1 总部 > o2 研发部 > o3 测试组; persons p1 (o1), p2 (o2), p3 (o3), p4, p5; role r1 = p1, p4
 * app a1 办公系统 > a2 人事管理 > a4 考勤; a1 > a3 财务管理
 * modules m1 (a1, no English name), m2 (a2), m3 (a3), m4 (a4)
 * m2 and a2 each: role r1, org o2, person p5, disabled p4
 * desktop of p1; public window mp1 of m2; p1's module entries pm1 (m2) with children pm2 (m3), pm3 (m4)
 * </pre>
 */
class TestData {
    static void create() {
        // Empties the shared in-memory database, so every call starts from the same fixture.
        sql("DROP ALL OBJECTS");
        sql("RUNSCRIPT FROM 'classpath:/app-schema.sql'");
        sql("RUNSCRIPT FROM 'classpath:/org-schema.sql'");
        sql("INSERT INTO ORG_ORG VALUES ('o1', '总部', NULL), ('o2', '研发部', 'o1'), ('o3', '测试组', 'o2')");
        sql("INSERT INTO ORG_PERSON VALUES ('p1', '张三', 'o1'), ('p2', '李四', 'o2'), ('p3', '王五', 'o3'),"
                + " ('p4', '赵六', NULL), ('p5', '孙七', NULL)");
        sql("INSERT INTO ORG_ROLE VALUES ('r1', '管理员')");
        sql("INSERT INTO ORG_ROLE_PERSON VALUES ('r1', 'p1'), ('r1', 'p4')");
        // a2 and a3 sit under a1 and a4 under a2; only a1 has a brief.
        sql("INSERT INTO DS_APP (APPID, APPNAME, APPINDEX, PARENTAPPID, APPBRIEF) VALUES ('a1', '办公系统', 1, NULL, '总入口'),"
                + " ('a2', '人事管理', 1, 'a1', NULL), ('a3', '财务管理', 2, 'a1', NULL), ('a4', '考勤', 1, 'a2', NULL)");
        sql("INSERT INTO DS_MODULE (MODULEID, NAME, ENNAME, MODULEINDEX, SERVICEID) VALUES ('m1', '通讯录', NULL, 1, 's1'),"
                + " ('m2', '请假申请', 'Leave', 2, 's2'), ('m3', '报销', 'Expenses', 3, 's3'), ('m4', '打卡', 'Clock', 4, 's4')");
        sql("INSERT INTO DS_MODULE_APP VALUES ('m1', 'a1'), ('m2', 'a2'), ('m3', 'a3'), ('m4', 'a4')");
        sql("INSERT INTO DS_MODULE_ROLE VALUES ('m2', 'r1')");
        sql("INSERT INTO DS_MODULE_ORG VALUES ('m2', 'o2')");
        // The first value is the row's own id, not a module or person.
        sql("INSERT INTO DS_MODULE_PERSON VALUES ('u1', 'm2', 'p5')");
        sql("INSERT INTO DS_MODULE_DISABLEPERSON VALUES ('u2', 'm2', 'p4')");
        sql("INSERT INTO DS_APP_ROLE VALUES ('a2', 'r1')");
        sql("INSERT INTO DS_APP_ORG VALUES ('a2', 'o2')");
        sql("INSERT INTO DS_APP_PERSON VALUES ('a2', 'p5')");
        sql("INSERT INTO DS_APP_DISABLEPERSON VALUES ('a2', 'p4')");
        sql("INSERT INTO DS_DESKTOPPROPERTY (SETTINGID, PERSONID, THEMEID, WIDGET, MACBAR, MACSHORTCUT, RIGHTBAR)"
                + " VALUES ('s1', 'p1', 'blue', '[\"clock\"]', '[\"mail\"]', '[\"note\"]', '[]')");
        // Positional values, so they follow the column order of the shipped schema.
        sql("INSERT INTO DS_MODULEPROPERTY VALUES ('mp1', 'm2', 'public', 300, 400, 10, 20, 'left')");
        // pm1's CHILDMODULE lists its children as ids separated by commas.
        sql("INSERT INTO DS_PERSONMODULEPROPERTY (ID, MODULEID, PERSONID, NAME, CHILDMODULE, CREATTIME, LASTMODIFIED)"
                + " VALUES ('pm1', 'm2', 'p1', '请假', 'pm2,pm3', NOW(), NOW()), ('pm2', 'm3', 'p1', '报销', NULL, NOW(), NOW()),"
                + " ('pm3', 'm4', 'p1', '打卡', NULL, NOW(), NOW())");
    }

    /**
     * A connection to the database of the shipped settings.
     */
    static Connection connect() throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; without it
        // each sql() call would find an empty database.
        return DriverManager.getConnection("jdbc:h2:mem:ds;DB_CLOSE_DELAY=-1");
    }

    /**
     * Runs the statement; a query gives its first value.
     */
    static Object sql(String sql, Object... values) {
        // Each call uses its own connection in H2's default auto-commit mode, so every statement
        // is stored at once.
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // execute() is true only for a result set; updates and DDL give null.
            ResultSet rs = ps.execute() ? ps.getResultSet() : null;
            // Only the first column of the first row is returned; H2 gives COUNT(*) as a Long,
            // hence the 1L and 0L in the asserts.
            return rs != null && rs.next() ? rs.getObject(1) : null;
        } catch (SQLException e) {
            // Unchecked, so sql() can be called without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Job 6 on the fixture: m2 and a2 are each held by r1 (p1, p4), o2 with o3 below it (p2, p3) and
     * p5 directly, and p4 is disabled.
     */
    static void assertRights(AppManager manager) throws Exception {
        assertEquals(Arrays.asList("r1"), ids(manager.getRoleByModuleId("m2")));
        // p1 comes in through r1, p2 and p3 through o2 and o3 below it, and p5 directly; p4 is in
        // r1 but disabled, so it is left out.
        assertEquals(Arrays.asList("p1", "p2", "p3", "p5"), ids(manager.getPersonByModuleId("m2")));
        assertEquals(Arrays.asList("r1"), ids(manager.getRoleByAppId("a2")));
        assertEquals(Arrays.asList("p1", "p2", "p3", "p5"), ids(manager.getPersonByAppId("a2")));
    }

    static List<String> ids(List<?> objects) {
        List<String> ids = new ArrayList<String>();
        for (Object o : objects) {
            // Anything that is not an App, Module or Role is cast to Person, so any other type
            // throws a ClassCastException.
            ids.add(o instanceof App ? ((App) o).getID() : o instanceof Module ? ((Module) o).getID()
                    : o instanceof Role ? ((Role) o).getID() : ((Person) o).getID());
        }
        return ids;
    }
}
