/*
 * Runs MailClient against an in-process GreenMail SMTP server on a free port, stopping the server
 * so no test leaves it running. One test delivers a message to two recipients and checks each
 * delivered copy. The other sends to a port on which nothing listens and expects MailException.
 */
package com.nortatro.lib.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

class MailClientTest
{

    @Test
    void sendMailDeliversFromSubjectAndBodyToEveryRecipient() throws Exception
    {
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            new MailClient(new MailClientConfig("localhost", server.getSmtp().getPort(), "me@example.com"))
                    .sendMail(new Email(List.of("ann@example.com", "bob@example.com"), "Hello", "Hi both"));

            // Waits up to 5000 ms for two messages, one per recipient. Each copy still carries
            // both addresses in its To header.
            assertTrue(server.waitForIncomingEmail(5000, 2));
            for (MimeMessage message : server.getReceivedMessages()) {
                assertEquals("me@example.com", message.getFrom()[0].toString());
                assertEquals("ann@example.com, bob@example.com", message.getHeader("To", ", "));
                assertEquals("Hello", message.getSubject());
                assertEquals("Hi both", GreenMailUtil.getBody(message));
            }
        }
        finally {
            server.stop();
        }
    }

    @Test
    void sendMailWhereNoServerListensThrowsMailException()
    {
        // Starting and then stopping the server leaves a port number on which nothing listens, so
        // the connection fails.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        int port = server.getSmtp().getPort();
        server.stop();
        MailClient client = new MailClient(
                new MailClientConfig("localhost", port, "me@example.com"));

        assertThrows(MailException.class,
                () -> client.sendMail(new Email(List.of("ann@example.com"), "Lost", "Body")));
    }

}
