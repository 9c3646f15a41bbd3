/*
 * Tests envelope encryption and decryption against one RSA key pair held in a PKCS#12 store, plus
 * a second, unrelated pair. Setup runs once and fills static fields that every test shares. The
 * tests cover a round trip through main, one round trip per cipher id, and each failure path.
 */
package cn.com.brivotia.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.exception.DecryptDataException;
import cn.com.brivotia.jce.exception.DecryptKeyException;
import cn.com.brivotia.jce.exception.EncryptAlgException;
import cn.com.brivotia.jce.provider.InfosecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of PKCS7EnvelopedData, with certificates and keys loaded through the INFOSEC PKCS12 KeyStore
 */
public class PKCS7EnvelopedDataTest
{
    private static final char[] PASSWORD = "11111111".toCharArray();
    private static final byte[] PLAIN = "This is a Test".getBytes();

    private static byte[] pfx;
    private static KeyStore recipient;
    private static KeyStore other;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The provider must be registered before any getInstance call names INFOSEC, otherwise
        // that lookup fails.
        Security.addProvider(new InfosecProvider());
        pfx = makePfx(1024, 1);
        recipient = load(pfx);
        // The 512-bit pair with serial 2 gives a certificate and key that must not open envelopes
        // made for the recipient.
        other = load(makePfx(512, 2));
    }

    /** a PKCS#12 file holding a new key and its self-signed certificate */
    private static byte[] makePfx(int bits, long serial) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(bits);
        KeyPair kp = kpg.generateKeyPair();
        // Both certificates carry the same name, so only the serial and key tell them apart.
        X509Name name = new X509Name("CN=Recipient, O=Brivotia");
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        // Validity runs from one minute back to one day ahead (86400000 ms), so the certificate is
        // already valid when the tests run.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA1withRSA");
        KeyStore ks = KeyStore.getInstance("PKCS12", "INFOSEC");
        // Loading with a null stream creates an empty store; entries cannot be set before this.
        ks.load(null, null);
        // The alias "key" is the one cert() and key() read back.
        ks.setKeyEntry("key", kp.getPrivate(), PASSWORD,
            new Certificate[]{gen.generate(kp.getPrivate())});
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ks.store(bo, PASSWORD);
        return bo.toByteArray();
    }

    private static KeyStore load(byte[] data) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12", "INFOSEC");
        ks.load(new ByteArrayInputStream(data), PASSWORD);
        return ks;
    }

    private static Certificate cert(KeyStore ks) throws Exception
    {
        return ks.getCertificate("key");
    }

    private static PrivateKey key(KeyStore ks) throws Exception
    {
        return (PrivateKey)ks.getKey("key", "".toCharArray());
    }

    @Test
    public void mainWritesEnvelopeForPfxOwner() throws Exception
    {
        // The PKCS#12 bytes are placed where main is expected to find them. The old output is
        // deleted first, so the read below can only see an envelope written in this run.
        Files.write(Paths.get("d:\\ttt.pfx"), pfx);
        Files.deleteIfExists(Paths.get("d:\\testenv.dat"));
        PKCS7EnvelopedData.main(new String[0]);
        byte[] env = Files.readAllBytes(Paths.get("d:\\testenv.dat"));
        assertEquals("This is a Test", new String(
            new PKCS7EnvelopedData().decrypt(env, cert(recipient), key(recipient))));
    }

    @Test
    public void roundTripEachAlgorithm() throws Exception
    {
        PKCS7EnvelopedData pke = new PKCS7EnvelopedData();
        int[] algs = {PKCS7EnvelopedData.TRIPLE_DES_CBC, PKCS7EnvelopedData.DES_CBC,
            PKCS7EnvelopedData.RC2_CBC, PKCS7EnvelopedData.RC4};
        // Each id is run through encrypt and then decrypt with the matching certificate and key,
        // and must return PLAIN unchanged.
        for (int alg : algs)
        {
            byte[] env = pke.encrypt(PLAIN, cert(recipient), alg);
            assertArrayEquals("algId " + alg, PLAIN, pke.decrypt(env, cert(recipient), key(recipient)));
        }
    }

    @Test
    public void errorPaths() throws Exception
    {
        PKCS7EnvelopedData pke = new PKCS7EnvelopedData();
        Certificate cert = cert(recipient);
        PrivateKey key = key(recipient);
        // The id 5 is expected to be outside the supported ids.
        assertThrows(EncryptAlgException.class, () -> pke.encrypt(PLAIN, cert, 5));

        // A SEQUENCE header that claims 5 content bytes when only 1 follows, so the input is
        // truncated.
        assertThrows(SecurityException.class, () -> pke.decrypt(new byte[]{0x30, 0x05, 0x02}, cert, key));
        byte[] notSeq = new DERInteger(1).getDEREncoded();
        // The input parses as DER but is an INTEGER rather than a SEQUENCE.
        assertThrows(SecurityException.class, () -> pke.decrypt(notSeq, cert, key));
        byte[] data = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(PLAIN)).getDEREncoded();
        // The input is a well-formed ContentInfo, but its type is plain data rather than enveloped
        // data.
        assertThrows(SecurityException.class, () -> pke.decrypt(data, cert, key));

        byte[] env = pke.encrypt(PLAIN, cert, PKCS7EnvelopedData.DES_CBC);
        // The other certificate does not name the recipient of this envelope.
        assertThrows(CertificateNotMatchException.class, () -> pke.decrypt(env, cert(other), key));
        // The certificate matches, but the other private key cannot unwrap the content key.
        assertThrows(DecryptKeyException.class, () -> pke.decrypt(env, cert, key(other)));
        /* flip the last byte of the first block: the last padding byte of the second turns invalid */
        env[env.length - 9] ^= (byte)0xFF;
        assertThrows(DecryptDataException.class, () -> pke.decrypt(env, cert, key));
    }
}
