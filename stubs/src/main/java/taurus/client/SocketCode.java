// Stand-in for the client library's connection state codes.
package taurus.client;

public enum SocketCode {
    Connect
}
