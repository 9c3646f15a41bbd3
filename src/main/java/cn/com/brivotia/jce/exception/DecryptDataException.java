/*
 * Checked exception for when encrypted content cannot be turned back into plaintext.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the encrypted content can't be decrypted
 */
public class DecryptDataException
    extends Exception
{
    public DecryptDataException(String msg)
    {
        super(msg);
    }
}
