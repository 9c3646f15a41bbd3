/*
 * Checked exception for when the content-encryption key cannot be wrapped.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the content-encryption key can't be encrypted
 */
public class EncryptKeyException
    extends Exception
{
    public EncryptKeyException(String msg)
    {
        super(msg);
    }
}
