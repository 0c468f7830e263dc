// Stand-in for the issue tracker host: the configured mail servers.
package com.atlassian.mail.server;

public class MailServerManager {

    private volatile SMTPMailServer defaultServer;

    /**
     * The default SMTP server; null when none is configured.
     */
    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultServer;
    }

    public void setDefaultSMTPMailServer(SMTPMailServer server) {
        this.defaultServer = server;
    }
}
