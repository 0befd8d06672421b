// Stand-in for the Braze SDK's answer to an in-app message about to be shown.
package com.braze.ui.inappmessage;

public enum InAppMessageOperation {
    DISPLAY_NOW,
    DISPLAY_LATER,
    DISCARD
}
