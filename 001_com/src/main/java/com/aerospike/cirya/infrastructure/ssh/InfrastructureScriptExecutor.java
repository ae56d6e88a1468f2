/*
 * Runs a shell script on a node over SSH, optionally as root, using a client borrowed from the
 * keyed pool and handed back in the finally block. When a non-root login asks for root, the script
 * is wrapped in a sudo bash heredoc. If sudo needs a password, it goes in as the heredoc's first
 * line for sudo -S to read, and the output is then scrubbed of sudo's prompt and of the error left
 * when sudo never read it.
 */
package com.aerospike.cirya.infrastructure.ssh;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.ssh.SshClient;

@Singleton
public class InfrastructureScriptExecutor {
    /**
     * Serves as the heredoc delimiter, so a script holding this exact text on a line of its own
     * would end the heredoc early.
     */
    public static final String MARKER = "RUN_SCRIPT_AS_ROOT_SSH";
    private final InfrastructureSshClientPool sshClientPool;

    public ExecResponse execScript(NodeMetadata nmd, String script, boolean runAsRoot) throws Exception {

        SshClient client = sshClientPool.borrowObject(nmd);
        LoginCredentials credentials = nmd.getCredentials();

        try {

            boolean authenticateSudo = false;
            // A root login needs no sudo, and when runAsRoot is false the script is sent
            // unchanged.
            if (runAsRoot && !credentials.identity.equals("root")) {
                authenticateSudo = credentials.shouldAuthenticateSudo() && credentials.getOptionalPassword().isPresent();
                if (authenticateSudo) {
                    // using bash <<'marker' ... marker
                    // allows for getting rid of needing to know which shell to run, as bash
                    // will just interpret the characters
                    script = String.format("sudo -S bash <<'%s'\n"
                                    + "%s\n"
                                    + "%s\n"
                                    + "%s\n",
                            MARKER,
                            credentials.getOptionalPassword().get(),
                            script,
                            MARKER);
                } else {
                    // Quoting the delimiter stops the remote shell from expanding $ variables or
                    // backticks in the script before bash reads it.
                    script = String.format("sudo bash <<'%s'\n" +
                            "%s\n" +
                            "%s\n", MARKER, script, MARKER);
                }
            }


            ExecResponse response = client.exec(script);
            if (authenticateSudo) {
                String output = response.getOutput();
                output = output.replaceFirst("\\[sudo\\] password for \\w+:", "").trim();
                // if sudo did not read the password, bash runs it as a command and reports "command not found"
                String passwordQuoted = Pattern.quote(credentials.getOptionalPassword().get());
                output = output.replaceFirst("bash: line 1: " + passwordQuoted + ": command not found[\\r\\n]*(.*)", "$1").trim();
                response = new ExecResponse(output,
                        response.getError(),
                        response.getExitStatus());
            }

            return response;
        } finally {
            sshClientPool.returnObject(nmd, client);
        }
    }

    @Inject
    public InfrastructureScriptExecutor(InfrastructureSshClientPool sshClientPool) {
        this.sshClientPool = sshClientPool;
    }
}
