// Stand-in for the device SDK's device response (no command goes through it here).
package com.newland.sdk.mtypex.cmd;

public class Response {
}
