/*
 * Runs a shell script on a jclouds node over a pooled SSH connection, optionally as root. The
 * node's metadata becomes an SshAccessor that keys the pool. The script is wrapped in a bash
 * heredoc delimited by MARKER, with sudo chosen from the login identity and credentials. When sudo
 * reads a password, the output and exit status are cleaned of the password line's effects, and the
 * borrowed client goes back to the pool even if execution throws.
 */
package com.aerospike.cirya.io.ssh;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.ssh.SshClient;

@Singleton
public class SshScriptExecutor {
    /**
     * Heredoc delimiter; a script line consisting of exactly this text would end the heredoc
     * early.
     */
    public static final String MARKER = "RUN_SCRIPT_AS_ROOT_SSH";

    private final NodeMetadataToSshAccessor nodeMetadataToSshAccessor;
    private final SshClientPool sshClientPool;
    public ExecResponse execScript(NodeMetadata nmd, String script,
            boolean runAsRoot) throws Exception {
        // The caller's text is kept because script is rewritten below, and the empty-script check
        // needs the unwrapped version.
        String original = script;
        SshAccessor accessor = nodeMetadataToSshAccessor.apply(nmd);
        SshClient client = sshClientPool.borrowObject(accessor);
        LoginCredentials credentials = nmd.getCredentials();
        try {
            boolean authenticateSudo = false;
            if (runAsRoot) {
                // A root login needs no sudo. For the script ls, the command becomes bash with a
                // quoted MARKER heredoc, then ls, then the closing MARKER. Quoting the delimiter
                // stops the outer shell from expanding the body.
                if (credentials.identity.equals("root")) {
                    script = String.format(
                        "bash <<'%s'\n%s\n%s\n",
                        MARKER,
                        script,
                        MARKER);
                } else {
                    // The password is sent only when the credentials ask for sudo authentication
                    // and actually carry a password; otherwise plain sudo is used.
                    authenticateSudo =
                            credentials.shouldAuthenticateSudo() && credentials.getOptionalPassword().isPresent();
                    if (authenticateSudo) {
                        // sudo -S reads the password from the first line of the heredoc
                        script = String.format(
                            "sudo -S bash <<'%s'\n%s\n%s\n%s\n",
                            MARKER,
                            credentials.getOptionalPassword().get(),
                            script,
                            MARKER);
                    } else {
                        script = String.format(
                            "sudo bash <<'%s'\n%s\n%s\n",
                            MARKER,
                            script,
                            MARKER);
                    }
                }
            }
            ExecResponse response = client.exec(script);
            if (authenticateSudo) {
                // Remove the sudo prompt and the error bash reports for the password line
                String output = response.getOutput()
                        .replaceFirst("\\[sudo\\] password for \\w+:", "").trim()
                        ;
                String passwordQuoted =
                        Pattern.quote(
                            credentials.getOptionalPassword().get());
                output = output
                        .replaceFirst("bash: line 1: " + passwordQuoted
                                + ": command not found[\\r\\n]*(.*)", "$1")
                        .trim();
                int exitStatus = response.getExitStatus();
                // A script without commands only failed on the password line
                if (exitStatus == 127
                        && original.replaceAll("\\s*#[^\\n]*(\\n|$)", "").replaceAll("\\s*", "")
                                .trim().isEmpty()) {
                    exitStatus = 0;
                }
                // The error stream passes through unchanged, and responses without sudo
                // authentication are returned exactly as received.
                response = new ExecResponse(output,
                        response.getError(), exitStatus);
            }
            return response;
        } finally {
            // The client is returned rather than invalidated; if it has disconnected, the pool's
            // borrow test discards it later.
            sshClientPool.returnObject(accessor, client);
        }
    }

    @Inject
    public SshScriptExecutor(
            NodeMetadataToSshAccessor nodeMetadataToSshAccessor,
            SshClientPool sshClientPool) {
        this.nodeMetadataToSshAccessor = nodeMetadataToSshAccessor;
        this.sshClientPool = sshClientPool;
    }
}
