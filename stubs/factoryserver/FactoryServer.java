// Stand-in for the factory server: a local HTTP server answering the app's Controllers/mobileV2 calls from factory-server.json.
package factoryserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FactoryServer {

    private static final String[] UNASSIGNED_COLUMNS = {"SmartDeviceId", "SmartDeviceTypeId", "SerialNumber", "MacAddress",
            "EddystoneURL", "DefaultPassword", "PasswordGroup1", "PasswordGroup2", "PasswordGroup3", "PasswordGroup4", "PasswordGroup5"};
    private static final String[] WHITELIST_COLUMNS = {"SmartDeviceId", "SmartDeviceTypeId", "SerialNumber", "MacAddress",
            "IBeaconUuid", "IBeaconMajor", "IBeaconMinor", "EddystoneUid", "EddystoneNameSpace", "EddystoneURL", "PrimarySASToken",
            "SecondrySASToken", "DefaultPassword", "PasswordGroup1", "PasswordGroup2", "PasswordGroup3", "PasswordGroup4",
            "PasswordGroup5", "CoolerId", "LastRecordEventTime", "AccessToken"};
    private static final String[] POOL_COLUMNS = {"BatchId", "ClientBeaconId", "ClientId", "IBeaconMajor", "IBeaconMinor",
            "IBeaconUUID", "EddystoneUID", "EddystoneNameSpace"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> associations = new LinkedHashMap<>();
    private final Map<Integer, Integer> poolGiven = new HashMap<>();

    private FactoryServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static FactoryServer start() {
        try (Reader reader = new InputStreamReader(FactoryServer.class.getResourceAsStream("factory-server.json"), StandardCharsets.UTF_8)) {
            FactoryServer factoryServer = new FactoryServer(JsonParser.parseReader(reader).getAsJsonObject());
            factoryServer.server.start();
            return factoryServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start().url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            readForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        Answer answer = answer(exchange.getRequestURI().getPath().substring(1), params);
        byte[] body = gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized Answer answer(String path, Map<String, String> p) {
        switch (path) {
            case "Controllers/mobileV2/info/servers":
                return ok(servers());
            case "Controllers/mobileV2/login":
                return login(p);
            case "Controllers/mobileV2/user/forgotPassword":
                return ok(forgotPassword(p));
            case "Controllers/mobileV2/info/localization":
            case "Controllers/mobileV2/info/unassignedDevices":
            case "Controllers/mobileV2/info/whitelist":
            case "Controllers/mobileV2/smartDeviceType/list":
            case "Controllers/mobileV2/info/pool":
            case "Controllers/mobilev2/association/add":
            case "Controllers/mobilev2/association/addV5":
                break;
            default:
                return new Answer(404, message(false, "Not found"));
        }
        String userName = tokens.get(p.get("bdToken"));
        if (userName == null) {
            return new Answer(401, message(false, "Session expired"));
        }
        switch (path) {
            case "Controllers/mobileV2/info/localization":
                JsonObject localization = message(true, null);
                localization.add("languages", data.get("languages"));
                return ok(localization);
            case "Controllers/mobileV2/info/unassignedDevices":
                return ok(unassignedDevices(userName, p));
            case "Controllers/mobileV2/info/whitelist":
                return ok(whitelist(userName, p));
            case "Controllers/mobileV2/smartDeviceType/list":
                return ok(smartDeviceTypes(p));
            case "Controllers/mobileV2/info/pool":
                return ok(pool(p));
            default:
                return ok(associate(userName, p));
        }
    }

    private static Answer ok(JsonObject body) {
        return new Answer(200, body);
    }

    private static JsonObject message(boolean success, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("success", success);
        if (message != null) {
            object.addProperty("message", message);
        }
        return object;
    }

    private JsonObject servers() {
        JsonArray servers = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject().deepCopy();
            server.addProperty("url", url());
            servers.add(server);
        }
        JsonObject answer = message(true, null);
        answer.add("servers", servers);
        return answer;
    }

    private Answer login(Map<String, String> p) {
        JsonObject user = findUser(p.get("bdId"));
        if (user == null || !user.get("password").getAsString().equals(p.get("password"))) {
            return new Answer(401, message(false, "Invalid credentials"));
        }
        if (!user.get("enabled").getAsBoolean()) {
            return ok(message(false, user.get("message").getAsString()));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("userName").getAsString());

        JsonArray clientConfig = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("clients")) {
            for (JsonElement client : data.getAsJsonArray("clients")) {
                if (client.getAsJsonObject().get("clientId").getAsInt() == id.getAsInt()) {
                    clientConfig.add(client);
                }
            }
        }
        JsonArray factoryDeviceTypes = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("deviceTypes")) {
            JsonObject record = element.getAsJsonObject().getAsJsonObject("record");
            JsonObject type = new JsonObject();
            type.addProperty("deviceId", record.get("SmartDeviceTypeId").getAsInt());
            type.addProperty("manufacturerId", element.getAsJsonObject().get("manufacturerId").getAsInt());
            type.addProperty("deviceName", record.get("Name").getAsString());
            factoryDeviceTypes.add(type);
        }
        JsonObject answer = message(true, null);
        answer.add("userId", user.get("userId"));
        answer.addProperty("bdToken", token);
        answer.add("userType", user.get("userType"));
        answer.add("limitLocation", user.get("limitLocation"));
        answer.add("clientConfig", clientConfig);
        answer.add("deviceManufacturer", data.get("manufacturers"));
        answer.add("smartDeviceType", factoryDeviceTypes);
        answer.add("factoryId", user.get("factoryId"));
        answer.add("factoryName", user.get("factoryName"));
        answer.add("manufacturerId", user.get("manufacturerId"));
        answer.add("manufacturerName", user.get("manufacturerName"));
        return ok(answer);
    }

    private JsonObject forgotPassword(Map<String, String> p) {
        JsonObject user = findUser(p.get("userName"));
        if (user == null) {
            return message(false, "User not found");
        }
        return message(true, "Password reset instructions were sent to " + user.get("email").getAsString());
    }

    private JsonObject unassignedDevices(String userName, Map<String, String> p) {
        List<JsonObject> devices = new ArrayList<>();
        JsonArray linkedDevices = new JsonArray();
        for (JsonObject device : devicesOf(userName)) {
            int id = device.get("smartDeviceId").getAsInt();
            if (associations.containsKey(id)) {
                linkedDevices.add(Integer.toString(id));
            } else {
                devices.add(device);
            }
        }
        JsonArray rows = header(UNASSIGNED_COLUMNS);
        for (JsonObject device : page(devices, p)) {
            JsonArray row = new JsonArray();
            row.add(device.get("smartDeviceId"));
            row.add(device.get("typeId"));
            row.add(device.get("serialNumber"));
            row.add(device.get("mac"));
            row.add(device.get("eddystoneURL"));
            row.add(device.get("defaultPassword"));
            for (int i = 0; i < 5; i++) {
                row.add("");
            }
            rows.add(row);
        }
        JsonObject answer = message(true, null);
        answer.addProperty("pageCount", pageCount(devices.size()));
        answer.addProperty("recordCount", devices.size());
        answer.add("linkedDevices", linkedDevices);
        answer.add("devices", rows);
        answer.addProperty("sentOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return answer;
    }

    private JsonObject whitelist(String userName, Map<String, String> p) {
        List<JsonObject> devices = new ArrayList<>();
        for (JsonObject device : devicesOf(userName)) {
            if (associations.containsKey(device.get("smartDeviceId").getAsInt())) {
                devices.add(device);
            }
        }
        JsonArray rows = header(WHITELIST_COLUMNS);
        for (JsonObject device : page(devices, p)) {
            JsonObject association = associations.get(device.get("smartDeviceId").getAsInt());
            JsonArray row = new JsonArray();
            row.add(device.get("smartDeviceId"));
            row.add(device.get("typeId"));
            row.add(device.get("serialNumber"));
            row.add(device.get("mac"));
            row.add(association.get("iBeaconUuid"));
            row.add(toInt(association.get("iBeaconMajor").getAsString()));
            row.add(toInt(association.get("iBeaconMinor").getAsString()));
            row.add(association.get("eddystoneUid"));
            row.add(association.get("eddystoneNameSpace"));
            row.add(device.get("eddystoneURL"));
            row.add("");
            row.add("");
            row.add(device.get("defaultPassword"));
            for (int i = 0; i < 5; i++) {
                row.add("");
            }
            row.add(association.get("CoolerId"));
            row.add(association.get("associatedOn"));
            row.add("");
            rows.add(row);
        }
        JsonObject answer = message(true, null);
        answer.addProperty("pageCount", pageCount(devices.size()));
        answer.add("whitelist", rows);
        return answer;
    }

    private JsonObject smartDeviceTypes(Map<String, String> p) {
        JsonArray types = data.getAsJsonArray("deviceTypes");
        int start = Math.max(0, toInt(p.get("start")));
        int end = p.containsKey("limit") ? Math.min(types.size(), start + toInt(p.get("limit"))) : types.size();
        JsonArray records = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject record = types.get(i).getAsJsonObject().getAsJsonObject("record").deepCopy();
            record.addProperty("SmartDeviceTypeConfig", gson.toJson(record.get("SmartDeviceTypeConfig")));
            records.add(record);
        }
        JsonObject answer = message(true, null);
        answer.add("records", records);
        return answer;
    }

    private JsonObject pool(Map<String, String> p) {
        int clientId = toInt(p.get("clientId"));
        JsonArray rows = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("pool")) {
            JsonObject pool = element.getAsJsonObject();
            if (pool.get("clientId").getAsInt() != clientId) {
                continue;
            }
            int given = poolGiven.getOrDefault(clientId, 0);
            int count = Math.min(toInt(p.get("deviceCount")), pool.get("count").getAsInt() - given);
            if (count > 0) {
                rows = header(POOL_COLUMNS);
            }
            for (int i = given; i < given + count; i++) {
                int clientBeaconId = pool.get("firstClientBeaconId").getAsInt() + i;
                JsonArray row = new JsonArray();
                row.add(pool.get("batchId"));
                row.add(clientBeaconId);
                row.add(clientId);
                row.add(pool.get("major"));
                row.add(pool.get("firstMinor").getAsInt() + i);
                row.add(pool.get("uuid"));
                row.add(String.format("%012X", clientBeaconId));
                row.add(pool.get("namespace"));
                rows.add(row);
            }
            poolGiven.put(clientId, given + Math.max(0, count));
        }
        JsonObject answer = message(true, null);
        answer.add("devices", rows);
        return answer;
    }

    private JsonObject associate(String userName, Map<String, String> p) {
        String mac = p.get("MacAddress");
        for (JsonObject device : devicesOf(userName)) {
            int id = device.get("smartDeviceId").getAsInt();
            if (device.get("mac").getAsString().equalsIgnoreCase(mac) && !associations.containsKey(id)) {
                JsonObject association = new JsonObject();
                for (String name : new String[]{"CoolerId", "associatedOn", "iBeaconMajor", "iBeaconMinor", "iBeaconUuid",
                        "eddystoneUid", "eddystoneNameSpace", "clientId", "clientBeaconConfigDetailIds"}) {
                    association.addProperty(name, p.getOrDefault(name, ""));
                }
                associations.put(id, association);
                return message(true, "Association saved");
            }
        }
        return message(false, "Device is not available for association");
    }

    private JsonObject findUser(String userName) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("userName").getAsString().equals(userName)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> devicesOf(String userName) {
        List<JsonObject> devices = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("devices")) {
            if (element.getAsJsonObject().get("userName").getAsString().equals(userName)) {
                devices.add(element.getAsJsonObject());
            }
        }
        return devices;
    }

    private List<JsonObject> page(List<JsonObject> devices, Map<String, String> p) {
        int pageSize = data.get("pageSize").getAsInt();
        int from = (Math.max(1, toInt(p.get("PageNumber"))) - 1) * pageSize;
        return devices.subList(Math.min(from, devices.size()), Math.min(from + pageSize, devices.size()));
    }

    private int pageCount(int total) {
        int pageSize = data.get("pageSize").getAsInt();
        return (total + pageSize - 1) / pageSize;
    }

    private static JsonArray header(String[] columns) {
        JsonArray header = new JsonArray();
        for (String column : columns) {
            header.add(column);
        }
        JsonArray rows = new JsonArray();
        rows.add(header);
        return rows;
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static class Answer {
        final int status;
        final JsonObject body;

        Answer(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
