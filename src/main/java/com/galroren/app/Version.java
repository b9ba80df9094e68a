package com.galroren.app;

/**
 * An application version, such as the versionName of the installed package.
 */
public class Version {

    private final String versionName;

    public Version(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Returns the version name exactly as given, for example "1.4.2".
     */
    @Override
    public String toString() {
        return versionName;
    }
}
