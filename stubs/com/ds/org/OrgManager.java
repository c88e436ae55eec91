/*
 * Stand-in for the framework this code was written against: a small org
 * directory reading the tables of stubs/org-schema.sql through the "org" data source.
 */
package com.ds.org;

import com.ds.common.database.DBBeanBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrgManager {
    private final String dataSource;

    public OrgManager(String dataSource) {
        this.dataSource = dataSource;
    }

    public Person getPersonByID(String personId) throws PersonNotFoundException {
        List<Person> persons = persons("SELECT PERSONID, NAME FROM ORG_PERSON WHERE PERSONID = ?", personId);
        if (persons.isEmpty()) {
            throw new PersonNotFoundException("person '" + personId + "' not found");
        }
        return persons.get(0);
    }

    public Role getRoleByID(String roleId) throws RoleNotFoundException {
        if (rows("SELECT ROLEID FROM ORG_ROLE WHERE ROLEID = ?", roleId).isEmpty()) {
            throw new RoleNotFoundException("role '" + roleId + "' not found");
        }
        return new Role(roleId, this);
    }

    public Role getPersonRoleByID(String roleId) throws RoleNotFoundException {
        return getRoleByID(roleId);
    }

    public Org getOrgByID(String orgId) throws OrgNotFoundException {
        if (rows("SELECT ORGID FROM ORG_ORG WHERE ORGID = ?", orgId).isEmpty()) {
            throw new OrgNotFoundException("org '" + orgId + "' not found");
        }
        return new Org(orgId, this);
    }

    List<Person> persons(String sql, String id) {
        List<Person> persons = new ArrayList<Person>();
        for (String[] row : rows(sql, id)) {
            persons.add(new Person(row[0], row[1]));
        }
        return persons;
    }

    /**
     * The rows of a query with one parameter, each as its column values.
     */
    List<String[]> rows(String sql, String id) {
        List<String[]> rows = new ArrayList<String[]>();
        try (Connection c = new DBBeanBase(dataSource).getConn(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
