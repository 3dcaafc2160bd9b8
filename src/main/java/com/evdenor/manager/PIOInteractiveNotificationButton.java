/*
 * Represents one interactive notification button and converts it to and from a flat JSON string.
 * getObject parses the string and returns null for empty input, malformed JSON or a missing id,
 * while a missing action or label is only logged. getFlat is the reverse: it writes id and action,
 * adds label only when it is non-empty, and returns null when id is empty.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PIOInteractiveNotificationButton {
    private String id;
    private String action;
    private String label;

    static PIOInteractiveNotificationButton getObject(String flatString) {
        PIOLogger.v("PIONB gO flatString: " + flatString);

        if (TextUtils.isEmpty(flatString)) {
            PIOLogger.v("PIOINB gO flatString null");
            return null;
        }

        PIOInteractiveNotificationButton notificationButton = new PIOInteractiveNotificationButton();
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(flatString);
            // ID
            String id = PIOCommonUtils.optString(jsonObject, "id");
            if (TextUtils.isEmpty(id)) {
                PIOLogger.v("PIOINB gO id is empty");
                // The id is the only required field; without it no button is built.
                return null;
            } else {
                notificationButton.setId(id);
            }

            // Action
            String action = PIOCommonUtils.optString(jsonObject, "action");
            if (TextUtils.isEmpty(action)) {
                PIOLogger.v("PIOINB gO action is empty");
            }
            // The action is set even when it is empty
            notificationButton.setAction(action);

            // Label
            String label = PIOCommonUtils.optString(jsonObject, "label");
            if (TextUtils.isEmpty(label)) {
                PIOLogger.v("PIOINB gO label is empty");
            }
            notificationButton.setLabel(label);
        } catch (JSONException e) {
            PIOLogger.v("PIOINB gO " + e.getMessage());
            return null;
        }

        return notificationButton;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
    
    String getFlat() {
    	JSONObject jsonObject = new JSONObject();
    	
    	if (!TextUtils.isEmpty(id)) {
    		try {
    			jsonObject.put("id", id);
    			// Action is written even when null; JSONObject.put with a null value removes the
    			// key, so a null action leaves no action entry in the output.
    			jsonObject.put("action", action);
    			if (!TextUtils.isEmpty(label)) {
    				jsonObject.put("label", label);
    			}
    		} catch (JSONException e) {
				PIOLogger.e(e.getMessage());
				return null;
			}
    		
    		PIOLogger.v("PIOINB gF flatString: " + jsonObject);
    		return jsonObject.toString();
    	}
    	
    	// An empty id gives null, matching getObject, which rejects a button without one.
    	return null;
    }
}
