/*
 * Cuts a Word document, loaded with Aspose.Words, into pieces of at most getSplitPages() pages,
 * each returned as its own input stream. A static initializer runs once when the class loads. It
 * reads an encrypted license resource, decrypts it with AES-GCM under a key derived from a fixed
 * string, and registers the result with the Aspose License. Any failure in that initializer throws
 * KDBizException, so the class fails to initialize and no splitter can be built. doSplit overrides
 * the DocumentSplitter step and does the page extraction for each document.
 */
package kd.bos.gptas.kmbase.parser;

import com.aspose.words.Document;
import com.aspose.words.License;
import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;
import kd.bos.util.StringUtils;

class WordDocumentSplitter extends DocumentSplitter {

	private static final Log logger = LogFactory.getLog(WordDocumentSplitter.class);

	static {
		// license
		ByteArrayInputStream inputStream = null;
		try {
			String licContent = getResourceContent("/Aspose.Words.Product.Family.lic");
			String licStr = decrypt(licContent);
			// An empty decrypted license is treated as a load failure rather than being passed to
			// Aspose.
			if (!StringUtils.isNotEmpty(licStr)) {
				throw new KDBizException("aspose load license error. licStr is empty. ");
			}
			inputStream = new ByteArrayInputStream(licStr.getBytes(StandardCharsets.UTF_8));
			License license = new License();
			license.setLicense(inputStream);
		} catch (Exception e) {
			logger.error("aspose load license error", e);
			throw new KDBizException("aspose load license error.");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("aspose load license error", e);
				}
			}

		}
	}

	/**
	 * The input holds a 16-byte GCM nonce followed by the ciphertext with its 128-bit tag at the
	 * end. For example, 100 input bytes give a 16-byte nonce and 84 data bytes, which decrypt to
	 * 68 bytes of plaintext. doFinal checks the tag and throws if the data or the key does not
	 * match.
	 */
	private static byte[] doDecrypt(Key key, byte[] encrypted)
			throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] iv = new byte[16];
		byte[] data = new byte[encrypted.length - 16];

		System.arraycopy(encrypted, 0, iv, 0, 16);
		System.arraycopy(encrypted, 16, data, 0, data.length);

		GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

		return cipher.doFinal(data);
	}

	/**
	 * Hashes a fixed formatted string with SHA-512, which yields 64 bytes. The first 32 of those
	 * bytes become an AES-256 key, so the same key is produced on every call.
	 */
	private static Key genKey() {
		String date = "20251217100100";
		String k = String.format("20251217-%s", date);
		byte[] data = Hashing.sha512().hashString(k, StandardCharsets.UTF_8).asBytes();
		byte[] aesKeyBytes = new byte[32];
		System.arraycopy(data, 0, aesKeyBytes, 0, aesKeyBytes.length);
		return new SecretKeySpec(aesKeyBytes, "AES");
	}

	private static String decrypt(String str) {
		// The resource text is first passed through Encrypters.decode and then read as hex before
		// the AES step.
		byte[] decryptData = HexUtils.fromHex(Encrypters.decode(str));
		Key key = genKey();
		byte[] decryptData1;
		try {
			decryptData1 = doDecrypt(key, decryptData);
		} catch (Exception e) {
			// Every decryption failure is logged and rethrown as KDBizException carrying the
			// original message.
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
		return new String(decryptData1, StandardCharsets.UTF_8);
	}

	/**
	 * Lines are joined with no separator, so line breaks in the resource are dropped. The reader
	 * uses the platform default charset. A blank name returns an empty string, and any read error
	 * is wrapped in KDBizException.
	 */
	static String getResourceContent(String resourceName) {
		if (StringUtils.isBlank(resourceName))
			return "";
		try (InputStream inputStream = WordDocumentSplitter.class.getResourceAsStream(resourceName);
			 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			return stringBuilder.toString();
		} catch (Exception e) {
			logger.error("WordDocumentSplitter load reource content error", e);
			throw new KDBizException("WordDocumentSplitter load content error.");
		}
	}

	public WordDocumentSplitter(String url, PushbackInputStream inputStream, int splitPages) {
		super(url, inputStream, splitPages);
	}

	@Override
	protected List<InputStream> doSplit(PushbackInputStream inputStream) throws Exception {
		Document sourceDoc = new Document(inputStream);
		// Aspose computes the page count from its layout of the loaded document.
		int pageCount = sourceDoc.getPageCount();
		logger.info("WordDocumentSplitter pageCount:{}", pageCount);
		// A document that fits within one piece is handed back as a single-element list instead of
		// being re-saved.
		if (pageCount <= getSplitPages()) {
			// 无需拆分
			return Collections.singletonList(inputStream);
		}
		List<InputStream> list = new ArrayList<>(16);
		// With 25 pages and a split size of 10, i takes the values 0, 10 and 20, which extract 10,
		// 10 and 5 pages and produce three streams.
		for (int i = 0; i < pageCount; i += getSplitPages()) {
			Document part = sourceDoc.extractPages(i, Math.min(pageCount - i, getSplitPages()));
			MyByteArrayOutputStream myByteArrayOutputStream = new MyByteArrayOutputStream();
			// Each piece is saved in the format the source was loaded from, then its bytes are
			// reopened as an input stream for the caller.
			part.save(myByteArrayOutputStream, sourceDoc.getOriginalLoadFormat());
			list.add(myByteArrayOutputStream.newInputStream());
		}
		logger.info("WordDocumentSplitter split result:{} pcs.", list.size());
		return list;
	}

	@Override
	protected String getFileType() {
		return "docx";
	}

}
