/*
 * Chooses between streaming a remote track and playing its downloaded copy.
 */
package com.zallerel.yirumadanrichardpiano;

/**
 * How remote tracks are played: streamed, or from the download cache.
 */
public enum PlayerType {
  STREAM, CACHED
}
