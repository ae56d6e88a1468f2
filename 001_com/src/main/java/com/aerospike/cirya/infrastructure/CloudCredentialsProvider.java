/*
 * Supplies the SSH login for the user "cirya" from a key pair at ~/.ssh/cirya and
 * ~/.ssh/cirya.pub, and creates the pair with ssh-keygen when either file is missing. get and
 * getPublicKey each read their file once and cache it in static fields, so all instances share the
 * same keys. Both methods hold one static lock while they check and load. getPrivateKeyFile calls
 * get first, so the cached private key text is loaded before it is compared.
 */
package com.aerospike.cirya.infrastructure;

import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.jclouds.domain.LoginCredentials;

@Singleton
public class CloudCredentialsProvider implements Provider<LoginCredentials> {

	private static LoginCredentials ciryaCredential = null;

	private static String publicKey = null;

	private final static Object credentialLock = new Object();

	private static final String CIRYA_SSH_KEY = "cirya";

	private static final File PRIVATE_KEY_FILE = new File(new File(new File(System.getProperty("user.home")), ".ssh"),
			"cirya");

	private static final File PUBLIC_KEY_FILE = new File(new File(new File(System.getProperty("user.home")), ".ssh"),
			"cirya.pub");

	private static final String CIRYA_USER = "cirya";

	private static String privateKey;

	@Override
	public LoginCredentials get() {
		synchronized (credentialLock) {
			if (ciryaCredential == null) {
				checkCreateCredential();
				try {
					privateKey = FileUtils.readFileToString(PRIVATE_KEY_FILE, Charset.defaultCharset());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				ciryaCredential = LoginCredentials.builder().user(CIRYA_USER).privateKey(privateKey).build();
			}
			// Returns LoginCredentials.fromCredentials of the cached value rather than the cached
			// field itself.
			return LoginCredentials.fromCredentials(ciryaCredential);
		}
	}

	public String getPublicKey() {
		synchronized (credentialLock) {
			if (publicKey == null) {
				checkCreateCredential();
				try {
					publicKey = FileUtils.readFileToString(PUBLIC_KEY_FILE, Charset.defaultCharset());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return publicKey;
		}
	}

	private void checkCreateCredential() {
		// Generation is skipped only when both files exist; if just one is present, ssh-keygen is
		// run for the pair.
		if (PRIVATE_KEY_FILE.exists() && PUBLIC_KEY_FILE.exists())
			return;
		// Makes sure the .ssh directory exists before ssh-keygen writes into it.
		PRIVATE_KEY_FILE.getParentFile().mkdirs();
		try {
			// Runs ssh-keygen quietly with an empty passphrase, so the private key is read as
			// plain text, in PEM form, which jclouds-sshj reads.
			ProcessBuilder pb = new ProcessBuilder("ssh-keygen", "-t", "rsa", "-f",
					PRIVATE_KEY_FILE.getAbsolutePath(), "-q", "-N", "", "-m", "PEM");
			Process p = pb.start();
			// No answer comes on its input, so an overwrite prompt for a lone private key ends
			// the run instead of waiting.
			p.getOutputStream().close();
			// On a non-zero exit, the tool's standard output and error are echoed to the console
			// before the failure is thrown, so the reason can be seen.
			if (0 != p.waitFor()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					System.out.println(line);
				}
				in.close();

				BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				while ((line = error.readLine()) != null) {
					System.out.println(line);
				}

				error.close();
				throw new RuntimeException(
						"Ensure ssh-keygen is installed. Could not create cirya key file:" + PRIVATE_KEY_FILE.getAbsolutePath());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public File getPrivateKeyFile(String privateKey) throws Exception {

		get();

		// Only text equal to the loaded cirya private key maps to the key file; any other text
		// throws.
		if (CloudCredentialsProvider.privateKey.equals(privateKey)) {
			return PRIVATE_KEY_FILE;
		}

		throw new Exception("Private key file not found");
	}
}
