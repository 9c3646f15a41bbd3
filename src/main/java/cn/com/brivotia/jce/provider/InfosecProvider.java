/*
 * Registers a JCA provider named INFOSEC whose services are class names, so the JCA loads and
 * instantiates each class only when that service is requested.
 */
package cn.com.brivotia.jce.provider;

import java.security.Provider;

/**
 * The INFOSEC provider: each service is handed on to Bouncy Castle's own SPI classes
 */
public class InfosecProvider
    extends Provider
{
    /**
     * Every class name below is resolved under this package prefix.
     */
    private static final String BC = "org.bouncycastle.jce.provider.";

    public InfosecProvider()
    {
        super("INFOSEC", "1.0", "INFOSEC provider (RSA, RC4, DES, DESede, RC2, PKCS12)");
        // Only the no-padding RSA variant is registered.
        put("Cipher.RSA", BC + "JCERSACipher$NoPadding");
        put("Cipher.RC4", BC + "JCEStreamCipher$RC4");
        put("Cipher.DES", BC + "JCEBlockCipher$DES");
        put("Cipher.DESede", BC + "JCEBlockCipher$DESede");
        put("Cipher.RC2", BC + "JCEBlockCipher$RC2");
        put("KeyGenerator.RC4", BC + "JCEKeyGenerator$RC4");
        put("KeyGenerator.RC2", BC + "JCEKeyGenerator$RC2");
        put("KeyGenerator.DES", BC + "JCEKeyGenerator$DES");
        put("KeyGenerator.DESEDE", BC + "JCEKeyGenerator$DESede");
        put("KeyStore.PKCS12", BC + "JDKPKCS12KeyStore$BCPKCS12KeyStore");
    }
}
