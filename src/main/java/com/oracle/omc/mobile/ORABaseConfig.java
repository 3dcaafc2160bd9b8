/*
 * Loads a module's settings from a raw XML resource named "oracle" and from a preferences store,
 * caches a collection URL built from them, and tells observers when a setting changes. load()
 * first records whether the package version changed, then resolves each base setting in turn: a
 * validated "upgrade:" resource value after a version change, else a stored preference, else the
 * resource value, else the default. setConfig changes one value at runtime, clears the cached URLs
 * that depend on it, notifies observers and can persist it under "<moduleId>_<key>".
 * getCollectionUrl builds its URL lazily and keeps it until a relevant setting changes.
 */
package com.oracle.omc.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.oracle.omc.mobile.contracts.ORAConfigSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Observers receive the changed ORAConfigSettings object as the notification argument.
 */
class ORABaseConfig extends Observable {
    private static final String DEF_TYPE = "raw";
    private static final String FILE_NAME = "oracle";
    /**
     * Unlike setting keys, this preference key carries no module-id prefix.
     */
    private static final String PREVIOUS_PACKAGE_VERSION = "previous_package_version";
    /**
     * For example, module id "core" and key "debug" give the preference key "core_debug".
     */
    private static final String STORE_CONFIG_FORMAT = "%s_%s";
    private final Context mContext;
    /**
     * Null means the URL is rebuilt on the next getCollectionUrl call.
     */
    private URL mDcCollectionUrl;
    private String mModuleId;
    private URL mRcsUrl;
    private final ORASharedPrefsManager mSharedStore;

    public Context getContext() {
        return this.mContext;
    }

    public ORASharedPrefsManager getSharedStore() {
        return this.mSharedStore;
    }

    public URL getDcCollectionUrl() {
        return this.mDcCollectionUrl;
    }

    public void setDcCollectionUrl(URL dcCollectionUrl) {
        this.mDcCollectionUrl = dcCollectionUrl;
    }

    public URL getRcsUrl() {
        return this.mRcsUrl;
    }

    public void setRcsUrl(URL rcsUrl) {
        this.mRcsUrl = rcsUrl;
    }

    ORABaseConfig(Context context, String moduleId) {
        this.mContext = context;
        this.mModuleId = moduleId;
        this.mSharedStore = new ORASharedPrefsManager("ORACoreConfig", context);
    }

    void notifyBaseConfigChange(ORAConfigSettings config) {
        notifyConfigChange(config);
    }

    /**
     * The version check runs before any setting loads and stores the new version at once, so a
     * later load in the same version sees no change.
     */
    void load() {
        load(getContext().getResources(), getSharedStore(), checkAndUpdateVersionChange());
    }

    void load(Resources res, ORASharedPrefsManager sharedStore, boolean isVersionChange) {
        for (ORAConfigSettings config : ORABaseConfigSettings.values()) {
            load(res, sharedStore, isVersionChange, config);
        }
    }

    /**
     * Trace: with resource value "upgrade:10" and a version change, a valid "10" is set and
     * preferences are ignored. Without a version change, the stripped "10" falls through and is
     * used only when no valid stored preference exists.
     */
    void load(Resources res, ORASharedPrefsManager sharedStore, boolean isVersionChange, ORAConfigSettings config) {
        String resourceStoreValue = getValueFromResources(res, config);
        // Values prefixed with "upgrade:" override stored values once after a package version change
        if (null != resourceStoreValue && resourceStoreValue.startsWith("upgrade:")) {
            resourceStoreValue = resourceStoreValue.substring("upgrade:".length());
            if (isVersionChange && config.validate(resourceStoreValue)) {
                config.setValue(resourceStoreValue, this.mModuleId);
                return;
            }
        }
        // Resetting to the default first means a setting with no valid source still ends up with
        // its default value.
        config.setDefault(this.mModuleId);
        String prefStoredValue = sharedStore.get(String.format(STORE_CONFIG_FORMAT, this.mModuleId, config.getKey()));
        // An empty stored string counts as absent, so the resource value gets a chance.
        if (!TextUtils.isEmpty(prefStoredValue) && config.validate(prefStoredValue)) {
            config.setValue(prefStoredValue, this.mModuleId);
        } else if (null != resourceStoreValue && config.validate(resourceStoreValue)) {
            config.setValue(resourceStoreValue, this.mModuleId);
        } else if (config.isRequired()) {
            ORALog.e(ORAUtils.join("No value found for required config: ", config.getKey()), ORABaseConfigSettings.DEBUG.getBoolValue(this.mModuleId));
        }
    }

    /**
     * Unknown keys return true and, when save is set, are stored raw so getConfigValue can read
     * them back. Known keys are saved only if setValue accepts the value; a rejected value returns
     * false, sends no notification and is not stored.
     */
    boolean setConfig(String key, String value, boolean save) {
        ORAConfigSettings config = ORABaseConfigSettings.get(key);
        boolean result = false;
        if (null == config) {
            result = true;
        } else if (config.setValue(value, this.mModuleId)) {
            result = true;
            // Cached URLs are cleared before observers run, because notifyObservers calls them
            // synchronously and any of them reading getCollectionUrl must see a rebuilt URL.
            setDataCollectionUrl(key);
            notifyBaseConfigChange(config);
        }
        if (save && result) {
            getSharedStore().set(String.format(STORE_CONFIG_FORMAT, this.mModuleId, key), value);
        }
        return result;
    }

    /**
     * Known keys return a typed value chosen by the type name, which matches the Types constants;
     * an unrecognised type gives null. Unknown keys fall back to the raw stored string, or null if
     * none is stored.
     */
    Object getConfigValue(String key) {
        ORAConfigSettings config = ORABaseConfigSettings.get(key);
        if (null != config) {
            switch (config.getConfigType()) {
                case "Integer":
                    return config.getIntValue(this.mModuleId);
                case "Boolean":
                    return config.getBoolValue(this.mModuleId);
                case "Double":
                    return config.getDoubleValue(this.mModuleId);
                case "String":
                    return config.getStringValue(this.mModuleId);
                case "Map":
                    return config.getMapValue(this.mModuleId);
                default:
                    return null;
            }
        } else if (getSharedStore().contains(String.format(STORE_CONFIG_FORMAT, this.mModuleId, key))) {
            return getSharedStore().get(String.format(STORE_CONFIG_FORMAT, this.mModuleId, key));
        } else {
            return null;
        }
    }

    private String getAccountGUID() {
        String accountGuid = ORABaseConfigSettings.ACCOUNT_GUID.getStringValue(this.mModuleId);
        if (TextUtils.isEmpty(accountGuid)) {
            boolean withDebug = ORABaseConfigSettings.DEBUG.getBoolValue(this.mModuleId);
            ORALog.e("**************************************************************************\n", withDebug);
            ORALog.e("Invalid AccountGUID, please verify your Account GUID and string format.\n", withDebug);
            ORALog.e("**************************************************************************", withDebug);
        }
        return accountGuid;
    }

    /**
     * The URL joins base, account GUID and, in debug mode, the "?dcsverbose=true" suffix. An empty
     * GUID returns null without caching, so later calls retry; a parse failure is logged and also
     * leaves the cache null.
     */
    URL getCollectionUrl() {
        boolean withDebug = ORABaseConfigSettings.DEBUG.getBoolValue(this.mModuleId);
        if (null == this.mDcCollectionUrl) {
            try {
                String debugQueryParam = ORABaseConfigSettings.DEBUG.getBoolValue(this.mModuleId) ? "?dcsverbose=true" : "";
                String baseUrl = ORABaseConfigSettings.COLLECTION_URL_BASE.getStringValue(this.mModuleId);
                String accountGuid = getAccountGUID();
                if (TextUtils.isEmpty(accountGuid)) {
                    return null;
                }
                this.mDcCollectionUrl = new URL(ORAUtils.join(baseUrl, accountGuid, debugQueryParam));
            } catch (MalformedURLException me) {
                ORALog.e("MalformedURLException parsing collection URL: ", me, withDebug);
            } catch (RuntimeException re) {
                ORALog.e("RuntimeException parsing collection URL: ", re, withDebug);
            }
        }
        return this.mDcCollectionUrl;
    }

    /**
     * Each call looks the resource up by name and re-reads the whole file for one key. There is no
     * catch here, so a missing resource makes openRawResource throw Resources.NotFoundException
     * out through load.
     */
    private String getValueFromResources(Resources res, ORAConfigSettings config) {
        InputStream iStream = null;
        BufferedReader reader = null;
        try {
            int resourceId = res.getIdentifier(FILE_NAME, DEF_TYPE, this.mContext.getPackageName());
            iStream = res.openRawResource(resourceId);
            reader = new BufferedReader(new InputStreamReader(iStream));
            return getValue(reader, config.getKey());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    iStream.close();
                }
            } catch (IOException e) {
                ORALog.e("Problems with closing Buffered Reader", e, ORABaseConfigSettings.DEBUG.getBoolValue(this.mModuleId));
            }
        }
    }

    /**
     * Returns true on first run, when no version is stored, and whenever the stored version
     * differs. The new version is written before returning true.
     */
    boolean checkAndUpdateVersionChange() {
        String newVersion = ORAUtils.getPackageVersion(getContext(), this.mModuleId);
        if (getSharedStore().contains(PREVIOUS_PACKAGE_VERSION) && getSharedStore().get(PREVIOUS_PACKAGE_VERSION).equals(newVersion)) {
            return false;
        }
        getSharedStore().set(PREVIOUS_PACKAGE_VERSION, newVersion);
        return true;
    }

    /**
     * setChanged is required, because Observable.notifyObservers does nothing unless the changed
     * flag is set.
     */
    private void notifyConfigChange(ORAConfigSettings changedConfig) {
        setChanged();
        notifyObservers(changedConfig);
        clearChanged();
    }

    /**
     * The base URL and the debug flag each shape the collection URL. A new account GUID also drops
     * the RCS URL, which this class only gets back through setRcsUrl.
     */
    void setDataCollectionUrl(String changedKey) {
        if (changedKey.equals(ORABaseConfigSettings.COLLECTION_URL_BASE.getKey()) || changedKey.equals(ORABaseConfigSettings.DEBUG.getKey())) {
            this.mDcCollectionUrl = null;
        } else if (changedKey.equals(ORABaseConfigSettings.ACCOUNT_GUID.getKey())) {
            this.mDcCollectionUrl = null;
            setRcsUrl(null);
        }
    }

    String getModuleId() {
        return this.mModuleId;
    }

    /**
     * The strings match the case labels in getConfigValue. The constructor throws, so no instance
     * can be made, not even through reflection.
     */
    static class Types {
        static final String BOOLEAN = "Boolean";
        static final String DOUBLE = "Double";
        static final String INTEGER = "Integer";
        static final String MAP = "Map";
        static final String STRING = "String";

        private Types() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Parse or read failures are logged and give null, which load treats as having no resource
     * value.
     */
    private String getValue(BufferedReader reader, String name) {
        DocumentBuilder builder = null;
        boolean withDebug = ORABaseConfigSettings.DEBUG.getBoolValue(this.mModuleId);
        String data = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            data = getNodeValue(reader, builder, name);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            ORALog.e("Excepted issue while parsing file configurations", e, withDebug);
        }
        return data;
    }

    // Returns the text of the first element named after the key inside any element named after the module id
    private String getNodeValue(BufferedReader reader, DocumentBuilder builder, String name) throws IOException, SAXException {
        // Lines are joined without separators, so the text of an element spanning several lines
        // loses its line breaks; "a" on one line and "b" on the next read back as "ab".
        StringBuilder content = new StringBuilder();
        Document document = null;
        NodeList oraCore = null;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            content.append(line);
        }
        if (builder != null) {
            document = builder.parse(new InputSource(new StringReader(content.toString())));
        }
        if (document != null) {
            // Matches module elements at any depth, in document order.
            oraCore = document.getElementsByTagName(this.mModuleId);
        }
        if (oraCore != null) {
            for (int i = 0; i < oraCore.getLength(); i++) {
                // Each module element is searched for the key at any depth, and a later module
                // element is checked only when the earlier ones lack it.
                NodeList value = ((Element) oraCore.item(i)).getElementsByTagName(name);
                Node firstNode = value.item(0);
                if (firstNode != null) {
                    return value.item(0).getTextContent();
                }
            }
        }
        return null;
    }
}
