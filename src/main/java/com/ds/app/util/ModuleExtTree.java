/*
 * Produces JSON for an expandable tree of apps and their modules, built from ExtNode objects and
 * serialized by ExtTree. The constructor gathers the apps of the given modules together with their
 * ancestors into the apps array and picks topApp; that array and the modules list then decide
 * every node. getChildTree returns the root level for null or "toproot", otherwise the requested
 * app with its module leaves followed by its collected child apps, each child app marked
 * expandable so it can be requested next.
 */
package com.ds.app.util;

import com.ds.app.App;
import com.ds.app.AppCacheManager;
import com.ds.app.AppNotFoundException;
import com.ds.app.Module;
import com.ds.context.JDSActionContext;
import com.ds.server.eumus.ConfigCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 能力
 */
public class ModuleExtTree {

    public ModuleExtTree(List modules, String topAppId) {
        Map _appTable = new HashMap();
        this.topAppId = topAppId;
        for (int i = 0; i < modules.size(); i++) {
            List<App> apps = ((Module) modules.get(i)).getAppList();
            if (apps != null) {
                for (int j = 0; j < apps.size(); j++) {
                    if (!_appTable.containsKey(apps.get(j).getID()))
                        this.addApp(_appTable, apps.get(j));
                }
            }
        }
        // Order follows HashMap iteration and is unspecified; later code only tests membership by
        // ID.
        this.apps = (App[]) _appTable.values().toArray(new App[0]);
        this.modules = modules;
    }

    /**
     * Raw list of Module objects; addModuleItem scans it in this order, which also sets the order
     * of module leaves.
     */
    private List modules;

    private App[] apps;

    private App topApp;

    private String topAppId;


   

 

  
    public String getChildTree(String id) {
        if (id != null && !id.equals("toproot")) {
            App app = null;
            try {
                // A lookup failure only prints the stack trace and leaves app null, which falls
                // through to the error node.
                app = AppCacheManager.getInstance(ConfigCode.fromType(JDSActionContext.getActionContext().getSystemCode())).getAppByID(id);
            } catch (AppNotFoundException e) {
                e.printStackTrace();
            }
            ExtNode childNode = new ExtNode();
            if (app != null && isAppInApps(app, this.apps)) {
                childNode.setId(app.getID());
                childNode.setText(app.getName());
                childNode.setCnName(app.getName());
                childNode.setUid(app.getID());
                // Module leaves are added before child apps, so they come first among the node's
                // children.
                addModuleItem(childNode, app);

                if (app.getChildrenList().size() > 0) {
                    List<App> childApps = app.getChildrenList();
                    for (int j = 0; j < childApps.size(); j++) {
                        App childApp = childApps.get(j);
                        if (isAppInApps(childApp, this.apps))
                            addChildNode(childNode, childApp, this.apps);
                    }
                }
                // The node is marked a leaf only when it got neither module leaves nor child apps,
                // so the client stops offering to expand it.
                if (childNode.getChildren().size() > 0) {
                    childNode.setLeaf("false");
                } else {
                    childNode.setLeaf("true");
                }
            } else {
                // The error node keeps the requested ID so the client can match it to the node it
                // asked to expand.
                childNode.setId(app != null ? app.getID() : id);
                childNode.setText("读取错误");
                childNode.setCnName("读取错误");
                childNode.setUid("orgerr");
                childNode.setLeaf("true");
            }

            ExtTree tree = new ExtTree();
            tree.setNode(childNode);
            StringBuffer layoutJson = new StringBuffer();
            tree.serializChild(layoutJson);

            return layoutJson.toString();
        } else {
            return this.getTopTree();
        }
    }

    private String getTopTree() {
        String rootStr = "点击选择应用树";
        ExtNode root = new ExtNode();
        root.setId("root");
        root.setLeaf("false");
        root.setText(rootStr);
        root.setCnName(rootStr);
        root.setUid("root");
        // No apps means no module had any app; the root becomes a leaf with a different label
        // instead of an expandable node.
        if (this.apps.length == 0) {
            rootStr = "没有应用模块";
            root.setText(rootStr);
            root.setCnName(rootStr);
            root.setLeaf("true");
        } else {
            addChildNode(root, this.topApp, this.apps);
        }
        ExtTree tree = new ExtTree();
        tree.setNode(root);
        StringBuffer layoutJson = new StringBuffer();
        tree.serializ(layoutJson);

        return layoutJson.toString();
    }

    /**
     * 添加所有能力，递归到顶层能力，获取全部能力列表
     * 
     * @param map
     * @param app
     */
    private void addApp(Map map, App app) {
        if (app != null) {
            map.put(app.getID(), app);

            App parent = app.getParent();
            if (parent != null) {
                if (topAppId != null && parent.getID().equals(topAppId)) {
                    this.topApp = parent;
                    map.put(parent.getID(), parent);
                } else
                // 调用父能力的能力递归
                if (!map.containsKey(parent.getID())) {
                    addApp(map, parent);
                }
            } else {
                // A parentless app becomes topApp; with several such roots, the one reached last
                // wins.
                this.topApp = app;
            }

        }
    }

    private boolean isAppInApps(App app, App[] apps) {

        // Linear scan by exact, case-sensitive ID match, unlike isModuleInApp.
        for (int i = 0; i < apps.length; i++) {
            if (app.getID().equals(apps[i].getID()))
                return Boolean.TRUE;
        }
        return false;
    }

    /**
     * 需要子节点和能力的模块在当前能力下
     * 
     * @param parentnode
     * @param app
     */
    protected void addModuleItem(ExtNode parentnode, App app) {
        // One leaf per entry of the constructor's module list whose ID the app lists, so a module
        // listed twice yields two leaves.
        for (int i = 0; this.modules.size() > i; i++) {
            Module module = (Module) this.modules.get(i);
            if (isModuleInApp(app, module.getID())) {
                ExtNode inputNode = new ExtNode();
                inputNode.setId(module.getID());
                inputNode.setText(module.getName());
                inputNode.setCnName(module.getName());
                inputNode.setUid(module.getID());
                inputNode.setLeaf("true");
                parentnode.addChild(inputNode);
                inputNode.setParent(parentnode);
            }
        }
    }

    private boolean isModuleInApp(App app, String moduleId) {
        List<Module> modules = app.getModuleList();
        for (Module module : modules) {
            // Case-insensitive, so module IDs differing only in case count as the same module.
            if (moduleId.equalsIgnoreCase(module.getID())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private ExtNode addChildNode(ExtNode parentnode, App app, App[] apps) {
        if (isAppInApps(app, apps)) {
            ExtNode inputNode = new ExtNode();
            inputNode.setId(app.getID());
            inputNode.setText(app.getName());
            inputNode.setCnName(app.getName());
            inputNode.setUid(app.getID());

            parentnode.addChild(inputNode);
            inputNode.setParent(parentnode);

            inputNode.setLeaf("false");
            addModuleItem(inputNode, app);
        }

        // Returns the parent node passed in; both callers ignore the value.
        return parentnode;
    }
}
