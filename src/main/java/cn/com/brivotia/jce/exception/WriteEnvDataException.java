/*
 * Checked exception for when an EnvelopedData structure cannot be written out.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the EnvelopedData can't be written
 */
public class WriteEnvDataException
    extends Exception
{
    public WriteEnvDataException(String msg)
    {
        super(msg);
    }
}
