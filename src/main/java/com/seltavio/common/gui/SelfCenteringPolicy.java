package com.seltavio.common.gui;

/**
 * Enum for the popup location policies of <code>com.seltavio.common.gui.SelfCenteringJDialog</code>.
 */
public enum SelfCenteringPolicy {
   /**
    * CENTER_ONCE is the default policy of every SelfCenteringJDialog.
    */
   CENTER_NEVER, CENTER_ALWAYS, CENTER_ONCE
}
