/*
 * Checked exception for when content encryption fails.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the content can't be encrypted
 */
public class EncryptDataException
    extends Exception
{
    public EncryptDataException(String msg)
    {
        super(msg);
    }
}
