// Stand-in for the robot framework's server: listens on gameSetting.port and hands each request
// {"cmd","gid","param"} (one JSON object a line) to the controller method whose @ActionKey value
// is its cmd, each on a worker thread; a reply goes back as {"gid","result","param"}.
// main: java com.robot.MainServer <extension class> <port>
package com.robot;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MainServer {
    private static final Logger log = LoggerFactory.getLogger(MainServer.class);

    public static MainServer instance;

    public final GameSetting gameSetting = new GameSetting();

    private final Map<String, Method> actions = new HashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private GameController controller;
    private ServerSocket serverSocket;

    public static class GameSetting {
        public int port;
    }

    protected abstract GameController newController();

    public void onStart() {
        controller = newController();
        for (Method method : controller.getClass().getMethods()) {
            ActionKey key = method.getAnnotation(ActionKey.class);
            if (key != null) {
                actions.put(key.value(), method);
            }
        }
        try {
            serverSocket = new ServerSocket(gameSetting.port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Thread(this::accept, "MainServer-accept").start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "MainServer-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by onStop
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            Session session = new Session(socket);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                ITObject request = TObject.newFromJsonData(line);
                String cmd = request.getString("cmd");
                int gid = request.getInt("gid") != null ? request.getInt("gid") : 0;
                ITObject param = request.getTObject("param") != null ? request.getTObject("param") : TObject.newInstance();
                Method action = actions.get(cmd);
                if (action == null) {
                    log.warn("no action for cmd {}", cmd);
                    continue;
                }
                workers.execute(() -> {
                    try {
                        action.invoke(controller, session, param, gid);
                    } catch (ReflectiveOperationException e) {
                        log.error("action {} failed", cmd, e);
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            log.warn("session closed: {}", e.toString());
        }
    }

    public void sendResponse(int gid, int result, ITObject param, Session session) {
        ITObject response = TObject.newInstance();
        response.putInt("gid", gid);
        response.putInt("result", result);
        response.putTObject("param", param);
        try {
            session.write(response.toJson());
        } catch (IOException e) {
            log.warn("reply to {} lost: {}", session, e.toString());
        }
    }

    public void onStop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        MainServer server = (MainServer) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        server.gameSetting.port = Integer.parseInt(args[1]);
        instance = server;
        Runtime.getRuntime().addShutdownHook(new Thread(server::onStop));
        server.onStart();
    }
}
