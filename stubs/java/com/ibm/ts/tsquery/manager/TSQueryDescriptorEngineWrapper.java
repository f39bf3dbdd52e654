package com.ibm.ts.tsquery.manager;

/**
 * Stand-in for the server's descriptor of a stored TS event query: its id and its own name.
 */
public class TSQueryDescriptorEngineWrapper {

    private final int id;
    private final String name;

    TSQueryDescriptorEngineWrapper(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
