// Stand-in for the absent host SDK: finds the message text for a key in the registered bundles.
package com.brameto.cassandra.support;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class MessageSourceImpl
{
    /** Bundles by the component id they were registered under; shared by every source. */
    private static final Map<Integer, ResourceBundle> s_bundles = new ConcurrentHashMap<>();

    private static final Map<Integer, String> s_components = new ConcurrentHashMap<>();

    private static volatile String s_vendorName = "";

    public void registerMessages(String bundleName, int componentId, String componentName)
    {
        s_bundles.put(componentId, ResourceBundle.getBundle(bundleName));
        s_components.put(componentId, componentName);
    }

    public void setVendorName(String vendorName)
    {
        s_vendorName = vendorName;
    }

    /**
     * The message for the key with the parameters filled in; the key and parameters when no
     * registered bundle of the component holds the key.
     */
    public static String loadMessage(int componentId, String key, Object... params)
    {
        ResourceBundle bundle = s_bundles.get(componentId);
        String text = null;
        if (null != bundle) {
            try {
                text = MessageFormat.format(bundle.getString(key), params);
            } catch (MissingResourceException e) {
                text = null;
            }
        }
        if (null == text) {
            text = key + (0 == params.length ? "" : ": " + String.join(", ", toStrings(params)));
        }
        String component = s_components.getOrDefault(componentId, "DSI");
        return "[" + s_vendorName + "][" + component + "](" + componentId + ") " + text;
    }

    private static String[] toStrings(Object[] params)
    {
        String[] strings = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            strings[i] = String.valueOf(params[i]);
        }
        return strings;
    }
}
