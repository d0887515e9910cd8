// Stand-in for the outside log library that LogImpl drives: the id providers it is given.
package com.nearme.log;

public final class c_2 {
    private c_2() {
    }

    /** Gives the imei. */
    public interface a {
        String a();
    }

    /** Gives the three open ids. */
    public interface b {
        String a();

        String b();

        String c();
    }
}
