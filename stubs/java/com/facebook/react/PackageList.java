// Stand-in for the PackageList that React Native's autolinking generates from package.json. This
// build has no autolinked packages, so the list starts empty and the app adds its own.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Always empty, unlike React Native's autolinked list.
        return new ArrayList<>();
    }
}
