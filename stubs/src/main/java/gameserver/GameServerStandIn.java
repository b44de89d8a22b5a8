// A plain stand-in for the platform's game server, with no game rules. It prints each request it
// gets and answers it with result 0 and the param that the replies file gives for that cmd
// ({"1002": {...}}; else {}); each JSON line typed on standard input goes to every connected
// client as a push. One JSON object a line.
// main: java gameserver.GameServerStandIn [port (6841)] [replies.json]
package gameserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServerStandIn {
    /** Every request received, as {"cmd","gid","param"} and the number of its connection. */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();

    private final JsonObject replies;
    private final ServerSocket serverSocket;
    private final List<Writer> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();

    public GameServerStandIn(int port, JsonObject replies) throws IOException {
        this.replies = replies;
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::accept, "game-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                int connection = connections.incrementAndGet();
                Thread reader = new Thread(() -> serve(socket, connection), "game-server-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket, int connection) {
        try (socket; BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            clients.add(out);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                System.out.println("request on connection " + connection + ": " + line);
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                JsonObject record = request.deepCopy();
                record.addProperty("connection", connection);
                requests.add(record);
                JsonObject reply = new JsonObject();
                reply.add("gid", request.get("gid"));
                reply.addProperty("result", 0);
                String cmd = request.get("cmd").getAsString();
                reply.add("param", replies.has(cmd) ? replies.get(cmd) : new JsonObject());
                write(out, reply.toString());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("client gone: " + e);
        }
    }

    private static void write(Writer out, String line) throws IOException {
        synchronized (out) {
            out.write(line + "\n");
            out.flush();
        }
    }

    /** Sends one JSON line to every connected client. */
    public void push(String line) {
        for (Writer out : clients) {
            try {
                write(out, line);
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6841;
        JsonObject replies = args.length > 1
                ? JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject()
                : new JsonObject();
        GameServerStandIn server = new GameServerStandIn(port, replies);
        System.out.println("game-server stand-in listening on " + port);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.isBlank()) {
                server.push(line);
            }
        }
        // Standard input closed: go on serving.
        Thread.currentThread().join();
    }
}
