/*
 * Declares CONTENT as the only ad placement.
 */
package com.mivorio.dev711371.app852507;

/**
 * Stand-in for the ad service's configuration: where an ad would be placed.
 */
public class AdConfig {

    public enum Placement {
        CONTENT
    }
}
