/*
 * Checks that MailSender sends on another thread and records each attempt as a MailLog kept by
 * MailLogManager. MailLogManager's static methods hold entries across tests in the JVM, so each
 * test picks out its entries by a subject of its own. Both sending tests use GreenMail, one with
 * the server up and one on a stopped port.
 */
package com.nortatro.lib.mail.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nortatro.lib.mail.Email;
import com.nortatro.lib.mail.MailClientConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MailSenderTest
{

    /**
     * Polls up to 100 times, 100 ms apart, for about ten seconds, and returns the first non-empty
     * list of matching entries. If none appears, it fails the test.
     */
    private static List<MailLog> awaitLogs(MailSender sender, String subject) throws InterruptedException
    {
        for (int i = 0; i < 100; i++) {
            List<MailLog> logs = sender.getLogs().stream()
                    .filter(log -> log.getSubject().equals(subject))
                    .collect(Collectors.toList());
            if (!logs.isEmpty()) {
                return logs;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no log of '" + subject + "'");
    }

    @Test
    void sendMailIsSentInTheBackgroundAndLogged() throws Exception
    {
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            MailSender sender = new MailSender(
                    new MailClientConfig("localhost", server.getSmtp().getPort(), "me@example.com"));
            sender.sendMail(new Email(List.of("ann@example.com", "bob@example.com"), "Sent", "Body"));

            MailLog log = awaitLogs(sender, "Sent").get(0);
            // The log joins recipients with a bare comma.
            assertEquals("ann@example.com,bob@example.com", log.getToAddress());
            assertFalse(log.isError());
            // The first attempt is counted as try 1.
            assertEquals(1, log.getTry());
            assertTrue(server.waitForIncomingEmail(5000, 2));
        }
        finally {
            server.stop();
        }
    }

    @Test
    void failedTryIsLoggedAndTheNextOneWaits() throws Exception
    {
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        int port = server.getSmtp().getPort();
        server.stop();
        MailSender sender = new MailSender(new MailClientConfig("localhost", port, "me@example.com"));
        sender.sendMail(new Email(List.of("ann@example.com"), "Unsent", "Body"));

        MailLog log = awaitLogs(sender, "Unsent").get(0);
        assertTrue(log.isError());
        assertEquals(1, log.getTry());
        // Half a second later there is still one entry for this subject, which shows the retry
        // after a failure waits longer than that.
        Thread.sleep(500);
        assertEquals(1, awaitLogs(sender, "Unsent").size());
    }

    @Test
    void logIsNewestFirstAndKeepsAtMostAThousand()
    {
        Email email = new Email(List.of("ann@example.com"), "Logged", "Body");
        for (int i = 1; i <= 1001; i++) {
            MailLogManager.add(new MailLog(email, false, i));
        }

        List<MailLog> logs = MailLogManager.getLogs();
        assertEquals(1000, logs.size());
        // Entries are kept newest first and 1001 were added, so index 0 is try 1001, index 999 is
        // try 2, and try 1 was dropped.
        assertEquals(1001, logs.get(0).getTry());
        assertEquals(2, logs.get(999).getTry());
    }

}
