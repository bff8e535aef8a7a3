// Stand-in for the device SDK's device command (no command goes through it here).
package com.newland.sdk.mtypex.cmd;

public class Command {
}
