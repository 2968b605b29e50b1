/*
 * Holds shared constant tables: four stat name strings, and three parallel seven-entry arrays of
 * resource paths, one each for ani, spt and apng data, in the same layer order. It also holds two
 * four-entry id lists. The private constructor prevents instances.
 */
package com.obvilio.game;

public class ResourcePaths {
    public static final String[] statNames = { "力量", "敏捷", "知力", "内力" };
    public static final String[] aniPaths = { "/res/hairani", "/res/headani", "/res/bodyani", "/res/footani",
            "/res/equipani", "/res/shadowani", "/res/singleani" };
    public static final String[] sptPaths = { "/res/hairspt", "/res/headspt", "/res/bodyspt", "/res/footspt",
            "/res/equipspt", "/res/shadowspt", "/res/singlespt" };
    public static final String[] apngPaths = { "/res/hairapng", "/res/headapng", "/res/bodyapng", "/res/footapng",
            "/res/equipapng", "/res/shadowapng", "/res/singlepng" };
    public static final int[] primaryIds = { 1, 2, 3, 4 };
    public static final int[] secondaryIds = { 5, 6, 7, 8 };
    
    private ResourcePaths() {
    }
}
