/*
 * Checks a detached SHA1withRSA signature over a file against the public key of an X.509
 * certificate embedded as a PEM string. The two file paths default to client.zip and client.sig,
 * can be changed through the constructor or setters, and are read only when verifySignature runs.
 * Each verifySignature call stores a readable outcome that getLastError returns afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class CVerifySignature 
{
	/**
	 * PEM certificate whose public key is the only key signatures are checked against; it is
	 * parsed again on every verification call.
	 */
	private static final String CERT = 
"-----BEGIN CERTIFICATE-----\n"+
"MIIDFDCCAfygAwIBAgIEUGBn+zANBgkqhkiG9w0BAQUFADBMMQswCQYDVQQGEwJpdDENMAsGA1UE\n"+
"BxMEUm9tZTESMBAGA1UEChMJTm9NYWNoaW5lMRowGAYDVQQDExFNZWRpYWxvZ2ljIFMucC5BLjAe\n"+
"Fw0xMjA5MjQxNDAyMzVaFw0xMzA5MjQxNDAyMzVaMEwxCzAJBgNVBAYTAml0MQ0wCwYDVQQHEwRS\n"+
"b21lMRIwEAYDVQQKEwlOb01hY2hpbmUxGjAYBgNVBAMTEU1lZGlhbG9naWMgUy5wLkEuMIIBIjAN\n"+
"BgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmsWpwU/hDM1C8XsvY/c/MJsM8kp0hAAzcYfFtic+\n"+
"iqSVsghXqHwbMPgYw6uD+CQnQhs/VLD34cGcp2NbA2CQRzNz3uoEQJT/U+uixbubXdMbhxvw4InA\n"+
"wMBE8pgITLMLPiefS+UReFn4JgJ55+89WWjVFqfyZKXeaybztugJb0nfG6BU8MDT/dCV9+PrEtMl\n"+
"lCMavclunZ70HTdKYTa+hPm/IxzjBbjSA7gDFyo5CzwcqBSNsMaWvGfnk15avn4Le1H7lKwu8hLv\n"+
"RXxlBCRItVVQRuv+sswysBdclOjkZnPILZl4d0HTIKTTb6G6K4+0KqkASPzVRyFh09k/TgK0QQID\n"+
"AQABMA0GCSqGSIb3DQEBBQUAA4IBAQCAYt82ROYrjABuh1rXeHtAE3rGXvx6lzzxvJl34z1VgQce\n"+
"vUbJhLtWl8zib6UVBlsVgDBpRBBisWbzlFDj8g4W2JCOQGHvhRG4PlYL3UeuLgG92tY4sJAsz53Y\n"+
"qBhLnTFsPBpJL/BCkbEsuSDPzVPuDG1YP8cJ1AdSSDRF6Lboiq1emZT/0tQm+pIYyWVygIjznenf\n"+
"bDLKl9Q1xLAsoOE4DTgjoJerciqol57O8f+gL/u3t55JSnMZ5y0skM09+u2eQE7cmoTXRfTXxZWG\n"+
"/SWlDsbB+/gVnszJ4e0bWB8SUIF/oBmVWwPMPZd1Zva0VJM3rO8z7ZC9kHQWyIrlxvvr\n"+
"-----END CERTIFICATE-----";
	
	private String m_SignatureFilePath = "client.sig";
	private String m_OriginalFilePath = "client.zip";
	/**
	 * Empty until the first verifySignature call; each call then overwrites it with a success,
	 * mismatch or exception message.
	 */
	private String m_LastError = "";
	
	/**
	 * A null argument keeps the default path, so new CVerifySignature(null, null) checks
	 * client.sig against client.zip.
	 */
	public CVerifySignature(String OriginalFilePath, String SignatureFilePath)
	{
		if (SignatureFilePath != null)
			m_SignatureFilePath = SignatureFilePath;
		if (OriginalFilePath != null)
			m_OriginalFilePath = OriginalFilePath;
	}

	
	public final String getSignatureFilePath() 
	{
		return m_SignatureFilePath;
	}

	public final String getOriginalFilePath()
	{
		return m_OriginalFilePath;
	}

	public final String getLastError()
	{
		return m_LastError;
	}

	public final void setSignatureFilePath(String filePath) 
	{
		m_SignatureFilePath = filePath;
	}
	
	public final void setOriginalFilePath(String filePath) 
	{
		m_OriginalFilePath = filePath;
	}


	public final boolean verifySignature()
	{
		InputStream myCert = null, fis = null, fis2 = null;
		Certificate c = null;
		Signature sig = null;
        
		try
		{
		
			//Get the Certificate
			myCert = new ByteArrayInputStream(CERT.getBytes());	
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			c = cf.generateCertificate(myCert);
			myCert.close();
			
			//Set up the signature
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(c.getPublicKey());
					
			//Read the original file and update the sig object
			fis = new FileInputStream(m_OriginalFilePath);
	    
			int len;
			byte[] buffer = new byte[2048];
			// read returns -1 at end of file, which ends the loop; every chunk is fed to the
			// digest in file order.
			while ( (len = fis.read(buffer)) > 0)
			{
				sig.update(buffer, 0, len);
			}
			fis.close();
		
			fis2 = new FileInputStream(m_SignatureFilePath);
		
			// Only the bytes returned by this one read, at most 2048, are taken as the signature;
			// an empty file gives -1, and the negative array size below throws and ends in false.
			len = fis2.read(buffer);
			fis2.close();
			
			//Put the signature into a new buffer
			byte [] realSig = new byte[len];
			// verify expects an array exactly as long as the signature, hence the trimmed copy.
			System.arraycopy(buffer, 0, realSig, 0, len);
		
			//validate the signature
			if (sig.verify(realSig))
			{
				m_LastError = "signature verified!";
				return true;
			}
			else
			{
				m_LastError = "signature verification failed!";
				return false;
			}
		} 
		catch (Exception ex)
		{
		    // Any failure, such as a missing file, bad certificate or unknown algorithm, returns
		    // false with the exception text instead of propagating.
		    m_LastError = "Signature Verfication Error: " + ex.getMessage();
			return false;
		}
	}
	
}
