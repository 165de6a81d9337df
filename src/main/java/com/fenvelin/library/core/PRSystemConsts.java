package com.fenvelin.library.core;

import com.fenvelin.library.util.ApplicationFactory;

/**
 * Constants of the library. INSTALL_MY_APP_LIST is the company's own apps, the packages of
 * ApplicationFactory.
 */
public class PRSystemConsts {

    public static final String[] INSTALL_MY_APP_LIST = ApplicationFactory.APP_PACKAGES;
}
