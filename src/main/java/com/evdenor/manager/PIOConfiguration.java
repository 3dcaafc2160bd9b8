/*
 * Holds the SDK's configuration as eight nullable strings and moves it between three forms. The
 * String constructor parses a JSON config. writeToParcel and the private Parcel constructor carry
 * the object across a Parcel. asJsonStr writes JSON back out, using the same "evdenor" and
 * "google" nodes and key names that the String constructor reads. Because the parcel reader and
 * writer walk the fields in one fixed order, any new field must be added at the same position in
 * both.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

final class PIOConfiguration implements Parcelable{

    private String apiKey;
    private String apiHost;
    private String accountToken;
    private String accountName;
    private String conversionUrl;
    private String riAppId;
    private String googleProjectId;
    private String globalRoutingUrl;

    /**
     * Lets Parcel rebuild instances through the private Parcel constructor; newArray returns an
     * array of the requested size with every slot null.
     */
    public static final Creator<PIOConfiguration> CREATOR = new Creator<PIOConfiguration>() {
        @Override
        public PIOConfiguration createFromParcel(Parcel source) {
            return new PIOConfiguration(source);
        }

        @Override
        public PIOConfiguration[] newArray(int size) {
            return new PIOConfiguration[size];
        }
    };

    /**
     * Reads the strings in exactly the order writeToParcel writes them. If the two orders differ,
     * every later field silently takes a neighbour's value instead of failing.
     */
    private PIOConfiguration(Parcel in) {
        apiKey = in.readString();
        apiHost = in.readString();
        accountToken = in.readString();
        accountName = in.readString();
        conversionUrl = in.readString();
        riAppId = in.readString();
        googleProjectId = in.readString();
        globalRoutingUrl = in.readString();
    }

    /**
     * Leaves every field null, so callers must fill it through the setters.
     */
    public PIOConfiguration() {

    }

    /**
     * Requires a "evdenor" object containing "apiKey" and a "google" object containing "projectId".
     * A missing one throws JSONException. The other fields are optional and stay null when absent
     * or JSON null.
     */
    PIOConfiguration(@NonNull String configStr) throws Exception {

            JSONObject parent = new JSONObject(configStr);
            JSONObject evdenorNode = parent.getJSONObject("evdenor");
            JSONObject googleNode = parent.getJSONObject("google");

            this.setApiKey(evdenorNode.getString("apiKey"));
            this.setAccountToken(PIOCommonUtils.optString(evdenorNode, "accountToken"));
            this.setGoogleProjectId(googleNode.getString("projectId"));
            this.setConversionUrl(PIOCommonUtils.optString(evdenorNode, "conversionUrl"));
            this.setRIAppId(PIOCommonUtils.optString(evdenorNode, "riAppId"));
            // The JSON key here is "account", not "accountName". asJsonStr writes the same key, so
            // the two must be renamed together.
            this.setAccountName(PIOCommonUtils.optString(evdenorNode, "account"));
            this.setApiHost(PIOCommonUtils.optString(evdenorNode, "apiHost"));
            this.setGlobalRoutingUrl(PIOCommonUtils.optString(evdenorNode, "globalRoutingUrl"));
    }

    String getApiKey() {
        return apiKey;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    String getApiHost() {
        return apiHost;
    }

    void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    String getAccountToken() {
        return accountToken;
    }

    void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    String getAccountName() {
        return accountName;
    }

    void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    String getConversionUrl() {
        return conversionUrl;
    }

    void setConversionUrl(String conversionUrl) {
        this.conversionUrl = conversionUrl;
    }

    String getRIAppId() {
        return riAppId;
    }

    void setRIAppId(String riAppId) {
        this.riAppId = riAppId;
    }

    String getGoogleProjectId() {
        return googleProjectId;
    }

    void setGoogleProjectId(String googleProjectId) {
        this.googleProjectId = googleProjectId;
    }

    String getGlobalRoutingUrl() {
        return globalRoutingUrl;
    }

    void setGlobalRoutingUrl(String globalRoutingUrl) {
        this.globalRoutingUrl = globalRoutingUrl;
    }

    /**
     * Returns 0 because the object holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeString accepts null and readString hands null back, so null fields survive the parcel
     * round trip. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeString(apiHost);
        dest.writeString(accountToken);
        dest.writeString(accountName);
        dest.writeString(conversionUrl);
        dest.writeString(riAppId);
        dest.writeString(googleProjectId);
        dest.writeString(globalRoutingUrl);
    }

    /**
     * putOpt skips null values, so null fields are left out rather than written as JSON null. If
     * apiKey or googleProjectId is null, the output lacks a key that the String constructor
     * requires, and parsing it back throws. The method returns null only when building the JSON
     * throws, and logs the message.
     */
    String asJsonStr() {
        try {
            JSONObject parent = new JSONObject();
            JSONObject evdenorNode = new JSONObject();
            JSONObject googleNode = new JSONObject();
            evdenorNode.putOpt("apiKey", this.getApiKey());
            evdenorNode.putOpt("accountToken", this.getAccountToken());
            evdenorNode.putOpt("conversionUrl", this.getConversionUrl());
            evdenorNode.putOpt("riAppId", this.getRIAppId());
            evdenorNode.putOpt("account", this.getAccountName());
            evdenorNode.putOpt("apiHost", this.getApiHost());
            evdenorNode.putOpt("globalRoutingUrl", this.getGlobalRoutingUrl());
            googleNode.putOpt("projectId", this.getGoogleProjectId());


            parent.put("evdenor", evdenorNode);
            parent.put("google", googleNode);
            return parent.toString();

        } catch(Exception e) {
            PIOLogger.v("PIOConf aJS " + e.getMessage());
        }

        return null;
    }

    /**
     * Shows only the account token and API key, joined by " | ". A null field prints as "null".
     */
    @NonNull
    @Override
    public String toString() {
        return this.getAccountToken() + " | " + this.getApiKey();
    }
}
