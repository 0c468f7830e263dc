// Stand-in for the issue tracker host: the global mail switch.
package com.atlassian.mail;

public class MailFactory {

    /**
     * True when the system property standin.mail.disabled is "true".
     */
    public static boolean isSendingDisabled() {
        return Boolean.getBoolean("standin.mail.disabled");
    }
}
