// Stand-in for the Braze SDK's in-app message.
package com.braze.models.inappmessage;

import org.json.JSONObject;

public interface IInAppMessage {
    JSONObject forJsonPut();
}
