package com.oracle.omc.mobile.constants;

/**
 * The base keys used for collected events.
 */
@SuppressWarnings("JavaDoc")
public class ORABaseEventKeys {
    /**
     * The last event time.
     */
    public static final String ORA_VT_F_TLH = "wt.vt_f_tlh";

    /**
     * The visit ID.
     */
    public static final String ORA_VT_SID = "wt.vt_sid";

    /**
     * The device's orientation.
     */
    public static final String ORA_I_ORNT = "wt.i_ornt";

    /**
     * The current visit's first event.
     */
    public static final String ORA_VT_F_S = "wt.vt_f_s";

    /**
     * The SDK version.
     */
    public static final String ORA_SDK_V = "wt.sdk_v";

    /**
     * The event index.
     */
    public static final String ORA_CO_F = "wt.co_f";

    /**
     * The application package name.
     */
    public static final String ORA_A_NM = "wt.a_nm";

    /**
     * The account GUID.
     */
    public static final String ORA_A_DC = "wt.a_dc";

    /**
     * The timestamp of when the current visit or session was started by the device.
     */
    public static final String ORA_VTVS = "wt.vtvs";

    /**
     * The unique visitor ID.
     */
    public static final String ORA_VTID = "wt.vtid";

    /**
     * The device's first sent event.
     */
    public static final String ORA_VT_F = "wt.vt_f";

    /**
     * The global count of user events collected on the device.
     */
    public static final String ORA_G_CO = "wt.g_co";

    /**
     * The unique device ID.
     */
    public static final String ORA_D_ID = "wt.d_id";

    /**
     * Conversion information.
     */
    public static final String ORA_CONV = "wt.conv";

    /**
     * SDK configuration settings and their values as of when the event was
     * fired.
     */
    public static final String ORA_SYS = "wt.sys";

    /**
     * The timestamp of when the event was dispatched to the collection endpoint.
     */
    public static final String ORA_ETS = "wt.ets";

    /**
     * The collection URI with which the client dispatches collected events to
     * the collection endpoint.
     */
    public static final String DCSURI = "dcsuri";

    /**
     * The custom mobile application name.
     */
    public static final String ORA_TI = "wt.ti";

    /**
     * The custom mobile application version.
     */
    public static final String ORA_PI = "wt.pi";

    /**
     * The current event name or ID.
     */
    public static final String ORA_EV = "wt.ev";

    /**
     * The previous event link tracking.
     */
    public static final String ORA_DL = "wt.dl";

    /**
     * The previous event link's origin location.
     */
    public static final String ORA_FR = "wt.fr";

    /**
     * The current event counter.
     */
    public static final String ORA_CO = "wt.co";

    /**
     * The mobile device manufacturer.
     */
    public static final String ORA_DM = "wt.dm";

    /**
     * The mobile device's OS and version.
     */
    public static final String ORA_OS = "wt.os";

    /**
     * The mobile application version string.
     */
    public static final String ORA_AV = "wt.av";

    /**
     * The user's current location.
     */
    public static final String ORA_UL = "wt.ul";

    /**
     * The user's country.
     */
    public static final String ORA_UC = "wt.uc";

    /**
     * The device's screen resolution.
     */
    public static final String ORA_SR = "wt.sr";

    /**
     * The mobile device's connection type.
     */
    public static final String ORA_CT = "wt.ct";

    /**
     * The IP address.
     */
    public static final String DCSIPA = "dcsipa";

    /**
     * The longitude value.
     */
    public static final String ORA_G_LONG = "wt.g_long";

    /**
     * The latitude value.
     */
    public static final String ORA_G_LAT = "wt.g_lat";

    /**
     * A legacy value added to all events.
     */
    public static final String ORA_GC = "wt.gc";

    /**
     * Holds only constants; the private constructor stops subclassing from outside the class even
     * though the class is not final, and the throw blocks reflective instances.
     */
    private ORABaseEventKeys() {
        throw new UnsupportedOperationException();
    }
}
