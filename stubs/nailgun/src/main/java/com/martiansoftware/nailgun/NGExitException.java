/*
 * Stand-in for com.martiansoftware:nailgun-server: the exception by which a command run under a
 * nailgun server asks to exit with a status.
 */
package com.martiansoftware.nailgun;

public class NGExitException extends SecurityException {

    private final int status;

    public NGExitException(int status) {
        super("Exit status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
