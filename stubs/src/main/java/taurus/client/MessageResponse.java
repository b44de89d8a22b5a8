// Stand-in for the client library's reply to a request: its result code and message.
package taurus.client;

public class MessageResponse {
    public int returnCode;
    public Message messageData;

    public MessageResponse(int returnCode, Message messageData) {
        this.returnCode = returnCode;
        this.messageData = messageData;
    }

    @Override
    public String toString() {
        return "MessageResponse[" + returnCode + ", " + messageData + "]";
    }
}
