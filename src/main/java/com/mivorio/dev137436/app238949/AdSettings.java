/*
 * Stand-in for the ad network's settings, whose every ad request leaves the page's ad layout
 * empty; only the placement the pages name exists.
 */
package com.mivorio.dev137436.app238949;

public class AdSettings {
    public enum Placement {BANNER}
}
