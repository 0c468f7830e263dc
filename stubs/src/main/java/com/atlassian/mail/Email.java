// Stand-in for the issue tracker host: an e-mail to send.
package com.atlassian.mail;

public class Email {

    private final String to;
    private String subject;
    private String from;
    private String fromName;
    private String mimeType = "text/plain";
    private String body;

    public Email(String to) {
        this.to = to;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public Email setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * The mail as message text: headers, a blank line and the body.
     */
    @Override
    public String toString() {
        return "From: " + fromName + " <" + from + ">\nTo: " + to + "\nSubject: " + subject
                + "\nContent-Type: " + mimeType + "; charset=UTF-8\n\n" + body;
    }
}
