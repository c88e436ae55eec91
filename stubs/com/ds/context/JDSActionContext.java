/*
 * Stand-in for the framework this code was written against: the system code of
 * the running program, from the setting systemCode.
 */
package com.ds.context;

import com.ds.common.CommonConfig;

public class JDSActionContext {
    private static final JDSActionContext context = new JDSActionContext();

    public static JDSActionContext getActionContext() {
        return context;
    }

    public String getSystemCode() {
        return CommonConfig.getValue("systemCode");
    }
}
