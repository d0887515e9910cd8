// Stand-in for the outside log library that LogImpl drives: the listener of an upload.
package com.nearme.log.f.c;

public interface e {
    void a();

    void a(String error);
}
