/*
 * Drives the robot server end to end: Redis dbs are emptied and seeded, a local game server on
 * 6841 records every request robots send and can push commands to them, and EXMainServer takes
 * JSON-line requests on PORT. The tests are ordered and share state: the server starts once, test
 * 4 uses the room test 3 created, test 6 relies on 4001 sitting in 900002 from test 5, and test 7
 * replaces gameServer for tests 8 and 9. Checks poll gameServer.requests and Redis through await,
 * waitFor and hget, since robot actions arrive asynchronously.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.robot.MainServer;
import com.taurus.core.plugin.redis.Redis;

import gameserver.GameServerStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;

import taurus.client.TaurusClient;

/**
 * The robot server as it runs: Redis at 127.0.0.1:6379 (its dbs 0, 1, 2 and 11 are emptied), the
 * game-server stand-in on 6841, EXMainServer on PORT, driven over the wire.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RobotServerTest {
    /**
     * call() connects here; it is written into gameSetting before onStart.
     */
    private static final int PORT = 7791;
    /**
     * List.toString gives "[103, 203, ...]", which is a valid JSON array in the game-server data;
     * test 1 checks every played card comes from it.
     */
    private static final List<Integer> HAND = List.of(103, 203, 104, 105, 106, 107, 108, 313);
    /**
     * Static and reassigned in test 7, so the helpers always read the current instance.
     */
    private static GameServerStandIn gameServer;
    private static EXMainServer server;

    @BeforeAll
    static void start() throws Exception {
        // Flushing must come before seeding and before the server starts, so start-up sees only
        // the data below.
        for (int db : new int[] {0, 1, 2, 11}) {
            try (Jedis jedis = Redis.use("group1_db" + db).getJedis()) {
                jedis.flushDB();
            }
        }
        try (Jedis db0 = Redis.use("group1_db0").getJedis(); Jedis db2 = Redis.use("group1_db2").getJedis()) {
            // Fields of this hash are the ids test 1 follows through start-up: 1001 ends with a
            // token, 1002 gets none, x1 is never logged in.
            db2.hset("g{762479}:play:66", "1001", "1");
            db2.hset("g{762479}:play:66", "1002", "1");
            db2.hset("g{762479}:play:66", "x1", "1"); // not a number: its login fails, the others go on
            // 1001 gets a password and a roomid field in its account hash.
            db0.hset("{user}:1001", "password", "123456");
            db0.hset("{user}:1001", "roomid", "123456");
            db0.hset("{user}:1002", "password", "654321");
            for (String robot : new String[] {"3001", "4001", "4002", "5001", "5002"}) {
                // Set member plus a key of the same name is what AccountBusiness.fastLogin accepts
                // as a live token.
                db0.sadd("{user}:" + robot + "_token", "tok" + robot);
                db0.set("tok" + robot, "{user}:" + robot);
            }
        }
        // Under "1002" the game server gets table info with two players and a reloadInfo hand
        // built from HAND.
        gameServer = new GameServerStandIn(6841, JsonParser.parseString("{\"1002\": {"
                + "\"tableInfo\": {\"playerData\": [{\"aid\": 2001, \"seat\": 2}, {\"aid\": 1001, \"seat\": 1}]},"
                + "\"reloadInfo\": {\"hand_card\": " + HAND + "}}}").getAsJsonObject());
        server = new EXMainServer();
        // Port and MainServer.instance are set before onStart so the server starts with them.
        server.gameSetting.port = PORT;
        MainServer.instance = server;
        server.onStart();
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops before the game server closes.
        server.onStop();
        gameServer.close();
    }

    @Test
    @Order(1)
    void startUpLogsInTheRobotsAndRejoinsTheRoom() {
        // The trailing comma keeps ids that merely begin with 1001 from matching.
        JsonObject played = await(request("1013", "{user}:1001,"), 30);
        int connection = played.get("connection").getAsInt();
        String session = played.getAsJsonObject("param").get("session").getAsString();
        try (Jedis db0 = Redis.use("group1_db0").getJedis()) {
            // The session is "{user}:1001,<token>"; that token must be the only member of the set
            // and a live key, as idPasswordLogin writes them.
            String token = session.substring(session.indexOf(',') + 1);
            assertEquals(Set.of(token), db0.smembers("{user}:1001_token"));
            assertTrue(db0.exists(token));
            assertTrue(db0.smembers("{user}:1002_token").isEmpty(), "wrong password logs nobody in");
        }
        // Exactly these three commands, in this order, on the rejoined robot's connection.
        assertEquals(List.of("1002", "1003", "1013"), commandsOn(connection));
        played.getAsJsonObject("param").getAsJsonArray("card").forEach(card -> assertTrue(HAND.contains(card.getAsInt())));
        // Both failed logins still leave mapping entries, with isLogin false.
        assertFalse(EXGameController.robotRoomMapping.get("1002").isLogin);
        assertFalse(EXGameController.robotRoomMapping.get("x1").isLogin);
    }

    @Test
    @Order(2)
    void initConnectionChecksTheClient() throws Exception {
        // Only client robot_mgr is accepted; web gets result 1 and status failed.
        JsonObject ok = call("init_connection", "{\"type\":\"robot_mj_cs\",\"client\":\"robot_mgr\"}", 5);
        assertEquals(0, ok.get("result").getAsInt());
        assertEquals("success", ok.getAsJsonObject("param").get("status").getAsString());
        JsonObject refused = call("init_connection", "{\"type\":\"robot_mj_cs\",\"client\":\"web\"}", 5);
        assertEquals(1, refused.get("result").getAsInt());
        assertEquals("failed", refused.getAsJsonObject("param").get("status").getAsString());
    }

    @Test
    @Order(3)
    void createRoomForRobotTakesAFreeRoom() throws Exception {
        String params = "{\"groupId\":555,\"wanfaId\":66,\"robotId\":3001}";
        try (Jedis db0 = Redis.use("group1_db0").getJedis(); Jedis db1 = Redis.use("group1_db1").getJedis();
                Jedis db11 = Redis.use("group1_db11").getJedis()) {
            // The only free room; the second call finds the list empty.
            db1.lpush("free_room", "900001");
            JsonObject reply = call("create_room_for_robot", params, 5).getAsJsonObject("param");
            assertEquals("room:900001", reply.get("roomKey").getAsString());
            assertEquals(6841, reply.get("server_port").getAsInt());
            assertEquals("555", db0.hget("room:900001", "group"));
            assertEquals("跑得快", db0.hget("game:66", "name"));
            assertEquals("9", db11.hget("g{555}:play:66", "leftover_robot"));
            assertEquals(661101.0, db11.zscore("g{555}:rooms", "room:900001"));
            assertEquals("1", db11.hget("group:555", "cache_ver"));

            JsonObject refused = call("create_room_for_robot", params, 5);
            assertEquals(1, refused.get("result").getAsInt(), "no room left");
            assertEquals("failed", refused.getAsJsonObject("param").get("status").getAsString());
            // The refused call leaves the room index and leftover_robot as the first call set
            // them.
            assertEquals(1, db11.zcard("g{555}:rooms"));
            assertEquals("9", db11.hget("g{555}:play:66", "leftover_robot"));
        }
    }

    @Test
    @Order(4)
    void joinThenReadyThenAPushReachesTheRobotOnItsConnection() throws Exception {
        // connecId joins room and robot id, and becomes the robotRoomMapping key checked below.
        JsonObject joined = call("2002", "{\"connecId\":\"900001_3001\",\"session\":\"{user}:3001,tok3001\","
                + "\"groupId\":555,\"roomId\":\"900001\",\"robotId\":\"3001\"}", 15);
        assertEquals("success", joined.getAsJsonObject("param").get("status").getAsString());
        assertEquals("[3001]", hget(0, "room:900001", "players"));
        // The robot's own game connection is found by its session; the later asserts are on that
        // connection only.
        int connection = await(request("1002", "{user}:3001,tok3001"), 5).get("connection").getAsInt();
        waitFor(() -> EXGameController.robotRoomMapping.containsKey("900001_3001"));
        assertEquals("3001", EXGameController.robotRoomMapping.get("900001_3001").getRobotId());

        JsonObject ready = call("2003", "{\"connecId\":\"900001_3001\"}", 5);
        assertEquals("success", ready.getAsJsonObject("param").get("status").getAsString());
        // The push must be answered on the same connection, making the sequence 1002, 1003, 1015.
        gameServer.push("{\"cmd\":\"2031\",\"param\":{}}");
        await(on(connection, "1015"), 10);
        assertEquals(List.of("1002", "1003", "1015"), commandsOn(connection));
    }

    @Test
    @Order(5)
    void webGroup225JoinsUnlessAnotherRobotIsInTheRoom() throws Exception {
        // Seconds 0 sends without reading a reply.
        call("225", "{\"robotid\":4001,\"roomid\":\"900002\",\"groupid\":555}", 0);
        int connection = await(request("1002", "{user}:4001,tok4001"), 10).get("connection").getAsInt();
        await(on(connection, "1003"), 10);
        // gallrobot field "1" marks the robot as joined.
        waitFor(() -> "1".equals(hget(2, "gallrobot", "4001")));

        call("225", "{\"robotid\":4002,\"roomid\":\"900002\",\"groupid\":555}", 0);
        // An absence cannot be polled for, so a fixed wait gives the refused join time to show up.
        Thread.sleep(4000);
        assertNull(hget(2, "gallrobot", "4002"));
        assertEquals("[4001]", hget(0, "room:900002", "players"));
    }

    @Test
    @Order(6)
    void webGroupActive226JoinsWithoutTheCheck() throws Exception {
        // Same room as the refused 4002 in test 5, now accepted alongside 4001.
        call("226", "{\"robotid\":4002,\"roomid\":\"900002\",\"groupid\":555}", 0);
        int connection = await(request("1002", "{user}:4002,tok4002"), 10).get("connection").getAsInt();
        await(on(connection, "1003"), 10);
        waitFor(() -> "1".equals(hget(2, "gallrobot", "4002")));
        assertEquals("[4001,4002]", hget(0, "room:900002", "players"));
    }

    @Test
    @Order(7)
    void joinWithNoGameServerFails() throws Exception {
        // Closing makes the join fail with result 1.
        gameServer.close();
        JsonObject reply = call("2002", "{\"connecId\":\"900003_3002\",\"session\":\"{user}:3002,tok3002\","
                + "\"groupId\":555,\"roomId\":\"900003\",\"robotId\":\"3002\"}", 5);
        assertEquals(1, reply.get("result").getAsInt());
        assertEquals("failed", reply.getAsJsonObject("param").get("status").getAsString());
        // a new game server, whose pushes reach only the robots that join from here on
        gameServer = new GameServerStandIn(6841, new JsonObject());
    }

    @Test
    @Order(8)
    void aDealtHandIsPlayedThroughTheGamePushes() throws Exception {
        call("225", "{\"robotid\":5001,\"roomid\":\"900011\",\"groupid\":555}", 0);
        call("225", "{\"robotid\":5002,\"roomid\":\"900012\",\"groupid\":555}", 0);
        // Each robot is told apart by its session, then tracked by connection id.
        int robot = await(request("1003", "{user}:5001,tok5001"), 10).get("connection").getAsInt();
        int other = await(request("1003", "{user}:5002,tok5002"), 10).get("connection").getAsInt();
        gameServer.push("{\"cmd\":\"2007\",\"param\":{\"type\":0}}"); // no play seen yet: its handler fails

        gameServer.push("{\"cmd\":\"2011\",\"param\":{\"seat\":1,\"cards\":[103,203,104,204,109,110,111,112,113,114,115]}}");
        // The dealt hand is written to db2 before the robot is asked to play.
        waitFor(() -> String.valueOf(hget(2, "{pdk}:900011_5001", "paoDekuaiCardInhand")).contains("115"));

        // An opponent's play with 9 cards left, so no one-card warning applies.
        gameServer.push("{\"cmd\":\"2021\",\"param\":{\"seat\":2,\"remain\":9,\"card_obj\":{\"card_list\":[108]}}}");
        gameServer.push("{\"cmd\":\"2004\",\"param\":{\"seat\":1,\"player\":5001}}");
        // Answer to that play once seat 1 is told to act.
        assertEquals("[109]", await(on(robot, "1013"), 15).getAsJsonObject("param").get("card").toString());

        // The last play pushed is now seat 1's own.
        gameServer.push("{\"cmd\":\"2021\",\"param\":{\"seat\":1,\"remain\":10,\"card_obj\":{\"card_list\":[109]}}}");
        gameServer.push("{\"cmd\":\"2004\",\"param\":{\"seat\":1,\"player\":5001}}");
        // await would return the first 1013 at once, so the count must reach 2 before the latest
        // is read.
        waitFor(() -> count(on(robot, "1013")) == 2);
        assertEquals("[110,111,112,113,114]", last(on(robot, "1013")).getAsJsonObject("param").get("card").toString());

        gameServer.push("{\"cmd\":\"2007\",\"param\":{\"type\":0}}");
        // type 0 brings a second 1003 from the robot.
        waitFor(() -> count(on(robot, "1003")) == 2);
        gameServer.push("{\"cmd\":\"2007\",\"param\":{\"type\":1}}");
        // type 1 resets both the gallrobot flag and the start field to "0".
        waitFor(() -> "0".equals(hget(2, "gallrobot", "5001")) && "0".equals(hget(2, "{grobot}:5001", "start")));

        gameServer.push("{\"cmd\":\"2009\",\"param\":{\"aid\":5001}}");
        await(on(robot, "1005"), 20);
        waitFor(() -> !EXGameController.robotRoomMapping.containsKey("900011_5001"));
        // The robot's {pdk} hash loses its seat field when it leaves.
        assertNull(hget(2, "{pdk}:900011_5001", "seat"));
        // The push names aid 5001, so 5002 must not send 1005.
        assertEquals(0, count(on(other, "1005")), "a robot not named stays");

        try (Jedis db2 = Redis.use("group1_db2").getJedis()) {
            // Setting "1" first makes the later "0" observably the result of the 2008 push.
            db2.hset("gallrobot", "5002", "1");
        }
        gameServer.push("{\"cmd\":\"2008\",\"param\":{}}");
        waitFor(() -> "0".equals(hget(2, "gallrobot", "5002")));
        waitFor(() -> !EXGameController.robotRoomMapping.containsKey("900012_5002"));
    }

    @Test
    @Order(9)
    void aRobotWhoseClientIsDownGetsANewConnectionThatHandlesPushes() {
        // Its client is built but never connected, so connectGame must open a new connection.
        RobotUser robot = EXGameController.getRobotRoomInfo("6001");
        robot.setIsLogin(true);
        robot.setCurrentRoomId(900021);
        robot.setClient(new TaurusClient("127.0.0.1:6841", "game", TaurusClient.ConnectionProtocol.Tcp));
        new RobotConnectionManager().connectGame(robot);
        gameServer.push("{\"cmd\":\"2031\",\"param\":{}}");
        // No connection filter: any 1015 proves the new connection handles pushes.
        await(r -> "1015".equals(r.get("cmd").getAsString()), 10);
    }

    // ---- over the wire ----

    /** Sends one request; its reply, or null when none came within the seconds given. */
    private static JsonObject call(String cmd, String param, int seconds) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // One JSON line with gid 7, which the reply must echo.
            out.write("{\"cmd\":\"" + cmd + "\",\"gid\":7,\"param\":" + param + "}\n");
            out.flush();
            if (seconds == 0) {
                // Short pause so the server reads the request before the socket closes.
                Thread.sleep(200);
                return null;
            }
            // A read timeout lands in the catch and returns null.
            socket.setSoTimeout(seconds * 1000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            JsonObject reply = JsonParser.parseString(in.readLine()).getAsJsonObject();
            assertEquals(7, reply.get("gid").getAsInt());
            return reply;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static Predicate<JsonObject> request(String cmd, String sessionPrefix) {
        // Only requests carrying param.session can match; prefix "{user}:3001,tok3001" covers the
        // whole session.
        return r -> cmd.equals(r.get("cmd").getAsString()) && r.getAsJsonObject("param").has("session")
                && r.getAsJsonObject("param").get("session").getAsString().startsWith(sessionPrefix);
    }

    private static Predicate<JsonObject> on(int connection, String cmd) {
        return r -> r.get("connection").getAsInt() == connection && cmd.equals(r.get("cmd").getAsString());
    }

    private static List<String> commandsOn(int connection) {
        List<String> commands = new ArrayList<>();
        // Commands in the order the game server recorded them on that connection.
        gameServer.requests.stream().filter(r -> r.get("connection").getAsInt() == connection)
                .forEach(r -> commands.add(r.get("cmd").getAsString()));
        return commands;
    }

    private static long count(Predicate<JsonObject> match) {
        return gameServer.requests.stream().filter(match).count();
    }

    private static JsonObject last(Predicate<JsonObject> match) {
        // The reduction keeps the latest match; none throws.
        return gameServer.requests.stream().filter(match).reduce((a, b) -> b).orElseThrow();
    }

    private static JsonObject await(Predicate<JsonObject> match, int seconds) {
        // Returns at once if any match already exists, and then gives the latest one.
        waitFor(() -> count(match) > 0, seconds);
        return last(match);
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20);
    }

    private static void waitFor(BooleanSupplier condition, int seconds) {
        // Long arithmetic keeps the deadline from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message dumps every recorded request to show what did arrive.
                fail("not seen within " + seconds + " s; game server got " + gameServer.requests);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String hget(int db, String key, String field) {
        // A fresh connection per read; null for a missing field is what the assertNull checks rely
        // on.
        try (Jedis jedis = Redis.use("group1_db" + db).getJedis()) {
            return jedis.hget(key, field);
        }
    }
}
