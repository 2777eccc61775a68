/*
 * Builds Swing buttons, menus, menu items and Actions from a ResourceBundle named after a client
 * class, and reads typed values from it. Builders share one key scheme: a root key plus ".Title"
 * (required), ".Mnemonic", ".Icon" and ".Tooltip" (optional), resolved through getString,
 * getMnemonicKeyStroke and getIconResource. Required lookups and unparsable mnemonics or icons
 * throw ResourceLoaderException, while getInteger and getBoolean log bad values and return the
 * caller's default. The static loadIcon and loadImage use the system class loader and need no
 * bundle.
 */
package com.seltavio.common.gui;

import java.awt.Image;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceLoader {
    /**
     * Suffixes appended to a root key; for root "File.Open" the title is read from
     * "File.Open.Title" and the mnemonic from "File.Open.Mnemonic".
     */
    private static final String TITLEKEYSUFFIX = ".Title";
    private static final String MNEMONICKEYSUFFIX = ".Mnemonic";
    private static final String ICONKEYSUFFIX = ".Icon";
    private static final String TOOLTIPKEYSUFFIX = ".Tooltip";
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceLoader.class);

    /**
     * Accepted spellings for boolean resource values, each paired with its value; matching ignores
     * case, so "yes", "Y" and "1" all give true.
     */
    private static enum BooleanConstant {

        T("T", true),
        F("F", false),
        TRUE("TRUE", true),
        FALSE("FALSE", false),
        Y("Y", true),
        N("N", false),
        YES("YES", true),
        NO("NO", false),
        ONE("1", true),
        ZERO("0", false);

        private final String stringConstant;

        public String stringConstant() {
            return stringConstant;
        }

        private final boolean booleanValue;

        public boolean valueOf() {
            return booleanValue;
        }

        BooleanConstant(final String stringConstant, final boolean booleanValue) {
            this.stringConstant = stringConstant;
            this.booleanValue = booleanValue;
        }

        /**
         * Linear scan that returns null when nothing matches, including null input since
         * equalsIgnoreCase(null) is false; getBoolean treats null as an invalid entry.
         */
        static BooleanConstant fromString(final String constantDefinition) {
            BooleanConstant booleanConstant = null;
            for (final BooleanConstant constant : BooleanConstant.values()) {
                if (constant.stringConstant().equalsIgnoreCase(constantDefinition)) {
                    booleanConstant = constant;
                    break;
                }
            }
            return booleanConstant;
        }

    }

    private static final String INVALID_RESOURCE_ENTRY_MESSAGE_FORMAT_STRING =
        "Invalid %s string (\"%s\") specified for entry \"%s\" in resource bundle \"%s\".";
    private static final String MISSING_RESOURCE_STRING_MESSAGE_FORMAT_STRING =
        "No string resource exists for key \"%s\" in resouce bundle \"%s\".";
    private static final String ICON_LOAD_FAILURE_MESSAGE_FORMAT_STRING = "Unable to load icon from resource \"%s\".";
    private static final String IMAGE_LOAD_FAILURE_MESSAGE_FORMAT_STRING =
        "Unable to load image from resource \"%s\".";
    private final ResourceBundle resourceBundle;
    private final String resourceBundleName;

    /**
     * The bundle base name is the client's fully qualified class name, so com.example.Foo loads
     * Foo.properties or a locale variant from package com/example; getBundle throws
     * MissingResourceException if none exists.
     */
    public ResourceLoader(final Class<?> clientClass) {
        resourceBundleName = clientClass.getName();
        resourceBundle = ResourceBundle.getBundle(resourceBundleName);
    }

    /**
     * Title is mandatory and throws if absent; mnemonic, icon and tooltip are applied only when
     * their keys exist, and an empty tooltip value counts as absent.
     */
    public JButton createButton(final String buttonResourceKey) {
        final JButton button = new JButton();
        button.setText(getString(buttonResourceKey + TITLEKEYSUFFIX));
        KeyStroke mnemonicKeyStroke = getMnemonicKeyStroke(buttonResourceKey);
        if (mnemonicKeyStroke != null) {
            button.setMnemonic(mnemonicKeyStroke.getKeyCode());
        }
        final ImageIcon iconResource = getIconResource(buttonResourceKey);
        if (iconResource != null) {
            button.setIcon(iconResource);
        }
        final String tooltip = getString(buttonResourceKey + TOOLTIPKEYSUFFIX, "");
        if (tooltip.length() > 0) {
            button.setToolTipText(tooltip);
        }
        return button;
    }

    /**
     * Shares setMenuItemTextAndMemonic with createMenuItem, which works because JMenu is a
     * JMenuItem.
     */
    public JMenu createMenu(final String menuResourceKey) {
        final JMenu menu = new JMenu();
        setMenuItemTextAndMemonic(menuResourceKey, menu);
        // For menus, we do not apply icons...
        return menu;
    }

    public JMenuItem createMenuItem(final String menuItemResourceKey) {
        final JMenuItem menuItem = new JMenuItem();
        setMenuItemTextAndMemonic(menuItemResourceKey, menuItem);
        final ImageIcon iconResource = getIconResource(menuItemResourceKey);
        if (iconResource != null) {
            menuItem.setIcon(iconResource);
        }
        return menuItem;
    }

    /**
     * Null entries become separators, so {open, null, exit} yields Open, a separator, Exit; items
     * take text and icon from each Action, not from the bundle.
     */
    public JMenu createMenu(final String menuResourceKey, final Action[] menuItems) {
        final JMenu menu = createMenu(menuResourceKey);
        for (final Action action : menuItems) {
            if (action == null) {
                menu.addSeparator();
            } else {
                menu.add(new JMenuItem(action));
            }
        }
        return menu;
    }

    /**
     * Integer.valueOf rejects values such as "12 " or "abc", which are logged and replaced by the
     * default; a missing key returns the default without logging.
     */
    public int getInteger(final String resourceKey, final int defaultValue) {

        int returnValue = defaultValue;

        if (resourceBundle.containsKey(resourceKey)) {
            final String valueString = resourceBundle.getString(resourceKey);
            try {
                returnValue = Integer.valueOf(valueString);
            } catch (final NumberFormatException exc) {
                LOGGER.error(String.format(INVALID_RESOURCE_ENTRY_MESSAGE_FORMAT_STRING, "integer", valueString,
                    resourceKey, resourceBundleName));
            }
        }
        return returnValue;
    }

    /**
     * A missing key gives the default silently; "No" gives false, while "maybe" matches no
     * constant, is logged and leaves the default.
     */
    public boolean getBoolean(final String resourceKey, final boolean defaultValue) {

        boolean returnValue = defaultValue;

        if (resourceBundle.containsKey(resourceKey)) {
            final String valueString = resourceBundle.getString(resourceKey);
            final BooleanConstant constantValue = BooleanConstant.fromString(valueString);
            if (constantValue != null) {
                returnValue = constantValue.valueOf();
            } else {
                LOGGER.error(String.format(INVALID_RESOURCE_ENTRY_MESSAGE_FORMAT_STRING, "boolean", valueString,
                    resourceKey, resourceBundleName));
            }
        }
        return returnValue;
    }

    public String getString(final String resourceKey, final String defaultValue) {
        String returnValue = defaultValue;
        if (resourceBundle.containsKey(resourceKey)) {
            returnValue = resourceBundle.getString(resourceKey);
        }
        return returnValue;
    }

    /**
     * Strict lookup for required keys such as titles, icon paths and keystrokes; absence becomes a
     * ResourceLoaderException naming key and bundle.
     */
    public String getString(final String resourceKey) {
        if (!resourceBundle.containsKey(resourceKey)) {
            throw new ResourceLoaderException(String.format(MISSING_RESOURCE_STRING_MESSAGE_FORMAT_STRING, resourceKey,
                resourceBundleName));
        }
        return resourceBundle.getString(resourceKey);
    }

    protected void setMenuItemTextAndMemonic(final String menuItemResourceKey, final JMenuItem menuItem) {
        menuItem.setText(getString(menuItemResourceKey + TITLEKEYSUFFIX));
        final KeyStroke mnemonicKeyStroke = getMnemonicKeyStroke(menuItemResourceKey);
        if (mnemonicKeyStroke != null) {
            menuItem.setMnemonic(mnemonicKeyStroke.getKeyCode());
        }
    }

    /**
     * Returns null when no mnemonic key exists, but throws through getKeyStroke when one exists
     * with an unparsable value.
     */
    protected KeyStroke getMnemonicKeyStroke(final String componentResourceKey) {

        KeyStroke keyStroke = null;

        final String mnemonicKey = componentResourceKey + MNEMONICKEYSUFFIX;
        if (resourceBundle.containsKey(mnemonicKey)) {
            keyStroke = getKeyStroke(mnemonicKey);
        }
        return keyStroke;
    }

    /**
     * KeyStroke.getKeyStroke(String) parses text such as "alt F" and returns null for text it
     * cannot parse, which is turned into an exception here; mnemonic callers use only the key
     * code, dropping modifiers.
     */
    public KeyStroke getKeyStroke(final String resourceKey) {
        final String keyStrokeString = getString(resourceKey);
        final KeyStroke keyStroke = KeyStroke.getKeyStroke(keyStrokeString);
        if (keyStroke == null) {
            throw new ResourceLoaderException(String.format(INVALID_RESOURCE_ENTRY_MESSAGE_FORMAT_STRING, "Mnemonic",
                keyStrokeString, resourceKey, resourceBundleName));
        }
        return keyStroke;
    }

    /**
     * Returns null when no icon key exists; otherwise the value is a resource path passed to
     * loadIcon, which throws if loading fails.
     */
    protected ImageIcon getIconResource(final String componentResourceKey) {

        ImageIcon imageIcon = null;

        final String iconKey = componentResourceKey + ICONKEYSUFFIX;
        if (resourceBundle.containsKey(iconKey)) {
            imageIcon = getIcon(iconKey);
        }
        return imageIcon;
    }

    /**
     * Resolves the name on the system class loader's path, e.g.
     * "com/seltavio/common/gui/ajax-loader.gif", and wraps any exception from lookup or
     * construction in ResourceLoaderException.
     */
    public static ImageIcon loadIcon(final String iconResourceName) {
        ImageIcon imageIcon = null;
        try {
            final URL iconImageUrl = ClassLoader.getSystemResource(iconResourceName);
            imageIcon = new ImageIcon(iconImageUrl);
        } catch (final Exception exc) {
            throw new ResourceLoaderException(String.format(ICON_LOAD_FAILURE_MESSAGE_FORMAT_STRING, iconResourceName),
                exc);
        }
        return imageIcon;
    }

    public static Image loadImage(final String imageResourceName) {
        Image image = null;
        try {
            final URL imageUrl = ClassLoader.getSystemResource(imageResourceName);
            final ImageIcon imageIcon = new ImageIcon(imageUrl);
            image = imageIcon.getImage();
        } catch (final Exception exc) {
            throw new ResourceLoaderException(String.format(IMAGE_LOAD_FAILURE_MESSAGE_FORMAT_STRING, imageResourceName),
                exc);
        }
        return image;
    }

    /**
     * A missing key throws from getString before any loading is attempted.
     */
    public ImageIcon getIcon(final String resourceKey) {
        return loadIcon(getString(resourceKey));
    }

    public Image getImage(final String resourceKey) {
        return loadImage(getString(resourceKey));
    }

    /**
     * Same key scheme as createButton, stored under NAME, MNEMONIC_KEY, SMALL_ICON and
     * SHORT_DESCRIPTION so components built from the Action pick the values up.
     */
    public void initializeAction(final String resourceKeyRoot, final Action action) {
        action.putValue(Action.NAME, getString(resourceKeyRoot + TITLEKEYSUFFIX));
        final KeyStroke mnemonicKeyStroke = getMnemonicKeyStroke(resourceKeyRoot);
        if (mnemonicKeyStroke != null) {
            // The int key code is autoboxed to Integer, the type Swing expects for MNEMONIC_KEY.
            action.putValue(Action.MNEMONIC_KEY, mnemonicKeyStroke.getKeyCode());
        }
        final ImageIcon iconResource = getIconResource(resourceKeyRoot);
        if (iconResource != null) {
            action.putValue(Action.SMALL_ICON, iconResource);
        }
        final String tooltip = getString(resourceKeyRoot + TOOLTIPKEYSUFFIX, "");
        if (tooltip.length() > 0) {
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
    }

}
