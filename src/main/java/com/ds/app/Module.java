package com.ds.app;

import com.ds.org.Person;
import com.ds.org.Role;

import java.util.List;

/**
 * A module under one or more apps, with the roles and persons that may use it.
 */
public interface Module {
    String getID();

    String getName();

    Integer getIndex();

    List<App> getAppList();

    List<Role> getRoleList();

    List<Person> getAllRightPerson();
}
