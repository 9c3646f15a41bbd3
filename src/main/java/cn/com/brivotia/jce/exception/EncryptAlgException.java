/*
 * Checked exception for when a requested encryption algorithm is not supported.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the encryption algorithm is not supported
 */
public class EncryptAlgException
    extends Exception
{
    public EncryptAlgException(String msg)
    {
        super(msg);
    }
}
