/*
 * Checked exception that wraps the underlying cause of a failed mail send.
 */
package com.nortatro.lib.mail;

public class MailException extends Exception
{
    public MailException(Throwable cause)
    {
        super(cause);        
    }
    
}
