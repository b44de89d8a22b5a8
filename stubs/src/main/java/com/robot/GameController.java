// Stand-in for the robot framework's controller: its @ActionKey methods answer the commands.
package com.robot;

public class GameController {
}
