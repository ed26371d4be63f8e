// Stand-in for the office server, which is not available here. It answers the four calls the app
// makes (mobile.php/muestreo2/...): update_table and update_table_ubicaciones send the rows of
// stubs/data/<table>.txt as INSERTs, guarda_detalle stores the records it gets, upload_file stores
// the uploaded database file. What it stores goes to the folder given at start.
// Run alone: java stubs/OfficeServer.java [port] [store folder]   (defaults: 8080 target/office)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfficeServer {

    static final String BASE = "/mobile.php/muestreo2/";
    static final List<String> FIELDS = Arrays.asList("IMEI", "APP", "STARTED", "muestra_id_padre");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path store = Paths.get(args.length > 1 ? args[1] : "target/office");
        start(port, Paths.get("stubs", "data"), store);
        System.out.println("Office server stand-in on 127.0.0.1:" + port + ", storing in " + store.toAbsolutePath());
    }

    public static HttpServer start(int port, Path data, Path store) throws IOException {
        Files.createDirectories(store);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        HttpHandler tables = ex -> answer(ex, updateTable(form(ex), data));
        server.createContext(BASE + "update_table", tables);
        server.createContext(BASE + "update_table_ubicaciones", tables);
        server.createContext(BASE + "guarda_detalle", ex -> answer(ex, guardaDetalle(form(ex), store)));
        server.createContext(BASE + "upload_file", ex -> answer(ex, uploadFile(ex, store)));
        server.start();
        return server;
    }

    /** One INSERT per row held for the table, with the requested columns it has. */
    static String updateTable(Map<String, String> form, Path data) throws IOException {
        String table = form.getOrDefault("tabla", "");
        Path file = data.resolve(table + ".txt");
        if (!table.matches("\\w+") || !Files.exists(file)) {
            return "{\"success\":0,\"msg\":" + json("No data for table " + table) + "}";
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String> header = Arrays.asList(lines.get(0).split("\\|"));
        List<String> columns = new ArrayList<>();
        for (String column : form.getOrDefault("columns", "").split(",")) {
            if (header.contains(column.trim())) {
                columns.add(column.trim());
            }
        }
        StringBuilder qry = new StringBuilder();
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split("\\|", -1);
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                values.add("'" + row[header.indexOf(column)].replace("'", "''") + "'");
            }
            String insert = "INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + String.join(",", values) + ")";
            qry.append(qry.length() > 0 ? "||" : "").append(URLEncoder.encode(insert, "UTF-8"));
        }
        return "{\"success\":1,\"msg\":\"OK\",\"qry\":" + json(qry.toString()) + "}";
    }

    /** Each field but the fixed ones is a table: a JSON object of rows keyed by local id. */
    static String guardaDetalle(Map<String, String> form, Path store) throws IOException {
        StringBuilder answer = new StringBuilder("{\"success\":1");
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (FIELDS.contains(field.getKey()) || !field.getKey().matches("\\w+")) {
                continue;
            }
            Map<?, ?> rows = (Map<?, ?>) new Json(field.getValue()).value();
            List<String> ids = new ArrayList<>();
            StringBuilder stored = new StringBuilder();
            for (Map.Entry<?, ?> row : rows.entrySet()) {
                stored.append(Json.write(row.getValue())).append('\n');
                ids.add("{\"local_id\":" + Integer.parseInt((String) row.getKey()) + "}");
            }
            Files.write(store.resolve(field.getKey() + ".jsonl"), stored.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer.append(",").append(json(field.getKey())).append(":[").append(String.join(",", ids)).append("]");
        }
        return answer.append("}").toString();
    }

    /** multipart/form-data with IMEI, APP and the file; the file is saved as APP_IMEI_name. */
    static String uploadFile(HttpExchange ex, Path store) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] content = null;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            String headers = text.substring(start, headersEnd);
            String name = attribute(headers, "name");
            byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (attribute(headers, "filename") != null) {
                fileName = Paths.get(attribute(headers, "filename")).getFileName().toString();
                content = value;
            } else {
                fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (content == null) {
            return "{\"success\":0,\"msg\":\"No file\"}";
        }
        Files.write(store.resolve(fields.get("APP") + "_" + fields.get("IMEI") + "_" + fileName), content);
        return "{\"success\":1,\"msg\":\"OK\"}";
    }

    static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON string, ASCII only (the app reads answers as ISO-8859-1). */
    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** Reads the JSON the app sends: objects, strings, null, numbers and booleans (kept as text). */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                while (s.charAt(i) != '}') {
                    String key = (String) value();
                    skip();
                    i++;
                    map.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                        skip();
                    }
                }
                i++;
                return map;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (d == 'n') {
                            d = '\n';
                        }
                    }
                    out.append(d);
                }
                i++;
                return out.toString();
            }
            int end = i;
            while (end < s.length() && ",}] \n".indexOf(s.charAt(end)) < 0) {
                end++;
            }
            String word = s.substring(i, end);
            i = end;
            return word.equals("null") ? null : word;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object value) {
            if (!(value instanceof Map)) {
                return value == null ? "null" : json(value.toString());
            }
            List<String> members = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                members.add(json(e.getKey().toString()) + ":" + write(e.getValue()));
            }
            return "{" + String.join(",", members) + "}";
        }
    }
}
