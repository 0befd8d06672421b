// Stand-in for the Braze SDK's message channel.
package com.appboy.enums;

public enum Channel {
    PUSH
}
