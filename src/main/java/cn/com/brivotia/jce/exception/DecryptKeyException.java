/*
 * Checked exception for when the wrapped content-encryption key cannot be unwrapped.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the content-encryption key can't be decrypted
 */
public class DecryptKeyException
    extends Exception
{
    public DecryptKeyException(String msg)
    {
        super(msg);
    }
}
