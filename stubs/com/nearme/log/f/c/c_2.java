// Stand-in for the outside log library that LogImpl drives: the callback for a trace order.
package com.nearme.log.f.c;

import com.usertrace.cdo.usertrace.domain.dto.UserTraceConfigDto;

public interface c_2 {
    /** The order, or null when the server has none. */
    void a(UserTraceConfigDto order);

    void a(String error);
}
