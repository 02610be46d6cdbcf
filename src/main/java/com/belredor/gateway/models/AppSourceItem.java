/*
 * Immutable value holder: the constructor fixes a name, a package name and an int icon value,
 * which are afterwards only read through getters.
 */
package com.belredor.gateway.models;

public class AppSourceItem {
    private final String name;
    private final String packageName;
    private final int iconRes;

    public AppSourceItem(String name, String packageName, int iconRes) {
        this.name = name;
        this.packageName = packageName;
        this.iconRes = iconRes;
    }

    public String getName() { return name; }
    public String getPackageName() { return packageName; }
    public int getIconRes() { return iconRes; }
}
