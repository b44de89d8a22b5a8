// Stand-in for the client library's room business: joining puts the session's user id in the
// "players" JSON list of the hash that roomId names in Redis db 0.
package taurus.client.business;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

public class GroupRoomBusiness {
    public static void joinRoom(int groupId, String roomId, String session, String pwd) {
        JsonPrimitive userId = new JsonPrimitive(Integer.parseInt(session.substring(session.indexOf(':') + 1)));
        try (Jedis jedis = Redis.use().getJedis()) {
            String players = jedis.hget(roomId, "players");
            JsonArray list = players == null ? new JsonArray() : JsonParser.parseString(players).getAsJsonArray();
            if (!list.contains(userId)) {
                list.add(userId);
                jedis.hset(roomId, "players", list.toString());
            }
        }
    }
}
