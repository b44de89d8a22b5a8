// Stand-in for the robot framework's room: its id and its hash in Redis.
package com.robot.data;

import java.util.Map;

public class Room {
    public final String roomid;
    public final Map<String, String> redisRoomMap;

    public Room(String roomid, Map<String, String> redisRoomMap) {
        this.roomid = roomid;
        this.redisRoomMap = redisRoomMap;
    }
}
