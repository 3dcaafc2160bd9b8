/*
 * Holds shared string keys and values used across the library, such as the referrer store name and
 * keys and the hybrid parameter names.
 */
package com.oracle.omc.mobile;

final class ORAConstants
{
    static final String REFERRER_STORE_NAME = "ORAReferrerStore";

    static final String LAST_REFERRER_SENT_KEY = "lastReferrerSent";

    static final String REFERRER_KEY = "referrer";

    static final String DCS_REF = "dcsref";

    static final String ORA_NOTIFICATION_KEY = "ora_notification";

    static final String HYBRID_PARAM_VISITOR_ID = "ora_vtid";

    static final String HYBRID_PARAM_SESSION_START_TIME = "ora_vtvs";

    static final String HYBRID_PARAM_LAST_EVENT_TIME = "ora_vt_f_tlh";

    static final String UPGRADE_PREFIX = "upgrade:";

    /**
     * Booleans kept as text, as in the client-info map, where wt.co is set to TRUE.
     */
    static final String FALSE = "false";
    
    static final String TRUE = "true";

    private ORAConstants()
    {
        // Not instantiable
    }
}
