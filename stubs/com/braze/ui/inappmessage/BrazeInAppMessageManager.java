// Stand-in for the Braze SDK's in-app message manager: hands each arriving message to the app's
// listener and keeps the ones it asks to show later.
package com.braze.ui.inappmessage;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.ArrayDeque;
import java.util.Deque;

public class BrazeInAppMessageManager {
    private static final BrazeInAppMessageManager sInstance = new BrazeInAppMessageManager();
    private final Deque<IInAppMessage> mStack = new ArrayDeque<>();
    private IInAppMessageManagerListener mListener;

    public static BrazeInAppMessageManager getInstance() {
        return sInstance;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        mListener = listener;
    }

    /**
     * This stub only keeps DISPLAY_LATER messages, while Braze stacks every added message and asks
     * the listener when it is about to display one.
     */
    public InAppMessageOperation addInAppMessage(IInAppMessage inAppMessage) {
        InAppMessageOperation operation = mListener == null
                ? InAppMessageOperation.DISPLAY_NOW : mListener.beforeInAppMessageDisplayed(inAppMessage);
        if (operation == InAppMessageOperation.DISPLAY_LATER) {
            mStack.push(inAppMessage);
        }
        return operation;
    }
}
