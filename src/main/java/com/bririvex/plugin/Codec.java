/*
 * Declares a package-private contract turning byte arrays into byte arrays; decode also receives
 * an integer offset.
 */
package com.bririvex.plugin;

interface Codec {
    byte[] encode(byte[] plain);
    byte[] decode(byte[] raw, int offset);
}
