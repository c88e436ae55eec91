/*
 * Stand-in for the framework this code was written against: one named query of
 * the XML file that OrgConfig reads, with its SQL clauses.
 */
package com.ds.org.conf;

import java.util.Map;

public class Query {
    private final Map<String, SqlClause> clauses;

    Query(Map<String, SqlClause> clauses) {
        this.clauses = clauses;
    }

    /**
     * The clause, or null when the query has none of that name.
     */
    public SqlClause getSqlClause(String name) {
        return clauses.get(name);
    }

    public static class SqlClause {
        private final Map<String, String> parts;
        private final Map<String, ColumnMapping> columnMappings;

        SqlClause(Map<String, String> parts, Map<String, ColumnMapping> columnMappings) {
            this.parts = parts;
            this.columnMappings = columnMappings;
        }

        /**
         * Logical column key to its mapping.
         */
        public Map getColumnMappings() {
            return columnMappings;
        }

        public String getMainClause() {
            return parts.get("main");
        }

        public String getWhereClause() {
            return parts.get("where");
        }

        public String getOrderClause() {
            return parts.get("order");
        }

        public String getInsertClause() {
            return parts.get("insert");
        }

        public String getDeleteClause() {
            return parts.get("delete");
        }

        /**
         * The ;-separated top app id list, empty when the clause has no topIds attribute.
         */
        public String getTopIds() {
            return parts.get("topIds");
        }
    }

    public static class ColumnMapping {
        private final String column;
        private final String columnAlias;

        ColumnMapping(String column, String columnAlias) {
            this.column = column;
            this.columnAlias = columnAlias;
        }

        public String getColumn() {
            return column;
        }

        public String getColumnAlias() {
            return columnAlias;
        }

        /**
         * The column name, as the SQL text that the code builds needs it.
         */
        @Override
        public String toString() {
            return column;
        }
    }
}
