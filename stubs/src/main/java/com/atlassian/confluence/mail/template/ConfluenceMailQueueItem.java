// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.template;

import com.atlassian.core.task.Task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import stubs.Host;

/**
 * A mail waiting in the mail queue. Sending writes it to the host's outbox folder as a plain
 * file: "To:", "Subject:" and "Content-Type:" lines, a blank line, then the body.
 */
public class ConfluenceMailQueueItem implements Task {
    private static final AtomicLong COUNTER = new AtomicLong();

    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    @Override
    public void execute() throws IOException {
        send();
    }

    public void send() throws IOException {
        Path outbox = Host.get().outbox();
        Files.createDirectories(outbox);
        String name = String.format("mail-%d-%04d.txt", System.currentTimeMillis(), COUNTER.incrementAndGet());
        String text = "To: " + to + "\nSubject: " + subject + "\nContent-Type: " + mimeType + "\n\n" + body + "\n";
        Files.write(outbox.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }
}
