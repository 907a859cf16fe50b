/*
 * Holds one message's recipient addresses, subject and body as set at construction, for MailClient
 * to turn into a MIME message. toString shows recipients and subject but never the body.
 */
package com.nortatro.lib.mail;

import java.util.List;

public class Email
{
    private final List<String> toAddress;
    private final String subject;
    private final String body;

    public Email(List<String> toAddressIn, String subjectIn, String bodyIn)
    {
        toAddress = toAddressIn;
        subject = subjectIn;
        body = bodyIn;
    }

    public List<String> getToAddress()
    {
        return toAddress;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getBody()
    {
        return body;
    }

    @Override
    public String toString()
    {
        return "Email to " + toAddress + ", subject '" + subject + "'";
    }

}
