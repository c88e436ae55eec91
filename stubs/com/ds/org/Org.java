/*
 * Stand-in for the framework this code was written against: an org of the org
 * directory; the orgs whose PARENTID is its id are below it.
 */
package com.ds.org;

import java.util.List;

public class Org {
    private final String ID;
    private final OrgManager manager;

    Org(String ID, OrgManager manager) {
        this.ID = ID;
        this.manager = manager;
    }

    /**
     * The members of this org, then those of each org below it, depth first.
     */
    public List<Person> getPersonListRecursively() {
        List<Person> persons = manager.persons("SELECT PERSONID, NAME FROM ORG_PERSON WHERE ORGID = ? ORDER BY PERSONID", ID);
        for (String[] child : manager.rows("SELECT ORGID FROM ORG_ORG WHERE PARENTID = ? ORDER BY ORGID", ID)) {
            persons.addAll(new Org(child[0], manager).getPersonListRecursively());
        }
        return persons;
    }
}
