/*
 * Checked exception for data whose recipient does not match the given certificate.
 */
package cn.com.brivotia.jce.exception;

/**
 * Thrown when the certification is not the recipient of the data
 */
public class CertificateNotMatchException
    extends Exception
{
    public CertificateNotMatchException(String msg)
    {
        super(msg);
    }
}
