/*
 * Stand-in for the framework this code was written against: a person of the org
 * directory. Equal ids are equal persons.
 */
package com.ds.org;

public class Person {
    private final String ID;
    private final String name;

    Person(String ID, String name) {
        this.ID = ID;
        this.name = name;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Person && ID.equals(((Person) obj).ID);
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
