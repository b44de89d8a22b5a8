// Stand-in for the robot framework's player: its id, room and name.
package com.robot.data;

public class Player {
    public final int id;
    public final Room room;
    public final String name;

    public Player(int id, Room room, String name) {
        this.id = id;
        this.room = room;
        this.name = name;
    }
}
