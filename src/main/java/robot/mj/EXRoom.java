/*
 * Subclasses Room, passing the room id and string map unchanged to its constructor.
 */
package robot.mj;

import com.robot.data.Room;

import java.util.Map;

public class EXRoom extends Room {
    public EXRoom(String roomid, Map<String, String> redis_room_map) {
        super(roomid, redis_room_map);
    }
}
