/*
 * Stand-in for the framework this code was written against: a role of the org
 * directory, whose members are its ORG_ROLE_PERSON rows.
 */
package com.ds.org;

import java.util.List;

public class Role {
    private final String ID;
    private final OrgManager manager;

    Role(String ID, OrgManager manager) {
        this.ID = ID;
        this.manager = manager;
    }

    public String getID() {
        return ID;
    }

    public List<Person> getPersonList() {
        return manager.persons("SELECT P.PERSONID, P.NAME FROM ORG_PERSON P JOIN ORG_ROLE_PERSON R"
                + " ON R.PERSONID = P.PERSONID WHERE R.ROLEID = ? ORDER BY P.PERSONID", ID);
    }
}
