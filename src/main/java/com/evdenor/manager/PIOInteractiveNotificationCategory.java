/*
 * Converts an interactive notification category to and from a flat JSON string that holds a name
 * under "orcl_category" and an array of button objects under "orcl_btns". getObject re-serializes
 * each button object and passes it to PIOInteractiveNotificationButton.getObject. toJsonString
 * goes the other way through each button's getFlat. Both return null rather than a partial result
 * when the name or buttons are missing or malformed.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PIOInteractiveNotificationCategory {

    private String category;

    /**
     * Buttons are kept in the order they were added; getObject adds them in array order.
     */
    private List<PIOInteractiveNotificationButton> notificationButtons;

    public PIOInteractiveNotificationCategory() {
        notificationButtons = new ArrayList<>();
    }

    /**
     * One bad button rejects the whole category, but array entries that are not JSON objects are
     * skipped. So an array such as [1, 2] yields a category with a name and no buttons, which
     * toJsonString then turns into null.
     */
    static PIOInteractiveNotificationCategory getObject(String flatString) {
        PIOLogger.v("PIONC gO flatString: " + flatString);
        if (TextUtils.isEmpty(flatString)) {
            PIOLogger.v("PIOINC gO flatString null");
            return null;
        }

        final PIOInteractiveNotificationCategory notificationCategory = new PIOInteractiveNotificationCategory();
        try {
            final JSONObject parent = new JSONObject(flatString);

            final String category = PIOCommonUtils.optString(parent, "orcl_category");
            if (TextUtils.isEmpty(category)) {
                PIOLogger.v("PIOINC gO category is empty");
                return null;
            }

            notificationCategory.setCategory(category);

            final JSONArray buttonsJson = parent.optJSONArray("orcl_btns");
            // A missing "orcl_btns" key and an empty array are both rejected.
            if (buttonsJson != null && buttonsJson.length() > 0) {
                for (int i = 0; i < buttonsJson.length(); i++) {
                    final JSONObject buttonJson = buttonsJson.optJSONObject(i);
                    if (buttonJson != null) {
                        final PIOInteractiveNotificationButton notificationButton = PIOInteractiveNotificationButton.getObject(buttonJson.toString());
                        if (notificationButton != null) {
                            notificationCategory.addInteractiveNotificationButton(notificationButton);
                        } else {
                            PIOLogger.v("PIOINC gO button is null at " + i); // invalid push
                            return null;
                        }
                    } // skip entries that are not JSON objects
                }

                return notificationCategory;
            } else {
                PIOLogger.v("PIOINC gO buttons array is empty"); // invalid push
                return null;
            }

        } catch (JSONException e) { // in case of invalid push
            PIOLogger.v("PIOINC gO " + e.getMessage());
            return null;
        }
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * Returns the live list, so changes made through it change this category.
     */
    public List<PIOInteractiveNotificationButton> getInteractiveNotificationButtons() {
        return notificationButtons;
    }

    public void addInteractiveNotificationButton(final PIOInteractiveNotificationButton notificationButton) {
        if (notificationButton != null) {
            notificationButtons.add(notificationButton);
        }
    }

    String toJsonString() {
        final JSONObject parent = new JSONObject();

        // Serialization needs a non-empty name and at least one button; otherwise it returns null,
        // as getObject would reject the output.
        if (TextUtils.isEmpty(category) || notificationButtons == null || notificationButtons.isEmpty()) {
            return null;
        }

        try {
            parent.put("orcl_category", category);

            JSONObject buttonJson;
            final JSONArray buttonsJson = new JSONArray();
            for (final PIOInteractiveNotificationButton notificationButton : notificationButtons) {
                // Each button's flat string is parsed back into a JSONObject so it nests as an
                // object, not as a quoted string; a button whose flat form is not valid JSON makes
                // the whole call return null.
                buttonJson = new JSONObject(notificationButton.getFlat());
                buttonsJson.put(buttonJson);
            }

            parent.put("orcl_btns", buttonsJson);
        } catch (JSONException e) {
            PIOLogger.e(e.getMessage());
            return null;
        }

        PIOLogger.v("PIOINC gF flatString: " + parent);
        return parent.toString();
    }
}
