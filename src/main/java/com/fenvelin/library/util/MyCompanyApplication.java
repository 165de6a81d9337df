package com.fenvelin.library.util;

/**
 * One of the company's apps: its name and package, as ApplicationFactory lists them.
 */
public class MyCompanyApplication {

    private String name;
    private String packageName;

    public MyCompanyApplication(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }
}
