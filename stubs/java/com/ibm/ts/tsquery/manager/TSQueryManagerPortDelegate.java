package com.ibm.ts.tsquery.manager;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.xml.epcis.query.ArrayOfString;
import com.ibm.ts.xml.epcis.query.QueryParam;
import com.ibm.ts.xml.epcis.tsquery.ObjectFactory;
import com.ibm.ts.xml.epcis.tsquery.TSEventQueries;
import com.ibm.ts.xml.epcis.tsquery.TSEventQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

/**
 * Stand-in for the server's TS event query store: one file per query, named by its id, under
 * RFIDIC_HOME/tsquery. A parameter value is a String (one value) or a String[] (several); a
 * String[] is kept in the file as an ArrayOfString and comes back as a String[].
 */
public class TSQueryManagerPortDelegate {

    private static final ObjectFactory factory = new ObjectFactory();
    private static JAXBContext context;

    public static void save(TSQueryEngineWrapper query) throws DatabaseException {
        File[] stored = files();
        int id = stored.length == 0 ? 0 : idOf(stored[stored.length - 1]);
        TSEventQueries file = factory.createTSEventQueries();
        file.getTSEventQuery().add(query.getTSEventQuery());
        List<QueryParam> params = query.getParameters();
        List<Object> values = new ArrayList<Object>();
        for (QueryParam param : params) {
            values.add(param.getValue());
            if (param.getValue() instanceof String[]) {
                ArrayOfString array = new ArrayOfString();
                array.getString().addAll(Arrays.asList((String[]) param.getValue()));
                param.setValue(array);
            }
        }
        try {
            context().createMarshaller().marshal(factory.createTSEventQueries(file), new File(store(), (id + 1) + ".xml"));
        } catch (JAXBException e) {
            throw new DatabaseException("Could not save the query " + query.getTSEventQuery().getName(), e);
        } finally {
            for (int i = 0; i < params.size(); i++)
                params.get(i).setValue(values.get(i));
        }
    }

    public static List<TSQueryEngineWrapper> getAllQueries() throws DatabaseException {
        List<TSQueryEngineWrapper> queries = new ArrayList<TSQueryEngineWrapper>();
        for (File file : files()) {
            TSQueryEngineWrapper query = new TSQueryEngineWrapper();
            query.setTSEventQuery(read(file));
            for (QueryParam param : query.getParameters())
                if (param.getValue() instanceof ArrayOfString)
                    param.setValue(((ArrayOfString) param.getValue()).getString().toArray(new String[0]));
            queries.add(query);
        }
        return queries;
    }

    public static List<TSQueryDescriptorEngineWrapper> getAllQueryDescriptors() throws DatabaseException {
        List<TSQueryDescriptorEngineWrapper> descriptors = new ArrayList<TSQueryDescriptorEngineWrapper>();
        for (File file : files())
            descriptors.add(new TSQueryDescriptorEngineWrapper(idOf(file), read(file).getName()));
        return descriptors;
    }

    public static void delete(List<Integer> ids) throws DatabaseException {
        for (File file : files())
            if (ids.contains(idOf(file)))
                file.delete();
    }

    public static void deleteAllQueries() throws DatabaseException {
        for (File file : files())
            file.delete();
    }

    private static TSEventQuery read(File file) throws DatabaseException {
        try {
            JAXBElement<?> element = (JAXBElement<?>) context().createUnmarshaller().unmarshal(file);
            return ((TSEventQueries) element.getValue()).getTSEventQuery().get(0);
        } catch (JAXBException e) {
            throw new DatabaseException("Could not read the stored query " + file.getName(), e);
        }
    }

    private static int idOf(File file) {
        return Integer.parseInt(file.getName().replace(".xml", ""));
    }

    private static File[] files() {
        File[] files = store().listFiles();
        Arrays.sort(files, (a, b) -> idOf(a) - idOf(b));
        return files;
    }

    private static File store() {
        File store = new File(RFIDICConfig.getRFIDIC_HOME(), "tsquery");
        store.mkdirs();
        return store;
    }

    private static JAXBContext context() throws JAXBException {
        if (context == null)
            context = JAXBContext.newInstance("com.ibm.ts.xml.epcis.tsquery:com.ibm.ts.xml.epcis.query");
        return context;
    }
}
