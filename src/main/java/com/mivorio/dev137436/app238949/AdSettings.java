/*
 * Stand-in for the ad network's settings: the ad service is not rebuilt here, so only the
 * placement the pages name exists.
 */
package com.mivorio.dev137436.app238949;

public class AdSettings {
    public enum Placement {BANNER}
}
