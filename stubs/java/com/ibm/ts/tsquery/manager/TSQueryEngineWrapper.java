package com.ibm.ts.tsquery.manager;

import com.ibm.ts.xml.epcis.query.QueryParam;
import com.ibm.ts.xml.epcis.tsquery.TSEventQuery;

import java.util.List;

/**
 * Stand-in for the server's stored TS event query.
 */
public class TSQueryEngineWrapper {

    private TSEventQuery query;

    public TSEventQuery getTSEventQuery() {
        return query;
    }

    public void setTSEventQuery(TSEventQuery query) {
        this.query = query;
    }

    /** The poll's own parameter list, not a copy. */
    public List<QueryParam> getParameters() {
        return query.getPoll().getParams().getParam();
    }
}
