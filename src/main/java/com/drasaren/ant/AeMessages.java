package com.drasaren.ant;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Eclipse Ant Messages class - supports variable arguments for localization.
 */
public class AeMessages {

    private static final String BUNDLE_NAME = "com.drasaren.ant.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private AeMessages()
    {
        // hide constructor
    }

    /**
     * Given a message key this method will retrieve the matching message from
     * the resource bundle.
     * 
     * @param key
     *            The message id
     * @param arguments
     *            A single substitution variable, or an array of them.
     * 
     * @return The localized message.
     */
    public static String format(String key, Object arguments)
    {
        Object[] messageArgs;
        // A single Object[] (a String[] too) is used as the whole argument list; any other value,
        // including null, becomes the only element of a one-element array.
        if (arguments instanceof Object[]) {
            messageArgs = (Object[]) arguments;
        } else {
            messageArgs = new Object[1];
            messageArgs[0] = arguments;
        }
        return format(key, messageArgs);
    }

    /**
     * Given a message key this method will retrieve the matching message from
     * the resource bundle.
     * 
     * @param key
     *            The message id
     * @param arguments
     *            An array of substitution variables.
     * 
     * @return The localized message.
     */
    public static String format(String key, Object[] arguments)
    {
        // If the key is missing, the "!key!" text is formatted instead, so the caller still gets a
        // string.
        return MessageFormat.format(getString(key), arguments);
    }

    public static String getString(String key)
    {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key never throws. The caller sees the key between exclamation marks, e.g.
            // "!AevAntBuildListener.Build!".
            return '!' + key + '!';
        }
    }
}
