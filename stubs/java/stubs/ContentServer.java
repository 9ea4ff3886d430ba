/*
 * Stand-in for SmsBox's content, shop and statistics server: not part of the MIDlet. A small HTTP
 * server on 127.0.0.1 that answers from the data files in its folder (stubs/data):
 *   GET  /shop?commandId=0&...             the shop list from shop.lst ("id<TAB>name" lines): an int
 *                                          length, then "id\1name\1id\1name..." in cp1251
 *   GET  /shop?commandId=1&Id_Release=N    release N: an int length, an int image length, the image
 *                                          shop/N.png, then the five lines of shop/N.txt joined by \1
 *   GET  /pic/NAME, GET /mel/ID            the files pic/NAME and mel/ID
 *   POST /storage/server/index             statistics, "data=session~device~...": status byte 1, or
 *                                          2 with a new device code when the request carries none
 * The JAD's Shop-URL, Trurl and Trurl2 point at it; the statistics address written in the code
 * reaches it through the JVM's -Dhttp.proxyHost/-Dhttp.proxyPort.
 * Usage: java stubs.ContentServer PORT DATA_FOLDER
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ContentServer {
    private static final Charset CP1251 = Charset.forName("windows-1251");

    /** Bodies of the statistics requests received, oldest first. */
    public static final List<String> statistics = new Vector<>();

    private final File data;
    private int devices;

    private ContentServer(File data) {
        this.data = data;
    }

    public static HttpServer start(int port, File data) throws IOException {
        final ContentServer content = new ContentServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> content.answer(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Content server on 127.0.0.1:" + args[0] + " from " + args[1]);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        try {
            if (path.equals("/storage/server/index")) {
                body = statistics(read(exchange.getRequestBody()));
            } else if (path.equals("/shop") && query != null && query.contains("commandId=1")) {
                body = release(parameter(query, "Id_Release"));
            } else if (path.equals("/shop")) {
                body = shopList();
            } else if (path.startsWith("/pic/") || path.startsWith("/mel/")) {
                body = Files.readAllBytes(file(path.substring(1)).toPath());
            } else {
                body = null;
            }
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private File file(String name) throws IOException {
        File file = new File(data, name);
        if (name.contains("..") || !file.isFile()) throw new IOException("No " + name);
        return file;
    }

    private byte[] shopList() throws IOException {
        StringBuilder list = new StringBuilder();
        for (String line : Files.readAllLines(file("shop.lst").toPath())) {
            if (line.isEmpty()) continue;
            if (list.length() > 0) list.append('\1');
            list.append(line.replace('\t', '\1'));
        }
        return withLength(list.toString().getBytes(CP1251));
    }

    private byte[] release(String id) throws IOException {
        byte[] image = Files.readAllBytes(file("shop/" + id + ".png").toPath());
        byte[] fields = String.join("\1", Files.readAllLines(file("shop/" + id + ".txt").toPath())).getBytes(CP1251);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4 + image.length + fields.length);
        out.writeInt(image.length);
        out.write(image);
        out.write(fields);
        return bytes.toByteArray();
    }

    private synchronized byte[] statistics(String request) throws IOException {
        statistics.add(request);
        System.out.println("Statistics: " + request);
        String[] fields = URLDecoder.decode(request.replaceFirst("^data=", ""), "windows-1251").split("~");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (fields.length > 1 && fields[1].equals("0")) {
            byte[] code = ("D" + (1000 + ++devices)).getBytes(CP1251);
            bytes.write(2);
            bytes.write(code.length);
            bytes.write(code);
        } else {
            bytes.write(1);
        }
        return bytes.toByteArray();
    }

    private static byte[] withLength(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), CP1251);
    }
}
