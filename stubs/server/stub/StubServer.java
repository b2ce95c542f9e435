/*
 * Stand-in for the banner CDN and the click-count endpoint (BannerClick.php), which can't be reached
 * from here. It serves the files of one folder (configs, images, APKs) and records each BannerClick.php
 * hit: it prints the hit's gameid, channelid, type and name, and answers 200. Request lines are read
 * as UTF-8.
 * Start: java stubs/server/stub/StubServer.java <folder> <port>
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    /** Each BannerClick.php hit, as "gameid=.. channelid=.. type=.. name=..". */
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final String root;

    public StubServer(File folder, int port) throws IOException {
        root = folder.getCanonicalPath() + File.separator;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket), "stub-server").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stub-server").start();
    }

    private void answer(Socket socket) {
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String[] request = in.readLine().split(" ");
            while (!in.readLine().isEmpty()) {
                // headers are not needed
            }
            String target = request[1];
            int mark = target.indexOf('?');
            String path = URLDecoder.decode(mark < 0 ? target : target.substring(0, mark), StandardCharsets.UTF_8);
            String status = "200 OK";
            byte[] body;
            if (path.endsWith("/BannerClick.php")) {
                Map<String, String> query = new HashMap<>();
                for (String pair : (mark < 0 ? "" : target.substring(mark + 1)).split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(pair.substring(0, eq < 0 ? pair.length() : eq),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                String hit = "gameid=" + query.get("gameid") + " channelid=" + query.get("channelid")
                        + " type=" + query.get("type") + " name=" + query.get("name");
                System.out.println("BannerClick.php " + hit);
                clicks.add(hit);
                body = "ok".getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (file.getPath().startsWith(root) && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = "404 Not Found";
                    body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at http://127.0.0.1:" + server.port() + "/");
    }
}
