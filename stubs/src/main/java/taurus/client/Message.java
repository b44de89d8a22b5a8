// Stand-in for the client library's message: a command and its parameters.
package taurus.client;

import com.taurus.core.entity.ITObject;

public class Message {
    public String command;
    public ITObject param;

    public Message(String command, ITObject param) {
        this.command = command;
        this.param = param;
    }

    @Override
    public String toString() {
        return command + " " + param;
    }
}
