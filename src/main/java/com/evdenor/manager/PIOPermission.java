package com.evdenor.manager;

import android.text.TextUtils;

/**
 * Contains a list of supported permissions and
 * helper methods.
 */
public enum PIOPermission {

    /**
     * Codes must stay unique. The key is the shared preferences key recording that this permission
     * was requested.
     */
    LOCATION_FINE(1, "android.permission.ACCESS_FINE_LOCATION", "PERMISSION_FINE_LOCATION_REQUESTED"),
    LOCATION_COARSE(2, "android.permission.ACCESS_COARSE_LOCATION", "PERMISSION_COARSE_LOCATION_REQUESTED"),
    LOCATION_BACKGROUND(3, "android.permission.ACCESS_BACKGROUND_LOCATION", "PERMISSION_BG_LOCATION_REQUESTED");

    /**
     * Code to uniquely identify this permission
     */
    private final int code;
    /**
     * Name of the permission
     */
    private final String name;
    /**
     * Shared preferences key for this permission
     */
    private final String key;

    PIOPermission(int code, String name, String key) {

        this.code = code;
        this.name = name;
        this.key = key;
    }

    /**
     * Get the permission by it's name
     *
     * @param permission name of the permission
     * @return {@link PIOPermission}
     */
    static PIOPermission getByName(String permission) {

        // Null or empty names return null. Matching compares the full permission string and
        // ignores case.
        if (!TextUtils.isEmpty(permission)) {

            for (PIOPermission perm : PIOPermission.values()) {

                if (permission.equalsIgnoreCase(perm.getName()))
                    return perm;
            }
        }

        return null;
    }

    /**
     * Gets the code for this permission
     *
     * @return code of the permission
     */
    public int getCode() {

        return code;
    }

    /**
     * Gets the name for this permission
     *
     * @return name of the permission
     */
    public String getName() {

        return name;
    }

    /**
     * Gets the key for this permission
     *
     * @return shared preferences key of the permission
     */
    public String getKey() {

        return key;
    }
}
