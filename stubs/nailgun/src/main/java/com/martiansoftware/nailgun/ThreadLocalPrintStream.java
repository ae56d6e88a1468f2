/*
 * Stand-in for com.martiansoftware:nailgun-server: a System.out that a nailgun server installs so
 * that each client's thread prints to its own stream. Nothing installs it outside such a server.
 */
package com.martiansoftware.nailgun;

import java.io.PrintStream;

public class ThreadLocalPrintStream extends PrintStream {

    private final InheritableThreadLocal<PrintStream> streams = new InheritableThreadLocal<>();

    public ThreadLocalPrintStream(PrintStream defaultPrintStream) {
        super(defaultPrintStream);
    }

    /** The stream of the current thread, else the default one. */
    public PrintStream getPrintStream() {
        PrintStream stream = streams.get();
        return stream != null ? stream : (PrintStream) out;
    }
}
