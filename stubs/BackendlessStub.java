/*
 * Stand-in for the Backendless cloud server, which can't be reached here: a small HTTP server that
 * answers the Backendless SDK's AMF requests for the persistence calls that the app makes (find,
 * findById, save, create, update, remove) from tables kept in memory. It is no copy of the real
 * server: it knows only what the app's calls need, and the SDK's own weborb classes read and write
 * the AMF. Run it alone with: java -cp <the Backendless SDK jar> stubs/BackendlessStub.java PORT
 */
package stubs;

import com.backendless.persistence.BackendlessDataQuery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weborb.message.Body;
import weborb.message.Header;
import weborb.message.Message;
import weborb.reader.AnonymousObject;
import weborb.reader.MessageDataReader;
import weborb.reader.NamedObject;
import weborb.types.IAdaptingType;
import weborb.util.io.ISerializer;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.ErrMessage;
import weborb.v3types.ReqMessage;
import weborb.v3types.V3Message;

public class BackendlessStub {
    /** Columns whose values must be unique in a table, as the app's table has mEmail. */
    static final Map<String, String> UNIQUE = Map.of("ShoppingListModel", "mEmail");
    static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*");

    /** table name -> objectId -> record */
    final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    final HttpServer server;

    public BackendlessStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendlessStub stub = new BackendlessStub(Integer.parseInt(args[0]));
        System.out.println("Backendless stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the records of a table, as they are stored now. */
    public synchronized List<Map<String, Object>> records(String table) {
        List<Map<String, Object>> res = new ArrayList<>();
        for (Map<String, Object> record : table(table).values())
            res.add(new HashMap<>(record));
        return res;
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try {
            Message request = new MessageDataReader().readMessage(exchange.getRequestBody());
            ReqMessage req = (ReqMessage) ((IAdaptingType) ((Object[]) request.getRequestBodyData())[0]).defaultAdapt();
            Object[] args = (Object[]) ((Object[]) req.body.body)[0];
            V3Message answer;
            try {
                answer = new AckMessage(req.messageId, req.clientId, call(req.operation, args), new Hashtable());
            } catch (IllegalArgumentException e) {
                ErrMessage err = new ErrMessage(req.messageId, e);
                err.faultCode = "1000";
                err.faultString = e.getMessage();
                err.faultDetail = e.getMessage();
                err.extendedData = new HashMap<>();
                answer = err;
            }
            Message response = new Message(3.0f, new Header[0], new Body[] {new Body("null", "null", -1, null)});
            response.setRequestBodyData(new Object[] {answer});
            bytes = Serializer.toBytes(response, ISerializer.AMF3);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/x-amf");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    synchronized Object call(String operation, Object[] args) throws Exception {
        String table = (String) ((IAdaptingType) args[0]).defaultAdapt();
        switch (operation) {
            case "find":
                String where = ((BackendlessDataQuery) ((IAdaptingType) args[1]).adapt(BackendlessDataQuery.class)).getWhereClause();
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> record : table(table).values())
                    if (matches(record, where))
                        found.add(copy(record, table));
                return found;
            case "findById":
                return copy(byId(table, (String) ((IAdaptingType) args[1]).defaultAdapt()), table);
            case "save":
            case "create":
            case "update":
                return copy(save(table, toMap(args[1])), table);
            case "remove":
                Object id = toMap(args[1]).get("objectId");
                if (table(table).remove(id) == null)
                    throw new IllegalArgumentException("Object not found: " + id);
                return System.currentTimeMillis();
            default:
                throw new IllegalArgumentException("Unsupported operation: " + operation);
        }
    }

    Map<String, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    Map<String, Object> byId(String table, String id) {
        Map<String, Object> record = table(table).get(id);
        if (record == null)
            throw new IllegalArgumentException("Object not found: " + id);
        return record;
    }

    /** Creates a record without objectId, updates the one with it; unique columns stay unique. */
    Map<String, Object> save(String table, Map<String, Object> values) {
        Object id = values.get("objectId");
        Map<String, Object> record = id == null ? new HashMap<>() : byId(table, (String) id);
        String unique = UNIQUE.get(table);
        if (unique != null && values.containsKey(unique))
            for (Map<String, Object> other : table(table).values())
                if (other != record && values.get(unique) != null && values.get(unique).equals(other.get(unique)))
                    throw new IllegalArgumentException("Duplicate entry '" + values.get(unique) + "' for key '" + unique + "'");
        values.remove("___class");
        values.remove("created");
        values.remove("updated");
        record.putAll(values);
        Date now = new Date();
        if (id == null) {
            id = UUID.randomUUID().toString().toUpperCase();
            record.put("objectId", id);
            record.put("created", now);
            table(table).put((String) id, record);
        } else {
            record.put("updated", now);
        }
        return record;
    }

    /** The where clause's conditions, col = 'value' joined by AND, all hold for the record. */
    static boolean matches(Map<String, Object> record, String where) {
        if (where == null || where.trim().isEmpty())
            return true;
        for (String condition : where.split("(?i)\\s+AND\\s+")) {
            Matcher m = CONDITION.matcher(condition);
            if (!m.matches())
                throw new IllegalArgumentException("Unsupported where clause: " + where);
            if (!m.group(2).replace("''", "'").equals(String.valueOf(record.get(m.group(1)))))
                return false;
        }
        return true;
    }

    /** A record as sent to the SDK: its own copy, with the table name as its class. */
    static Map<String, Object> copy(Map<String, Object> record, String table) {
        Map<String, Object> res = new HashMap<>(record);
        res.put("___class", table);
        return res;
    }

    /** An object from the SDK as a map of plain values; whole numbers stay Integer. */
    static Map<String, Object> toMap(Object arg) {
        IAdaptingType type = (IAdaptingType) arg;
        if (type instanceof NamedObject)
            type = ((NamedObject) type).getTypedObject();
        Map<String, Object> res = new HashMap<>();
        for (Object e : ((AnonymousObject) type).getProperties().entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            Object value = entry.getValue() instanceof IAdaptingType ? ((IAdaptingType) entry.getValue()).defaultAdapt() : entry.getValue();
            if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue())
                value = ((Number) value).intValue();
            res.put((String) entry.getKey(), value);
        }
        return res;
    }
}
