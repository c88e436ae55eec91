import com.ds.app.App;
import com.ds.app.AppCacheManager;
import com.ds.app.AppManager;
import com.ds.app.AppManagerFactory;
import com.ds.app.Module;
import com.ds.app.database.DbDeskTopProperty;
import com.ds.app.proxy.ModuleProxy;
import com.ds.app.util.ModuleExtTree;
import com.ds.org.Person;
import com.ds.server.eumus.ConfigCode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * The library's caller: builds an H2 database from the shipped schema, fills it with a few apps,
 * modules and an org directory, and reads them back through AppManagerFactory.
 */
public class AppExample {
    public static void main(String[] args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ds;DB_CLOSE_DELAY=-1")) {
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/app-schema.sql'");
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/org-schema.sql'");
            insert(c, "ORG_ORG", "o1", "总部", null);
            insert(c, "ORG_ORG", "o2", "研发部", "o1");
            insert(c, "ORG_PERSON", "p1", "张三", "o1");
            insert(c, "ORG_PERSON", "p2", "李四", "o2");
            insert(c, "ORG_PERSON", "p3", "王五", null);
            insert(c, "ORG_ROLE", "r1", "管理员");
            insert(c, "ORG_ROLE_PERSON", "r1", "p1");
            insert(c, "DS_APP (APPID, APPNAME, APPINDEX, PARENTAPPID)", "a1", "办公系统", 1, null);
            insert(c, "DS_APP (APPID, APPNAME, APPINDEX, PARENTAPPID)", "a2", "人事管理", 1, "a1");
            insert(c, "DS_APP (APPID, APPNAME, APPINDEX, PARENTAPPID)", "a3", "财务管理", 2, "a1");
            insert(c, "DS_MODULE (MODULEID, NAME, ENNAME, MODULEINDEX, SERVICEID)", "m1", "通讯录", null, 1, "s1");
            insert(c, "DS_MODULE (MODULEID, NAME, ENNAME, MODULEINDEX, SERVICEID)", "m2", "请假申请", "Leave", 2, "s2");
            insert(c, "DS_MODULE (MODULEID, NAME, ENNAME, MODULEINDEX, SERVICEID)", "m3", "报销", null, 3, "s3");
            insert(c, "DS_MODULE_APP", "m1", "a1");
            insert(c, "DS_MODULE_APP", "m2", "a2");
            insert(c, "DS_MODULE_APP", "m3", "a3");
            insert(c, "DS_MODULE_ROLE", "m2", "r1");
            insert(c, "DS_MODULE_ORG", "m2", "o2");
        }

        AppManager manager = AppManagerFactory.getAppManager(ConfigCode.app);
        for (App app : manager.getTopApps()) {
            System.out.println("top app: " + app.getName() + ", children: " + names(app.getChildrenList()));
        }
        for (Module module : manager.getModuleList()) {
            System.out.println("module " + module.getID() + ": " + module.getName() + " / "
                    + ((ModuleProxy) module).getEnName());
        }
        System.out.println("may use 请假申请: " + manager.getPersonByModuleId("m2"));

        System.out.println("tree: " + new ModuleExtTree(manager.getModuleList(), null).getChildTree(null));

        AppCacheManager cacheManager = AppCacheManager.getInstance(ConfigCode.app);
        DbDeskTopProperty desktop = cacheManager.getDeskTopPropertyByID("p1");
        desktop.setThemeId("blue");
        desktop.setWallPaperId("长城");
        desktop.update();
        desktop.commit(null);
        DbDeskTopProperty stored = cacheManager.getDeskTopPropertyByID("p1");
        System.out.println("desktop of p1: theme " + stored.getThemeId() + ", wallpaper " + stored.getWallPaperId());
    }

    private static String names(java.util.List<App> apps) {
        StringBuilder names = new StringBuilder();
        for (App app : apps) {
            names.append(names.length() == 0 ? "" : ", ").append(app.getName());
        }
        return names.toString();
    }

    private static void insert(Connection c, String table, Object... values) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (?");
        for (int i = 1; i < values.length; i++) {
            sql.append(", ?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.append(")").toString())) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
