/*
 * Runs a shell script on a configured host through a pooled SSH client, optionally as root. When
 * root is requested and the login user isn't root, the script is wrapped in a sudo heredoc. When
 * sudo is given a password, the prompt and password noise are stripped from the output before it
 * is returned.
 */
package com.aerospike.cirya.jclouds.fixed;

import com.aerospike.cirya.io.ssh.SshAccessor;
import com.aerospike.cirya.io.ssh.SshClientPool;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.ssh.SshClient;

@Singleton
public class FixedHostScriptExecutor {
    private final FixedHostConfigToSshAccessor fixedHostConfigToSshAccessor;
    private final SshClientPool sshClientPool;
    /**
     * Heredoc delimiter; a script containing a line equal to this value would end the heredoc
     * early.
     */
    public static final String MARKER = "RUN_SCRIPT_AS_ROOT_SSH";

    public ExecResponse execScript(FixedHostConfig hostConfig, String script, boolean runAsRoot) throws Exception {
        LoginCredentials credentials = LoginCredentials.builder()
                .identity(hostConfig.getUser())
                .credential(hostConfig.getPassword())
                .authenticateSudo(hostConfig.isAuthenticateSudo())
                .build();

        SshAccessor sshAccessor = fixedHostConfigToSshAccessor.apply(hostConfig);

        SshClient client = sshClientPool.borrowObject(sshAccessor);
        try {
            boolean authenticateSudo = false;
            // A root login runs the script unchanged, and runAsRoot false runs it as the login
            // user.
            if (runAsRoot && !credentials.identity.equals("root")) {
                authenticateSudo = credentials.shouldAuthenticateSudo()
                        && credentials.getOptionalPassword().isPresent();

                if (authenticateSudo) {
                    // sudo -S reads the password from the first heredoc line; the quoted delimiter
                    // stops the remote shell from expanding $ and backticks in the script.
                    script = String.format("sudo -S bash <<'%s'\n%s\n%s\n%s\n",
                            MARKER, credentials.getOptionalPassword().get(), script, MARKER);
                } else {
                    script = String.format("sudo bash <<'%s'\n%s\n%s\n",
                            MARKER, script, MARKER);
                }
            }
            ExecResponse response = client.exec(script);
            if (authenticateSudo) {
                // ssh adds these to output, which we don't want, so we get rid of them
                String output = response.getOutput().replaceFirst("\\[sudo\\] password for \\w+:", "").trim();
                String passwordQuoted = Pattern.quote(credentials.getOptionalPassword().get());
                // If sudo didn't need the password, bash runs that first line as a command; this
                // removes the resulting error, with Pattern.quote making the password match
                // literally.
                output = output.replaceFirst("bash: line 1: " + passwordQuoted +": command not found[\\r\\n]*(.*)", "$1").trim();
                response = new ExecResponse(output, response.getError(), response.getExitStatus());
            }
            return response;

        } finally {
            // Returns the client on every path, including when exec throws.
            sshClientPool.returnObject(sshAccessor, client);
        }
    }

    @Inject
    public FixedHostScriptExecutor(FixedHostConfigToSshAccessor fixedHostConfigToSshAccessor, SshClientPool sshClientPool) {
        this.fixedHostConfigToSshAccessor = fixedHostConfigToSshAccessor;
        this.sshClientPool = sshClientPool;
    }
}
