/*
 * Builds and opens PKCS#7 enveloped-data messages through the INFOSEC provider. encrypt generates
 * a fresh symmetric content key and encrypts the data with it. It then wraps that key with the
 * recipient certificate's RSA public key and DER-encodes ContentInfo, then EnvelopedData, then one
 * RecipientInfo and an EncryptedContentInfo. decrypt walks the same structure by fixed positions,
 * checks the certificate against the recipient entry, unwraps the content key with the private key
 * and decrypts the content. The private helpers map the int selectors to OIDs, transformation
 * names and key generator names, so the OID written by encrypt is the one decrypt maps back; the
 * INFOSEC provider must be registered first, as main does.
 */
package cn.com.brivotia.jce;

import org.bouncycastle.asn1.DERConstructedSequence;
import org.bouncycastle.asn1.DERConstructedSet;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.exception.DecryptDataException;
import cn.com.brivotia.jce.exception.DecryptKeyException;
import cn.com.brivotia.jce.exception.EncryptAlgException;
import cn.com.brivotia.jce.exception.EncryptDataException;
import cn.com.brivotia.jce.exception.EncryptKeyException;
import cn.com.brivotia.jce.exception.WriteEnvDataException;
import cn.com.brivotia.jce.provider.InfosecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* This is implement for PKCS7 EnvelopedData
*/


public class PKCS7EnvelopedData
    implements PKCSObjectIdentifiers
{
    public static SecretKey key;
    /**
     * Selectors passed as algId to encrypt; each one maps to an OID, a transformation and a key
     * generator name in the helpers below.
     */
    public static final int TRIPLE_DES_CBC = 0x1;
    public static final int DES_CBC = 0x2;
    public static final int RC2_CBC = 0x3;
    public static final int RC4 = 0x4;
    /**
     * Size in bytes of the random IV, which is generated only for the three CBC selectors; RC4
     * gets none.
     */
    public static final int IV_LENGTH = 8;

    /**
     * Written as the outer ContentInfo type; decrypt checks the type against
     * PKCSObjectIdentifiers.envelopedData instead.
     */
    private static final String OID_ENVELOPEDDATATYPE =
        "1.2.840.113549.1.7.3";
    private static final String OID_ENCRYPTCONTENT =
        "1.2.840.113549.1.7.1";
    /**
     * Key-transport algorithm written into each RecipientInfo; decrypt does not read it and always
     * unwraps with RSA/ECB/PKCS1Padding.
     */
    private static final String OID_RSA_ECB_PKCS1PADDING =
        "1.2.840.113549.1.1.1";

    /**
     * decrypt data
     * @param tobeDec PKCS7 EnvelopedData format data
     * @param cert certification 
     * @param prik private key
     * @return plain data
     * @throws SecurityException decode exception
     * @throws CertificateNotMatchException if certification not for the data
     * @throws DecryptKeyException decrypt key error
     * @throws DecryptDataException decrypt data error
     */
    public byte[] decrypt(byte[] tobeDec, Certificate cert, PrivateKey prik)
            throws SecurityException,CertificateNotMatchException,
            DecryptKeyException,DecryptDataException
    {
        ByteArrayInputStream bin = new ByteArrayInputStream(tobeDec);
        DERInputStream derin = new DERInputStream(bin);
        DERObject derObj = null;
        try
        {
            // Only the first DER object is read, so any bytes after it are ignored.
            derObj = derin.readObject();
        }
        catch(IOException ex)
        {
            throw new SecurityException("can't decode PKCS7EnvlopedData object");
        }
        // The casts below assume a sequence, so any other top-level object is rejected here.
        if(!(derObj instanceof DERConstructedSequence))
            throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
        ContentInfo ci = ContentInfo.getInstance(derObj);
        if(!ci.getContentType().equals(PKCSObjectIdentifiers.envelopedData))
            throw new SecurityException("Not a valid PKCS#7 envloped-data object - wrong header "+ci.getContentType().getId());
        DERConstructedSequence dersq = (DERConstructedSequence)derObj;
        // Element 1 of ContentInfo is the explicit [0] wrapper; unwrapping it with explicit=true
        // gives the EnvelopedData sequence (version, recipient set, encrypted content), the layout
        // encrypt writes.
        DERTaggedObject dert = (DERTaggedObject)dersq.getObjectAt(1);
        DERConstructedSequence edData = (DERConstructedSequence)DERConstructedSequence.getInstance(dert, true);
        DERConstructedSet recipInfos = (DERConstructedSet)DERSet.getInstance(edData.getObjectAt(1));
        // Only the first RecipientInfo is examined, so a message with several recipients is
        // matched against that one alone.
        DERConstructedSequence reciInfo = (DERConstructedSequence)DERConstructedSequence.getInstance(recipInfos.getObjectAt(0));
        // The RecipientInfo layout is version, IssuerAndSerialNumber, key algorithm and wrapped
        // key, so index 1 identifies the certificate and index 3 holds the encrypted content key.
        IssuerAndSerialNumber iasN = IssuerAndSerialNumber.getInstance(reciInfo.getObjectAt(1));
        String issuerName = iasN.getName().toString();
        String seriNumber = iasN.getCertificateSerialNumber().getValue().toString(10);
        // Issuers are compared as DN strings and serials as base-10 strings, so both sides must
        // render the DN identically; a mismatch stops the method before any private-key operation.
        String certissuer = ((X509Certificate)cert).getIssuerDN().toString();
        String certseri = ((X509Certificate)cert).getSerialNumber().toString(10);
        if(!certissuer.equals(issuerName) || !certseri.equals(seriNumber))
            throw new CertificateNotMatchException("Certification is not match");
        DEROctetString keyED_Obj = (DEROctetString)reciInfo.getObjectAt(3);
        // EncryptedContentInfo is content type, algorithm identifier and explicit [0] ciphertext;
        // the identifier's OID selects the transformation through getAlgName(String).
        DERConstructedSequence encData = (DERConstructedSequence)DERConstructedSequence.getInstance(edData.getObjectAt(2));
        AlgorithmIdentifier dataE_AlgIden = AlgorithmIdentifier.getInstance(encData.getObjectAt(1));
        String encAlgName = getAlgName(dataE_AlgIden.getObjectId().getId());
        DEROctetString dataED_Obj = (DEROctetString)dataE_AlgIden.getParameters();
	// An octet-string parameter is the IV written by encrypt; for RC4 the parameters are absent
	// and ivps stays null, so the cipher is initialised without one.
	IvParameterSpec ivps = null;
	if (dataED_Obj != null)
   	    ivps = new IvParameterSpec(dataED_Obj.getOctets());
        DERTaggedObject dert_enD = (DERTaggedObject)encData.getObjectAt(2);
        DEROctetString encContent = (DEROctetString)DEROctetString.getInstance(dert_enD, true);
        byte[] encKey = keyED_Obj.getOctets();
	byte[] decPlain = null;

	try{
            // Any failure while unwrapping the content key, including a wrong private key, becomes
            // DecryptKeyException, and the original cause is not attached.
            Cipher cip0 = Cipher.getInstance("RSA/ECB/PKCS1Padding","INFOSEC");
            cip0.init(Cipher.DECRYPT_MODE,prik);
            decPlain = cip0.doFinal(encKey);
	}
	catch(Exception ex)
	{
	    throw new DecryptKeyException("decrypt key error!");
	}
	try{
            // The unwrapped bytes are used directly as the symmetric key; an unknown OID, a wrong
            // key or bad padding all surface as DecryptDataException.
            Cipher cip1 = Cipher.getInstance(encAlgName,"INFOSEC");
            cip1.init(Cipher.DECRYPT_MODE,new SecretKeySpec(decPlain,encAlgName),ivps);
            return cip1.doFinal(encContent.getOctets());
	}
	catch(Exception ex)
	{
	    throw new DecryptDataException("decrypt data error!");
	}
    }

    /**
     * encrypt data
     * @param plain need be encrypted data
     * @param cert certification
     * @param algId algorithm
     * @return encrypted PKCS7 EnvelopedData format data
     * @throws EncryptAlgException alg error
     * @throws EncryptDataException encrypt data error
     * @throws EncryptKeyException encrypt key error
     * @throws WriteEnvDataException Write EnvDATA Error
     */	
    public byte[] encrypt(byte[] plain, Certificate cert, int algId)
        throws EncryptAlgException,EncryptDataException,EncryptKeyException,
               WriteEnvDataException
    {
        /** Encrypted data */
        DERInteger verD = new DERInteger(0);

        /** recipientInfo for the data */
        DERInteger verRI = new DERInteger(0);
        // The recipient is identified by the certificate's issuer DN and serial number, the same
        // two values decrypt compares.
        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(
            new X509Name(((X509Certificate)cert).getIssuerDN().toString()),
            new DERInteger(((X509Certificate)cert).getSerialNumber()));
        AlgorithmIdentifier algIde = new AlgorithmIdentifier(new DERObjectIdentifier(OID_RSA_ECB_PKCS1PADDING),null);

        /** generate content-encrypt key */
        KeyGenerator kge = null;
	try{
            kge = KeyGenerator.getInstance(getKeyGenAlgName(algId),"INFOSEC");
	}
	catch(NoSuchProviderException ex)
	{
	    throw new EncryptAlgException("INFOSEC provider not found");
	}
	catch(NoSuchAlgorithmException ex)
	{
	    throw new EncryptAlgException("AlgException");
	}
        // A new content key is generated on every call, so each envelope has its own key.
        SecretKey key = kge.generateKey();
        // These raw key bytes are what gets RSA-wrapped, so decrypt can rebuild the key from them
        // with SecretKeySpec.
        byte[] encKey = key.getEncoded();

        /** encrypt key by cert */
        PublicKey pbKey = cert.getPublicKey();
        Cipher cip1 = null;
	byte[] encEncKey = null;

	try{
            // Any failure here, such as a certificate whose public key is not RSA, becomes
            // EncryptKeyException.
            cip1 = Cipher.getInstance("RSA/ECB/PKCS1Padding","INFOSEC");
            cip1.init(Cipher.ENCRYPT_MODE,pbKey);
            encEncKey = cip1.doFinal(encKey);
	}
	catch(Exception ex)
	{
	    throw new EncryptKeyException("enc key exception");
	}
        DEROctetString octkey = new DEROctetString(encEncKey);

        // The field order (version, issuer and serial, algorithm, wrapped key) fixes the indexes 1
        // and 3 that decrypt reads.
        DERConstructedSequence recipInfor = new DERConstructedSequence();
        recipInfor.addObject(verRI);
        recipInfor.addObject(iasn);
        recipInfor.addObject(algIde);
        recipInfor.addObject(octkey);
        // The set always holds exactly one recipient.
        DERSet recipInforSet = new DERSet(recipInfor);

        /** encrypt data by generate key */
        DERObjectIdentifier deroid = new DERObjectIdentifier(OID_ENCRYPTCONTENT);
        // The IV is read back out of the identifier so that the cipher and the encoded parameters
        // always carry the same bytes.
        AlgorithmIdentifier algID = getAlgorithmIdentifier(algId);
        DERObject params = (DERObject)algID.getParameters();
	IvParameterSpec ivps = null;
	if (params != null)
	    ivps = new IvParameterSpec(((DEROctetString)params).getOctets());
	byte[] dout = null;
	try {
            // getAlgName(int) and getAlgorithmIdentifier must agree for every selector, because
            // decrypt derives the transformation from the OID alone.
            Cipher cip = Cipher.getInstance(getAlgName(algId),"INFOSEC");
            /** use initial vector */
            cip.init(Cipher.ENCRYPT_MODE,key,ivps);
            dout = cip.doFinal(plain);
	}
	catch(Exception ex)
	{
	    throw new EncryptDataException("encrypt data error");
	}
	// The ciphertext is wrapped in an explicit [0] tag, the form decrypt unwraps with
	// getInstance(dert_enD, true).
	DERTaggedObject derT = new DERTaggedObject(true,0,new DEROctetString(dout));
        DERConstructedSequence enData = new DERConstructedSequence();
        enData.addObject(deroid);
        enData.addObject(algID);
        enData.addObject(derT);
        // EnvelopedData holds version 0, the recipient set and the encrypted content, in the order
        // decrypt indexes them.
        DERConstructedSequence deds = new DERConstructedSequence();
        deds.addObject(verD);
        deds.addObject(recipInforSet);
        deds.addObject(enData);

        /** write data */
        DERConstructedSequence docs = new DERConstructedSequence();
        docs.addObject(new DERObjectIdentifier(OID_ENVELOPEDDATATYPE));
        docs.addObject(new DERTaggedObject(true,0,deds));
	ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DEROutputStream dero = new DEROutputStream(bo);
	try
	{	
	    dero.writeObject(docs);
	}
	catch(IOException ex)
	{
	    throw new WriteEnvDataException("write Envelop Data Error!");
	}
	// Closing a ByteArrayOutputStream has no effect, so its IOException is ignored.
	byte rm[] = bo.toByteArray();
	try
	{
	    bo.close();
	}
	catch(IOException ex){}
	return rm;
    }

    /**
     * Maps a selector to its content OID and, for the CBC selectors, an 8-byte random IV stored as
     * an octet-string parameter; RC4 gets null parameters. Example: DES_CBC (2) gives OID
     * 1.3.14.3.2.7 with 8 fresh random bytes, different on every call.
     */
    private static AlgorithmIdentifier getAlgorithmIdentifier(int algId)
    {
	String oid = null;
	DEROctetString iv = null;
	boolean needIv = false;
	if (algId == RC4)
        {
	    oid = "1.2.840.113549.3.4";
        }
	else if (algId == RC2_CBC)
	{
	    oid = "1.2.840.113549.3.2";
	    needIv = true;
	}
	else if (algId == TRIPLE_DES_CBC)
	{
	    oid = "1.2.840.113549.3.7";
	    needIv = true;
	}
	else if (algId == DES_CBC)
	{
	    oid = "1.3.14.3.2.7";
	    needIv = true;
	}
	if (needIv)
	{
	    byte[] ivByte = new byte[IV_LENGTH];
	    SecureRandom sr = new SecureRandom();
	    sr.nextBytes(ivByte);
	    iv = new DEROctetString(ivByte);
	}
       	AlgorithmIdentifier aid = new AlgorithmIdentifier(new DERObjectIdentifier(oid),iv);
        return aid;
    }

    /**
     * Turns an OID read from a message back into a transformation, inverting the OID choice in
     * getAlgorithmIdentifier. An unrecognised OID returns null, which makes decryption fail with
     * DecryptDataException.
     */
    private static String getAlgName(String encAlgId)
    {
	String str = null;
	if (encAlgId.equals("1.2.840.113549.3.4"))
	   str = "RC4";
	else if (encAlgId.equals("1.3.14.3.2.7"))
	   str = "DES/CBC/PKCS5Padding";
	else if (encAlgId.equals("1.2.840.113549.3.7"))
	   str = "DESede/CBC/PKCS5Padding";
	else if (encAlgId.equals("1.2.840.113549.3.2"))
	   str = "RC2/CBC/PKCS5Padding";
	return str;
    }

    /**
     * Gives the same transformations keyed by selector for use when encrypting. The CBC selectors
     * use PKCS5 padding and RC4, a stream cipher, uses none; an unknown selector gives null.
     */
    private static String getAlgName(int encId)
    {
	String str =null;
	if (encId == RC4)
	    str = "RC4";
	else if (encId == DES_CBC)
	    str = "DES/CBC/PKCS5Padding";
	else if (encId == TRIPLE_DES_CBC)
	    str = "DESede/CBC/PKCS5Padding";
	else if (encId == RC2_CBC)
	    str = "RC2/CBC/PKCS5Padding";
	return str;
    }

    /**
     * Key generator names carry no mode or padding and use DESEDE for triple DES; an unknown
     * selector gives an empty string.
     */
    private static String getKeyGenAlgName(int encId)
    {
	String str = "";
	if (encId == RC4)
	    str = "RC4";
	else if (encId == RC2_CBC)
	    str = "RC2";
	else if (encId == DES_CBC)
	    str = "DES";
	else if (encId == TRIPLE_DES_CBC)
	    str = "DESEDE";
	return str;
    }

    /**
     * Demo: registers the provider, loads a PKCS12 key store and encrypts a short string 100 times
     * with RC4 for that store's certificate. It then prints the elapsed time and writes the last
     * envelope to a file.
     */
    public static void main(String[] args)
    {
        Security.addProvider(new InfosecProvider());
        try{
            PKCS7EnvelopedData pke = new PKCS7EnvelopedData();
            char[] password = new char[]{'1','1','1','1','1','1','1','1'};
            KeyStore store = KeyStore.getInstance("PKCS12","INFOSEC");
            try (FileInputStream fin = new FileInputStream("d:\\ttt.pfx"))
            {
                store.load(fin,password);
            }
            String alias = null;
            Certificate cert = null;
            // When several key entries exist the last one enumerated wins; if there are none,
            // alias stays null.
            for(Enumeration e1=store.aliases();e1.hasMoreElements();){
                String tmp = (String)e1.nextElement();
                if(store.isKeyEntry(tmp)) alias = tmp;
            }
            cert = store.getCertificate(alias);
            PrivateKey prk = (PrivateKey)store.getKey(alias,"".toCharArray());
            byte[] plain = "This is a Test".getBytes();
            System.out.println("====================");
            long st = System.currentTimeMillis();
            byte[] env = null;
            // Every iteration builds a full envelope with a new content key, so the measured time
            // covers key generation, RSA wrapping and encoding.
            for(int i=0;i<100;i++)
                env = pke.encrypt(plain,cert,PKCS7EnvelopedData.RC4);
            long et = System.currentTimeMillis();
            System.out.println("time="+(et-st));
            try (FileOutputStream fo = new FileOutputStream("d:\\testenv.dat"))
            {
                fo.write(env);
            }
        }
        catch(java.lang.Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
