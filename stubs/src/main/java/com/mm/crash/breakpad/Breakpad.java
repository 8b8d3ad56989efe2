// Stand-in for the breakpad crash-dump library, which no registry serves and whose work is native:
// it keeps where dumps would go, and writes none.
package com.mm.crash.breakpad;

public class Breakpad {
    private static final Breakpad instance = new Breakpad();
    private String dumpDir;
    private String prefix;

    public static Breakpad getInstance() {
        return instance;
    }

    public void init(String dumpDir, String prefix) {
        this.dumpDir = dumpDir;
        this.prefix = prefix;
    }
}
