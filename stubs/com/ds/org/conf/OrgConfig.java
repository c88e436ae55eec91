/*
 * Stand-in for the framework this code was written against: the named queries
 * and support flags of one XML file, named by the setting <type>.queries (a classpath resource or
 * a file path). The root element carries the flags as attributes (supportApp="true", ...); each
 * <query name> holds <sql-clause name> elements with the parts main, where, order, insert and
 * delete, a topIds attribute, and <column key name alias> mappings.
 */
package com.ds.org.conf;

import com.ds.common.CommonConfig;
import com.ds.server.eumus.ConfigCode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrgConfig {
    private static final Map<ConfigCode, OrgConfig> configs = new HashMap<ConfigCode, OrgConfig>();

    private final Element root;
    private final Map<String, Query> queries = new HashMap<String, Query>();

    public static OrgConfig getInstance() {
        return getInstance(OrgConstants.CONFIG_KEY);
    }

    public static synchronized OrgConfig getInstance(ConfigCode code) {
        OrgConfig config = configs.get(code);
        if (config == null) {
            config = new OrgConfig(CommonConfig.getValue(code.getType() + ".queries"));
            configs.put(code, config);
        }
        return config;
    }

    private OrgConfig(String file) {
        try (InputStream in = open(file)) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("the queries file '" + file + "' can't be read", e);
        }
        for (Element query : children(root, "query")) {
            Map<String, Query.SqlClause> clauses = new HashMap<String, Query.SqlClause>();
            for (Element clause : children(query, "sql-clause")) {
                Map<String, String> parts = new HashMap<String, String>();
                for (String part : new String[] {"main", "where", "order", "insert", "delete"}) {
                    for (Element text : children(clause, part)) {
                        parts.put(part, text.getTextContent().trim());
                    }
                }
                parts.put("topIds", clause.getAttribute("topIds"));
                Map<String, Query.ColumnMapping> columns = new LinkedHashMap<String, Query.ColumnMapping>();
                for (Element column : children(clause, "column")) {
                    String alias = column.getAttribute("alias");
                    columns.put(column.getAttribute("key"), new Query.ColumnMapping(column.getAttribute("name"),
                            alias.isEmpty() ? column.getAttribute("name") : alias));
                }
                clauses.put(clause.getAttribute("name"), new Query.SqlClause(parts, columns));
            }
            queries.put(query.getAttribute("name"), new Query(clauses));
        }
    }

    private static InputStream open(String file) throws Exception {
        InputStream in = OrgConfig.class.getClassLoader().getResourceAsStream(file);
        return in != null ? in : new FileInputStream(file);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The named query, or null when it is not configured.
     */
    public Query getQuery(String name) {
        return queries.get(name);
    }

    private boolean isSupport(String name) {
        return Boolean.parseBoolean(root.getAttribute("support" + name));
    }

    public boolean isSupportApp() {
        return isSupport("App");
    }

    public boolean isSupportModule() {
        return isSupport("Module");
    }

    public boolean isSupportModuleProperty() {
        return isSupport("ModuleProperty");
    }

    public boolean isSupportPersonModuleProperty() {
        return isSupport("PersonModuleProperty");
    }

    public boolean isSupportDeskTopProperty() {
        return isSupport("DeskTopProperty");
    }

    public boolean isSupportPersonRole() {
        return isSupport("PersonRole");
    }

    public boolean isSupportPersonDuty() {
        return isSupport("PersonDuty");
    }

    public boolean isSupportPersonPosition() {
        return isSupport("PersonPosition");
    }
}
