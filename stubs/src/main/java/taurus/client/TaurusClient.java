// Stand-in for the client library's connection to a game server. One JSON object a line:
// a request {"cmd","gid","param"}, its reply {"gid","result","param"}, a push {"cmd","param"}.
// Replies and pushes are handed on by NetManager.processEvents.
package taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaurusClient {
    public enum ConnectionProtocol {
        Tcp
    }

    private final String host;
    private final int port;
    private final String gameId;
    private final AtomicInteger gids = new AtomicInteger();
    private final Map<Integer, String> pendingCommands = new ConcurrentHashMap<>();
    private final Map<Integer, ICallback<MessageResponse>> pendingCallbacks = new ConcurrentHashMap<>();
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private String session;
    private Socket socket;
    private Writer writer;
    private volatile boolean connected;

    public TaurusClient(String hostPort, String gameId, ConnectionProtocol protocol) {
        int colon = hostPort.lastIndexOf(':');
        this.host = hostPort.substring(0, colon);
        this.port = Integer.parseInt(hostPort.substring(colon + 1));
        this.gameId = gameId;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getGameID() {
        return gameId;
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void connect() {
        try {
            socket = new Socket(host, port);
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot connect to " + host + ":" + port, e);
        }
        connected = true;
        Socket reading = socket;
        Thread reader = new Thread(() -> read(reading), "TaurusClient-" + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
        Event event = new Event("connect");
        event.setParameter("code", SocketCode.Connect);
        NetManager.post(() -> fire(event));
    }

    public boolean isConnected() {
        return connected;
    }

    public void killConnection() {
        connected = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized void send(String cmd, ITObject params, ICallback<MessageResponse> callback) {
        int gid = gids.incrementAndGet();
        ITObject request = TObject.newInstance();
        request.putString("cmd", cmd);
        request.putInt("gid", gid);
        request.putTObject("param", params);
        pendingCommands.put(gid, cmd);
        if (callback != null) {
            pendingCallbacks.put(gid, callback);
        }
        try {
            writer.write(request.toJson() + "\n");
            writer.flush();
        } catch (IOException | NullPointerException e) {
            connected = false;
            pendingCommands.remove(gid);
            pendingCallbacks.remove(gid);
        }
    }

    private void read(Socket reading) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(reading.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    receive(TObject.newFromJsonData(line));
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (reading == socket) {
                connected = false;
            }
        }
    }

    private void receive(ITObject data) {
        ITObject param = data.getTObject("param") != null ? data.getTObject("param") : TObject.newInstance();
        if (data.get("result") != null) {
            int gid = data.getInt("gid");
            Message message = new Message(pendingCommands.remove(gid), param);
            ICallback<MessageResponse> callback = pendingCallbacks.remove(gid);
            if (callback != null) {
                NetManager.post(() -> callback.action(new MessageResponse(data.getInt("result"), message)));
            }
        } else {
            Event event = new Event("onevent");
            event.setParameter("msg", new Message(data.getString("cmd"), param));
            NetManager.post(() -> fire(event));
        }
    }

    private void fire(Event event) {
        for (IEventListener listener : listeners.getOrDefault(event.getName(), List.of())) {
            listener.handleEvent(event);
        }
    }
}
