/*
 * Checks the JSON built by ModuleExtTree and ModuleExtMenu from the fixture's modules. Each result
 * is parsed with H2's JSON reader and reduced to an outline of id:leaf pairs with nested brackets,
 * which is then compared as a string. The module list is loaded once and shared by all the tests.
 * Tests that need other input build from a sub-list or from an empty list.
 */
package com.ds.app;

import com.ds.app.util.ModuleExtMenu;
import com.ds.app.util.ModuleExtTree;
import com.ds.server.eumus.ConfigCode;
import org.h2.util.json.JSONArray;
import org.h2.util.json.JSONObject;
import org.h2.util.json.JSONString;
import org.h2.util.json.JSONStringSource;
import org.h2.util.json.JSONValue;
import org.h2.util.json.JSONValueTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The app and module tree as Ext JS tree and menu JSON, parsed back with H2's JSON reader.
 */
class ExtJsonTest {
    private static List<Module> modules;

    @BeforeAll
    static void createDatabase() {
        // Rebuilds the database first, so the module list matches the fixture.
        TestData.create();
        modules = AppManagerFactory.getAppManager(ConfigCode.app).getModuleList();
    }

    @Test
    void treeHoldsTheTopAppUnderTheRootAndOneAppsNodeWithItsChildren() {
        ModuleExtTree tree = new ModuleExtTree(modules, null);
        // With no app id there is one root object whose children hold only a1 and its module m1;
        // the next line checks that "toproot" means the same request.
        assertEquals("root:false[a1:false[m1:true]]", outline(tree.getChildTree(null), "children"));
        assertEquals(tree.getChildTree(null), tree.getChildTree("toproot"));
        // For a1, a2 appears with only m2 and not with a4; asking for a4 gives a4's own node.
        assertEquals("[a1:false[m1:true,a2:false[m2:true],a3:false[m3:true]]]",
                outline(tree.getChildTree("a1"), "children"));
        assertEquals("[a4:false[m4:true]]", outline(tree.getChildTree("a4"), "children"));
        // Built from the second module alone (m2), a1's tree keeps only the a2 branch.
        assertEquals("[a1:false[a2:false[m2:true]]]",
                outline(new ModuleExtTree(modules.subList(1, 2), null).getChildTree("a1"), "children"));
    }

    @Test
    void menuNestsTheSameItemsUnderMenu() {
        ModuleExtMenu menu = new ModuleExtMenu(modules, null);
        assertEquals("root:false[a1:false[m1:true]]", outline(menu.getChildTree(null), "menu"));
        // Unlike the tree, the menu for a2 nests the sub-app a4 together with its module m4.
        assertEquals("[a2:false[m2:true,a4:false[m4:true]]]", outline(menu.getChildTree("a2"), "menu"));
    }

    @Test
    void unknownAppGivesTheErrorNodeAndNoModulesALeafRoot() {
        String error = new ModuleExtTree(modules, null).getChildTree("nope");
        // An unknown id gives an array holding one leaf node, whose id is the requested id and
        // whose text is 读取错误.
        assertEquals("[nope:true]", outline(error, "children"));
        assertEquals("读取错误", text(((JSONArray) parse(error)).getElement(0)));
        String menuError = new ModuleExtMenu(modules, null).getChildTree("nope");
        assertEquals("[nope:true]", outline(menuError, "menu"));

        // With no modules, the root itself is a leaf with the text 没有应用模块, in the tree and in the
        // menu alike.
        String empty = new ModuleExtTree(new ArrayList<Module>(), null).getChildTree(null);
        assertEquals("root:true", outline(empty, "children"));
        assertEquals("没有应用模块", text(parse(empty)));
        assertEquals("root:true", outline(new ModuleExtMenu(new ArrayList<Module>(), null).getChildTree(null), "menu"));
    }

    private static JSONValue parse(String json) {
        return JSONStringSource.parse(json, new JSONValueTarget());
    }

    private static String text(JSONValue node) {
        // A node that is not an object, or a text that is not a JSON string, fails with
        // ClassCastException.
        return ((JSONString) ((JSONObject) node).getFirst("text")).getString();
    }

    /**
     * The parsed node as id:leaf followed by its nested nodes; an array in brackets.
     */
    private static String outline(String json, String childrenKey) {
        return outline(parse(json), childrenKey);
    }

    /**
     * For example, {"id":"root","leaf":false,"children":[{"id":"m1","leaf":true}]} gives
     * "root:false[m1:true]"; a node without the children key gets no brackets.
     */
    private static String outline(JSONValue value, String childrenKey) {
        if (value instanceof JSONArray) {
            StringBuilder nodes = new StringBuilder();
            for (JSONValue node : ((JSONArray) value).getArray()) {
                // The comma goes in only before the second and later elements, so an empty array
                // gives "[]".
                nodes.append(nodes.length() == 0 ? "" : ",").append(outline(node, childrenKey));
            }
            return "[" + nodes + "]";
        }
        JSONObject node = (JSONObject) value;
        JSONValue children = node.getFirst(childrenKey);
        // The leaf value is appended as its JSON text, so it shows as true or false; a missing
        // leaf member shows as "null".
        return ((JSONString) node.getFirst("id")).getString() + ":" + node.getFirst("leaf")
                + (children == null ? "" : outline(children, childrenKey));
    }
}
