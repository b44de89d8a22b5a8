/*
 * Drives a TaurusTcpListener over a real loopback socket pair. The test owns both ends, wraps the
 * accepted end in a Session, and reads what the listener writes from the client end, one JSON line
 * per message. MainServer.instance is swapped for an EXMainServer for the run and restored in
 * finally, so later code in the same JVM sees the previous static value.
 */
package robot.mj.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.robot.MainServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import robot.mj.EXMainServer;

class TaurusTcpListenerTest {

    @Test
    void startsOnceWelcomesEchoesTheRequestAndStops() throws Exception {
        MainServer previous = MainServer.instance;
        MainServer.instance = new EXMainServer();
        // Port 0 lets the operating system pick a free port. The client connects before accept is
        // called, which works because the connection waits in the server socket's backlog.
        try (ServerSocket listening = new ServerSocket(0);
                Socket client = new Socket("127.0.0.1", listening.getLocalPort());
                Socket accepted = listening.accept()) {
            Session session = new Session(accepted);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            TaurusTcpListener listener = new TaurusTcpListener();
            listener.start();
            // The second call is deliberate: starting again must not throw or leave the listener
            // stopped.
            listener.start();
            assertTrue(listener.isRunning());

            listener.sendWelcomeMessage(session);
            JsonObject welcome = JsonParser.parseString(in.readLine()).getAsJsonObject();
            assertEquals(0, welcome.get("gid").getAsInt());
            assertEquals(0, welcome.get("result").getAsInt());
            assertEquals("welcome", welcome.getAsJsonObject("param").get("type").getAsString());

            // The nested array and object check that original_data carries the whole request, not
            // only flat fields.
            ITObject request = TObject.newFromJsonData("{\"cmd\":\"ping\",\"cards\":[103,204],\"seat\":{\"no\":2}}");
            listener.processAndRespond(session, request, 42);
            JsonObject reply = JsonParser.parseString(in.readLine()).getAsJsonObject();
            assertEquals(42, reply.get("gid").getAsInt());
            assertEquals(0, reply.get("result").getAsInt());
            JsonObject param = reply.getAsJsonObject("param");
            assertEquals("response", param.get("type").getAsString());
            // Compared as parsed Gson trees, so key order and spacing in the written line do not
            // matter.
            assertEquals(JsonParser.parseString(request.toJson()), param.get("original_data"));

            listener.stop();
            // The second stop must also pass quietly.
            listener.stop();
            assertFalse(listener.isRunning());
        } finally {
            MainServer.instance = previous;
        }
    }
}
