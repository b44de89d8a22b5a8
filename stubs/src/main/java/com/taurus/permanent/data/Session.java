// Stand-in for the framework's session: one client connection of the robot server, the one a
// reply goes to. Each message is one JSON object a line.
package com.taurus.permanent.data;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class Session {
    private static final AtomicLong IDS = new AtomicLong();

    private final long id = IDS.incrementAndGet();
    private final Writer writer;

    public Session(Socket socket) throws IOException {
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public long getId() {
        return id;
    }

    public synchronized void write(String line) throws IOException {
        writer.write(line + "\n");
        writer.flush();
    }

    @Override
    public String toString() {
        return "Session[" + id + "]";
    }
}
