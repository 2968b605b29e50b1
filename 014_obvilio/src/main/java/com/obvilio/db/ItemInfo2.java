package com.obvilio.db;

/** A skill: a row of table 1 of GameDatabase. */
public class ItemInfo2 extends ItemInfo {
}
