/*
 * Runs a shell script on a node over SSH, using a client borrowed from the shared per-node pool
 * and handed back afterwards. When root is requested and the login user is not root, the script is
 * wrapped in a sudo heredoc, and the password is fed on stdin when sudo must authenticate. In that
 * case the sudo prompt and password echo are stripped from the output, and a new ExecResponse is
 * built with the original error text and exit status.
 */
package com.aerospike.cirya.container.ssh;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.ssh.SshClient;

@Singleton
public class ContainerScriptExecutor {

    /**
     * Heredoc delimiter; quoting it in the wrapper stops bash from expanding variables or
     * substitutions in the script body.
     */
    public static final String MARKER = "RUN_SCRIPT_AS_ROOT_SSH";
	private final ContainerSshClientPool sshClientPool;

	public ExecResponse execScript(NodeMetadata nmd, String script, boolean runAsRoot) throws Exception {
		SshClient client = sshClientPool.borrowObject(nmd);
		LoginCredentials credentials = nmd.getCredentials();
		try {
			boolean authenticateSudo = false;
			// A root login runs the script unchanged, as does any call with runAsRoot false.
			if(runAsRoot && !credentials.identity.equals("root")) {
                // The password path is taken only if the credentials ask for sudo authentication
                // and actually carry a password; otherwise plain sudo is used and must not prompt.
                authenticateSudo = credentials.shouldAuthenticateSudo() && credentials.getOptionalPassword().isPresent();
				if (authenticateSudo) {
					script = String.format("sudo -S bash <<'%s'\n%s\n%s\n%s\n", MARKER,
							credentials.getOptionalPassword().get(), script, MARKER);
				} else {
					script = String.format("sudo bash <<'%s'\n%s\n%s\n", MARKER, script, MARKER);
				}
			}
			ExecResponse response = client.exec(script);
			if(authenticateSudo) {
				// strip the sudo prompt and the password line echoed back by bash from the output
				String output = response.getOutput().replaceFirst("\\[sudo\\] password for \\w+:", "").trim();
				String passwordQuoted = Pattern.quote(credentials.getOptionalPassword().get());
				// The regex removes the error line bash prints for the password text and keeps
				// what follows it; the password is quoted so characters such as dots or brackets
				// in it match literally.
				output = output.replaceFirst("bash: line 1: " + passwordQuoted + ": command not found[\\r\\n]*(.*)", "$1").trim();
				response = new ExecResponse(output, response.getError(), response.getExitStatus());
			}
			return response;
		}finally {
			// Runs both on success and when exec throws, so the borrowed client always goes back
			// to the pool.
			sshClientPool.returnObject(nmd, client);
		}
	}
	
	@Inject 
	public ContainerScriptExecutor(ContainerSshClientPool sshClientPool) {
		this.sshClientPool = sshClientPool;
	}

}
