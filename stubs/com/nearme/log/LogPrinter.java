// Stand-in for the outside log library that LogImpl drives: the printer it writes logcat lines through.
package com.nearme.log;

public interface LogPrinter {
    void print(int level, String tag, String msg);
}
