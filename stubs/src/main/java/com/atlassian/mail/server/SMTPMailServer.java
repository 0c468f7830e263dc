// Stand-in for the issue tracker host: a mail server that writes each mail as a file.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes each mail into the folder named by the system property standin.mail.dir
 * (default target/mail).
 */
public class SMTPMailServer {

    private static final AtomicLong counter = new AtomicLong();

    private final String defaultFrom;

    public SMTPMailServer(String defaultFrom) {
        this.defaultFrom = defaultFrom;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public void send(Email email) throws IOException {
        File folder = new File(System.getProperty("standin.mail.dir", "target/mail"));
        Files.createDirectories(folder.toPath());
        File file = new File(folder, System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".eml");
        Files.write(file.toPath(), email.toString().getBytes(StandardCharsets.UTF_8));
    }
}
