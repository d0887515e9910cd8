/*
 * Only a nested Selection, wrapping a list of routes, is declared here.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Route

class RouteSelector {
    /**
     * 一组可依次尝试的路由
     */
    class Selection(val all: List<Route>)
}
