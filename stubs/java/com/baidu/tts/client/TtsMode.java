/*
 * Stand-in for the Baidu speech SDK, which no registry serves here: it lets the app's code
 * compile and run; it synthesises nothing (the app speaks through the system engine or its cloud
 * voice instead).
 */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
