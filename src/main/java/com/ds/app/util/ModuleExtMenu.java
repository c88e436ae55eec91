/*
 * Builds tree JSON for a lazily expanded menu of apps and their modules from a list of modules.
 * The constructor collects every app reachable from the modules, plus their ancestors up to the
 * app whose ID is topAppId or up to a parentless app, into the apps array and records topApp.
 * getChildTree then serves one level per call: null or "toproot" yields the root with topApp under
 * it, and an app ID yields that app with its module leaves and its collected child apps. Each call
 * builds fresh ModuleExtMenuNode objects and serializes them through ModuleExtMenuTree.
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
 * <p>
 * Title: 能力的树形结构生成
 * </p>
 * 
 * <p>
 * Description: 作为能力的树形结构生成工具,专属生成 Ext 树型格式
 * </p>
 */
public class ModuleExtMenu {

    /**
     * 构造函数
     */
    public ModuleExtMenu(List modules, String topAppId) {
        // Keyed by app ID, so an app reached from several modules, or as a shared ancestor, is
        // stored once; e.g. module M1 with app A and M2 with app B, both under parent P that has
        // no parent, give {A, B, P} and topApp P.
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
        this.apps = (App[]) _appTable.values().toArray(new App[0]);
        this.modules = modules;
    }

    private List modules;

    private App[] apps;

    /**
     * Set by addApp to the ancestor matching topAppId or to an app without a parent; getTopTree
     * hangs only this app under the root.
     */
    private App topApp;

    private String topAppId;


   

 

  
    /**
     * Returns JSON for one expansion step: null or the literal "toproot" goes to the top tree, and
     * any other value is taken as an app ID looked up in the app cache of the current action
     * context's system code.
     */
    public String getChildTree(String id) {
        if (id != null && !id.equals("toproot")) {
            App app = null;
            try {
                // A lookup failure is only printed and leaves app null, which leads to the
                // error node below.
                app = AppCacheManager.getInstance(ConfigCode.fromType(JDSActionContext.getActionContext().getSystemCode())).getAppByID(id);
            } catch (AppNotFoundException e) {
                e.printStackTrace();
            }
            ModuleExtMenuNode childNode = new ModuleExtMenuNode();
            // An app outside the collected set is treated like a failed lookup, so the tree shows
            // no app that the given modules do not reach.
            if (app != null && isAppInApps(app, this.apps)) {
                childNode.setId(app.getID());
                childNode.setText(app.getName());
                childNode.setCnName(app.getName());
                childNode.setUid(app.getID());
                addModuleItem(childNode, app);

                if (app.getChildrenList().size() > 0) {
                    List<App> childApps = app.getChildrenList();
                    for (int j = 0; j < childApps.size(); j++) {
                        App childApp = childApps.get(j);
                        if (isAppInApps(childApp, this.apps))
                            addChildNode(childNode, childApp, this.apps);
                    }
                }
                if (childNode.getChildren().size() > 0) {
                    childNode.setLeaf("false");
                } else {
                    childNode.setLeaf("true");
                }
            } else {
                childNode.setId(app != null ? app.getID() : id);
                childNode.setText("读取错误");
                childNode.setCnName("读取错误");
                childNode.setUid("orgerr");
                childNode.setLeaf("true");
            }

            ModuleExtMenuTree tree = new ModuleExtMenuTree();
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
        ModuleExtMenuNode root = new ModuleExtMenuNode();
        root.setId("root");
        root.setLeaf("false");
        root.setText(rootStr);
        root.setCnName(rootStr);
        root.setUid("root");
        if (this.apps.length == 0) {
            rootStr = "没有应用模块";
            root.setText(rootStr);
            root.setCnName(rootStr);
            root.setLeaf("true");
        } else {
            // Only topApp is attached here; its children are fetched later by calling getChildTree
            // with its ID.
            addChildNode(root, this.topApp, this.apps);
        }
        ModuleExtMenuTree tree = new ModuleExtMenuTree();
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
                // Reaching the parent with topAppId stops the climb, so ancestors above it are
                // never collected; e.g. A under P under Q with topAppId "P" collects A and P only.
                if (topAppId != null && parent.getID().equals(topAppId)) {
                    this.topApp = parent;
                    map.put(parent.getID(), parent);
                } else
                // 调用父能力的能力递归
                if (!map.containsKey(parent.getID())) {
                    addApp(map, parent);
                }
            } else {
                this.topApp = app;
            }

        }
    }

    private boolean isAppInApps(App app, App[] apps) {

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
    protected void addModuleItem(ModuleExtMenuNode parentnode, App app) {
        for (int i = 0; this.modules.size() > i; i++) {
            Module module = (Module) this.modules.get(i);
            if (isModuleInApp(app, module.getID())) {
                ModuleExtMenuNode inputNode = new ModuleExtMenuNode();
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
            if (moduleId.equalsIgnoreCase(module.getID())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private ModuleExtMenuNode addChildNode(ModuleExtMenuNode parentnode, App app, App[] apps) {
        if (isAppInApps(app, apps)) {
            ModuleExtMenuNode inputNode = new ModuleExtMenuNode();
            inputNode.setId(app.getID());
            inputNode.setText(app.getName());
            inputNode.setCnName(app.getName());
            inputNode.setUid(app.getID());

            parentnode.addChild(inputNode);
            inputNode.setParent(parentnode);

            // App nodes are marked expandable even when they have no child apps, because their
            // children come from a later getChildTree call.
            inputNode.setLeaf("false");
            addModuleItem(inputNode, app);
        }

        return parentnode;
    }
}
