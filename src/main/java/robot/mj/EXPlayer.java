/*
 * Subclasses Player, passing id, room and name unchanged to its constructor.
 */
package robot.mj;

import com.robot.data.Player;
import com.robot.data.Room;

public class EXPlayer extends Player {
    public EXPlayer(int playerid, Room table, String name) {
        super(playerid, table, name);
    }
}
