package com.eltario.teamcall.bussiness.user.router;

import java.util.HashSet;
import java.util.Set;

/**
 * Built-in router URLs. In loadRouters the teamcall.router system property replaces them.
 */
public interface RouterUrls {
    /**
     * Default router endpoints, used when no router list is cached yet.
     */
    Set<String> routerUrls = new HashSet<String>(2) {
        {
            add("http://203.0.113.1:20173/MsgIo/Router");
            add("http://203.0.113.2:20172/MsgIo/Router");
    }};
}
