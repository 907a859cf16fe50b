/*
 * Record of one send attempt that MailSenderThread creates after each success or failure, and that
 * MailLogManager stores for MailSender.getLogs. Subject and recipients are copied into strings
 * when the record is built, so later changes to the Email do not show up here.
 */
package com.nortatro.lib.mail.sender;

import com.nortatro.lib.mail.Email;

import java.io.Serializable;
import java.time.Instant;

import kdw.common.string.StringTools;

public class MailLog implements Serializable
{
    /**
     * Set when the record is created; getAgeMS measures from this moment.
     */
    private final Instant instant = Instant.now();
    private final String toAddress;
    private final String subject;
    private final boolean error;
    private final int tryNumber;

    MailLog(Email mail, boolean errorIn, int tryNumberIn)
    {
        subject = mail.getSubject();
        // All recipients are kept together as one string, joined by StringTools.toString with a
        // comma separator.
        toAddress = StringTools.toString(mail.getToAddress(), ",");
        error = errorIn;
        tryNumber = tryNumberIn;
    }

    public long getAgeMS()
    {
        // Based on the wall clock, so a system clock change can make the age jump or go negative.
        return System.currentTimeMillis()-instant.toEpochMilli();
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public String getSubject()
    {
        return subject;
    }

    public boolean isError()
    {
        return error;
    }

    public int getTry()
    {
        return tryNumber;
    }

    public Instant getInstant()
    {
        return instant;
    }
    
}
